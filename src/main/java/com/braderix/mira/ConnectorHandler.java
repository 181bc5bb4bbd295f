package com.braderix.mira;

/**
 * Receives what a Connector reads. onConnected comes once the handshake is done; onClosed comes
 * when the connection ends without close() having been called.
 */
interface ConnectorHandler {
	void onCommand(Connector connector, String name, int transactionId, int streamId, Object info, Object... arguments);
	void onAudio(Connector connector, int timestamp, int streamId, byte[] payload);
	void onVideo(Connector connector, int timestamp, int streamId, byte[] payload);
	void onConnected(Connector connector);
	void onClosed(Connector connector);
}
