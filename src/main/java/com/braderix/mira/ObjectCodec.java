/*
 * Encodes and decodes AMF0 anonymous objects as string-keyed maps. Each key goes through
 * StringCodec and each value goes through AMF0ObjectEncoding, which can recurse into this codec
 * for nested objects.
 */
package com.braderix.mira;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

class ObjectCodec implements Codec {
	
	private static Codec INSTANCE = new ObjectCodec();
	
	public static Codec instance() { return INSTANCE; }
	
	public void write(Object object, IoBuffer out) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)object;
		
		// AMF0 object marker
		out.put((byte)3);
		
		for ( Map.Entry<String, Object> entry : map.entrySet() ) {
			StringCodec.writeString(entry.getKey(), out);
			AMF0ObjectEncoding.instance().write(entry.getValue(), out);
		}
		
		// empty key followed by the object end marker
		StringCodec.writeString("", out); out.put((byte)9);
	}
	
	public Object read(byte type, IoBuffer in) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		while ( true )
		{
			// The terminating empty key is read before its end marker, so the key is read first
			// and the type check follows it.
			final String key = StringCodec.readString(in);
			final byte dataType = in.get();
			if ( dataType==9 ) break;
			
			final Object value = AMF0ObjectEncoding.instance().read(dataType, in);
			// Decoding into a HashMap loses key order, and a repeated key keeps its last value.
			map.put(key, value);
		}
		
		return map;
	}

}
