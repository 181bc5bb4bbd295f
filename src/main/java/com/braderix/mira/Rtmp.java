package com.braderix.mira;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Constants and helpers shared by the handshake, the chunk readers and the players.
 */
class Rtmp {
	
	private static final byte[] KEY_TAIL = {
		(byte)0xf0, (byte)0xee, (byte)0xc2, (byte)0x4a, (byte)0x80, (byte)0x68, (byte)0xbe, (byte)0xe8,
		(byte)0x2e, (byte)0x00, (byte)0xd0, (byte)0xd1, (byte)0x02, (byte)0x9e, (byte)0x7e, (byte)0x57,
		(byte)0x6e, (byte)0xec, (byte)0x5d, (byte)0x2d, (byte)0x29, (byte)0x80, (byte)0x6f, (byte)0xab,
		(byte)0x93, (byte)0xb8, (byte)0xe6, (byte)0x36, (byte)0xcf, (byte)0xeb, (byte)0x31, (byte)0xae
	};
	
	/**
	 * The text parts key the C1 and S1 digests; the text followed by KEY_TAIL keys the C2 and S2
	 * hashes.
	 */
	public static final byte[] CLIENT_SIGNATURE = text("Genuine Adobe Flash Player 001");
	public static final byte[] SERVER_SIGNATURE = text("Genuine Adobe Flash Media Server 001");
	public static final byte[] CLIENT_HANDSHAKE_KEY = concat(CLIENT_SIGNATURE, KEY_TAIL);
	public static final byte[] SERVER_HANDSHAKE_KEY = concat(SERVER_SIGNATURE, KEY_TAIL);
	
	/**
	 * Message header length for chunk formats 0 to 3.
	 */
	public static int getMessageHeaderLength(byte format) {
		switch ( format ) {
		case 0: return 11;
		case 1: return 7;
		case 2: return 3;
		default: return 0;
		}
	}
	
	public static byte[] computeHash(byte[] key, byte[] data) {
		return computeHash(key, data, data.length);
	}
	
	/**
	 * HMAC-SHA256 of data[0..length).
	 */
	public static byte[] computeHash(byte[] key, byte[] data, int length) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(data, 0, length);
			return mac.doFinal();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reads an unsigned big-endian value of 1 to 4 bytes.
	 */
	public static int readInt(IoBuffer in, int bytes) {
		int value = 0;
		for ( int i=0; i<bytes; i++ ) {
			value = (value<<8) | (in.get() & 0xff);
		}
		return value;
	}
	
	private static byte[] text(String text) {
		return text.getBytes(Charset.forName("US-ASCII"));
	}
	
	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
