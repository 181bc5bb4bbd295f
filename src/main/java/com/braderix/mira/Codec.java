package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * One AMF0 type. write puts the marker and the value; read gets the value after the marker.
 */
interface Codec {
	void write(Object object, IoBuffer out) throws Exception;
	Object read(byte type, IoBuffer in) throws Exception;
}
