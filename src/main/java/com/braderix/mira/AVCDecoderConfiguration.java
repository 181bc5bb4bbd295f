package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * The AVCDecoderConfigurationRecord of ISO 14496-15 carried by an AVC sequence header: version,
 * profile, compatibility, level, the NAL length size, then the SPS and PPS units, each after a
 * 16-bit length.
 */
class AVCDecoderConfiguration {
	
	private int _lengthSize;
	private byte[][] _sps;
	private byte[][] _pps;
	
	public AVCDecoderConfiguration() {
	}
	
	/**
	 * Bytes in each NAL unit's length prefix, 1 to 4.
	 */
	public int getLengthSize() {
		return _lengthSize;
	}
	
	public byte[][] getSPS() {
		return _sps;
	}
	
	public byte[][] getPPS() {
		return _pps;
	}
	
	public void unpack(IoBuffer in) throws Exception {
		// configuration version, profile, profile compatibility, level
		in.skip(4);
		_lengthSize = (in.get() & 0x03) + 1;
		_sps = readUnits(in.get() & 0x1f, in);
		_pps = readUnits(in.get() & 0xff, in);
	}
	
	private static byte[][] readUnits(int count, IoBuffer in) {
		byte[][] units = new byte[count][];
		for ( int i=0; i<count; i++ ) {
			units[i] = new byte[in.getUnsignedShort()];
			in.get(units[i]);
		}
		return units;
	}
}
