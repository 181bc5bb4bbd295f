package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * One FLV audio tag body. The first byte holds the sound format in its high nibble, then rate,
 * size and type bits. AAC adds a packet type byte before the payload. The defaults are AAC and
 * packet type 0, as VideoTag defaults to AVC.
 */
class AudioTag {
	
	private static final byte SOUND_FORMAT_AAC = 10;
	
	private byte _soundFormat = SOUND_FORMAT_AAC;
	private byte _packetType = 0;
	private byte[] _body;
	
	public AudioTag() {
	}
	
	public byte getSoundFormat() {
		return _soundFormat;
	}
	
	/**
	 * 0 is the AudioSpecificConfig, 1 a raw AAC frame.
	 */
	public byte getPacketType() {
		return _packetType;
	}
	
	public byte[] getBody() {
		return _body;
	}
	
	public void unpack(IoBuffer in) throws Exception {
		_soundFormat = (byte)((in.get() & 0xff) >> 4);
		
		if ( _soundFormat == SOUND_FORMAT_AAC ) {
			_packetType = in.get();
		}
		
		// The body is whatever remains and may be empty.
		_body = new byte[in.remaining()];
		in.get(_body);
	}
}
