package com.braderix.mira;

/**
 * One whole RTMP message, after its chunks have been joined or before they are cut.
 */
class RtmpMessage {
	private byte _type;
	private int _timestamp;
	private int _streamId;
	private byte[] _payload;
	
	public RtmpMessage(byte type, int timestamp, int streamId, byte[] payload) {
		_type = type;
		_timestamp = timestamp;
		_streamId = streamId;
		_payload = payload;
	}
	
	public byte getType() {
		return _type;
	}
	
	public int getTimestamp() {
		return _timestamp;
	}
	
	public int getStreamId() {
		return _streamId;
	}
	
	public byte[] getPayload() {
		return _payload;
	}
}
