package com.braderix.mira;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * AMF0 string: marker 2, a 16-bit length and UTF-8 bytes. Marker 12 is the long string with a
 * 32-bit length. Object keys use writeString/readString, which have no marker.
 */
class StringCodec implements Codec {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static Codec _instance = new StringCodec();
	
	public static Codec instance() { return _instance; }
	
	public static void writeString(String string, IoBuffer out) {
		byte[] bytes = string.getBytes(UTF8);
		out.putShort((short)bytes.length);
		out.put(bytes);
	}
	
	public static String readString(IoBuffer in) {
		byte[] bytes = new byte[in.getUnsignedShort()];
		in.get(bytes);
		return new String(bytes, UTF8);
	}
	
	public void write(Object object, IoBuffer out) throws Exception {
		// AMF0 string marker
		out.put((byte)2);
		writeString((String)object, out);
	}
	
	public Object read(byte type, IoBuffer in) throws Exception {
		if ( type==12 ) {
			byte[] bytes = new byte[in.getInt()];
			in.get(bytes);
			return new String(bytes, UTF8);
		}
		return readString(in);
	}
}
