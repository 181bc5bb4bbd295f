/*
 * Declares how a type writes itself to, and reads itself from, a MINA IoBuffer.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

interface Packet {
	boolean pack(IoBuffer out) throws Exception;
	boolean unpack(IoBuffer in) throws Exception;
}
