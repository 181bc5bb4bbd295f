/*
 * Encodes the AMF0 null value as its single marker byte, and decodes it by returning null without
 * consuming any input.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class NullCodec implements Codec {
	
	private static Codec _instance = new NullCodec();
	
	public static Codec instance() { return _instance; }
	
	public void write(Object object, IoBuffer out) throws Exception {
		// AMF0 null marker
		out.put((byte)5);
	}
	
	public Object read(byte type, IoBuffer in) throws Exception {
		return null;
	}
}
