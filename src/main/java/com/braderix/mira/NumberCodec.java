/*
 * Encodes any Number as the AMF0 number marker followed by an eight-byte double, and decodes by
 * reading that double back, so integers return as Double.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class NumberCodec implements Codec {

	private static Codec _instance = new NumberCodec();
	
	public static Codec instance() { return _instance; }
	
	public void write(Object object, IoBuffer out) throws Exception {
		Number value = (Number)object;
		// AMF0 number marker
		out.put((byte)0);
		out.putDouble((double)value.doubleValue());
	}
	
	public Object read(byte type, IoBuffer in) throws Exception {
		return in.getDouble();
	}
}
