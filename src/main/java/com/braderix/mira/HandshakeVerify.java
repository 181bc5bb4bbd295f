/*
 * Builds and checks the final 1536-byte handshake block. Its last 32 bytes are a hash of the first
 * 1504 bytes. The hash key is itself a hash of a fixed handshake key with the digest taken from
 * the peer's keying block. pack signs with the client key; unpack checks against the server key
 * and records the result in isValid.
 */
package com.braderix.mira;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

class HandshakeVerify implements Packet {
	private static final int PACKET_LENGTH = 1536;
	private byte[] _bytes = new byte[PACKET_LENGTH];
	
	private boolean _validate = false;
	private byte[] _digest;
	
	public HandshakeVerify() {
		
	}
	
	public HandshakeVerify(byte[] digest) {
		_digest = digest;
	}
	
	public boolean isValid() {
		return _validate;
	}
	
	public byte[] getDigest() {
		return _digest;
	}
	
	public void setDigest(byte[] digest) {
		_digest = digest;
	}
	
	@Override
	public boolean pack(IoBuffer out) throws Exception {
		byte[] hash = computeHash(Rtmp.CLIENT_HANDSHAKE_KEY);
		// Only the trailing 32 bytes are written here; the first 1504 bytes are whatever _bytes
		// already holds.
		System.arraycopy(hash, 0, _bytes, PACKET_LENGTH - 32, 32);
		out.put(_bytes);
		return true;
	}
	
	@Override
	public boolean unpack(IoBuffer in) throws Exception {
		boolean result = false;

		if (in.remaining() >= PACKET_LENGTH) {
			in.get(_bytes);
			byte[] hashComputed = computeHash(Rtmp.SERVER_HANDSHAKE_KEY);
			byte[] hash = new byte[32];
			System.arraycopy(_bytes, PACKET_LENGTH - 32, hash, 0, 32);
			_validate = Arrays.equals(hash, hashComputed);
			result = true;
		}

		return result;
	}
	
	private byte[] computeHash(byte[] key) {
		// The two-step key makes the block depend on _digest, so _digest must be set before pack
		// or unpack.
		return Rtmp.computeHash(Rtmp.computeHash(key, _digest), _bytes, PACKET_LENGTH - 32);
	}
}
