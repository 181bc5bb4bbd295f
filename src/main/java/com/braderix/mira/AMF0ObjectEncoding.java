package com.braderix.mira;

import java.util.Date;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Picks the AMF0 codec for a value: by Java type when writing, by marker when reading.
 */
class AMF0ObjectEncoding implements Codec {
	
	private static Codec _instance = new AMF0ObjectEncoding();
	
	public static Codec instance() { return _instance; }
	
	public void write(Object object, IoBuffer out) throws Exception {
		if ( object==null ) {
			NullCodec.instance().write(object, out);
		} else if ( object instanceof Number ) {
			NumberCodec.instance().write(object, out);
		} else if ( object instanceof Boolean ) {
			// AMF0 boolean marker
			out.put((byte)1).put((byte)(((Boolean)object) ? 1 : 0));
		} else if ( object instanceof String ) {
			StringCodec.instance().write(object, out);
		} else if ( object instanceof Map ) {
			ObjectCodec.instance().write(object, out);
		} else {
			throw new Exception("AMF0 type not supported: " + object.getClass().getName());
		}
	}
	
	public Object read(byte type, IoBuffer in) throws Exception {
		switch ( type ) {
		case 0:		// number
			return NumberCodec.instance().read(type, in);
		case 1:		// boolean
			return in.get() != 0;
		case 2:		// string
		case 12:	// long string
			return StringCodec.instance().read(type, in);
		case 3:		// object
			return ObjectCodec.instance().read(type, in);
		case 5:		// null
		case 6:		// undefined
			return NullCodec.instance().read(type, in);
		case 8: {	// ECMA array: a count, then the same pairs as an object
			in.getInt();
			return ObjectCodec.instance().read(type, in);
		}
		case 10: {	// strict array
			Object[] array = new Object[in.getInt()];
			for ( int i=0; i<array.length; i++ ) {
				array[i] = read(in.get(), in);
			}
			return array;
		}
		case 11: {	// date: milliseconds, then a time zone that is not used
			Date date = new Date((long)in.getDouble());
			in.getShort();
			return date;
		}
		default:
			throw new Exception("AMF0 marker not supported: " + type);
		}
	}
}
