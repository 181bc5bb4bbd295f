/*
 * Holds one received audio or video payload with its timestamp and the codec configuration it
 * needs; only the timestamp can change after construction.
 */
package com.braderix.mira;

class MediaFrame {
	private boolean _isVideo;
	private long _timestamp;
	private byte[] _payload;
	private byte[] _specific;

	public MediaFrame(boolean isVideo, long timestamp, byte[] payload, byte[] specific) {
		_isVideo = isVideo;
		_timestamp = timestamp;
		_payload = payload;
		_specific = specific;
	}
	
	public boolean isVideo() {
		return _isVideo;
	}
	
	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long timestamp) {
		_timestamp = timestamp;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public byte[] getSpecific() {
		return _specific;
	}
}
