/*
 * Builds and checks the 1536-byte keying block of the handshake. Uptime and version fill the first
 * 8 bytes. A 128-byte certificate and a 32-byte digest sit at offsets that are computed from other
 * bytes in the same array. The digest is a keyed hash over the other 1504 bytes. pack signs with
 * the client signature; unpack recomputes with the server signature and records whether the
 * received digest matches.
 */
package com.braderix.mira;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

class HandshakeKeying implements Packet {
	private static final int PACKET_LENGTH = 1536;
	/**
	 * Shared scratch array: the offset helpers read it, so it must hold the block's bytes before
	 * they are called.
	 */
	private final byte[] bytes = new byte[PACKET_LENGTH];
	
	private boolean _validate = false;
	private int _uptime = 0;
	private int _version;
	private byte[] _certificate;
	private byte[] _digest;
	
	public HandshakeKeying() {
		_version = 0;
	}
	
	public HandshakeKeying(int uptime, int version, byte[] certificate) {
		_uptime = uptime;
		_version = version;
		_certificate = certificate;
	}
	
	public boolean isValid() {
		return _validate;
	}
	
	public int getUptime() {
		return _uptime;
	}
	
	public void setUptime(int uptime) {
		_uptime = uptime;
	}
	
	public int getVersion() {
		return _version;
	}
	
	public void setVersion(int version) {
		_version = version;
	}
	
	public byte[] getCertificate() {
		return _certificate;
	}
	
	public void setCertificate(byte[] certificate) {
		_certificate = certificate;
	}
	
	public byte[] getDigest() {
		return _digest;
	}
	
	public void setDigest(byte[] digest) {
		_digest = digest;
	}
	
	@Override
	public boolean pack(IoBuffer out) throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putInt(_uptime)
			.putInt(_version);
		((Buffer) buffer).position(getCertificateOffset());
		buffer.put(_certificate);
		// Must run after the certificate is placed, because the hash covers every byte except the
		// digest slot.
		_digest = computeDigest(Rtmp.CLIENT_SIGNATURE);
		((Buffer) buffer).position(getDigestOffset());
		buffer.put(_digest);
		out.put(bytes);
		return true;
	}

	@Override
	public boolean unpack(IoBuffer in) throws Exception {
		if (in.remaining() < PACKET_LENGTH) {
			return false;
		}
		_certificate = new byte[128];
		_digest = new byte[32];
		in.get(bytes);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		_uptime = buffer.getInt();
		_version = buffer.getInt();
		((Buffer) buffer).position(getCertificateOffset());
		buffer.get(_certificate);
		// Computed before the digest is copied out; this is still correct, since computeDigest
		// skips the digest slot.
		byte[] digestComputed = computeDigest(Rtmp.SERVER_SIGNATURE);
		((Buffer) buffer).position(getDigestOffset());
		buffer.get(_digest);
		_validate = Arrays.equals(_digest, digestComputed);
		return true;
	}
	
	/**
	 * Sums four seed bytes and maps the sum into a range the digest cannot overrun. Example:
	 * version 0 with bytes 8..11 = 10,20,30,40 gives sum 100, so the offset is 100%728+12 = 112
	 * and the digest fills 112..143. Version 0 gives offsets 12..739; any other version gives
	 * 776..1503. Either range avoids the seed bytes.
	 */
	private int getDigestOffset() {
		if (_version == 0) {
			int offset = (bytes[8] & 0xff) + (bytes[9] & 0xff) + (bytes[10] & 0xff) + (bytes[11] & 0xff);
			return offset % 728 + 12;
		} else {
			int offset = (bytes[772] & 0xff) + (bytes[773] & 0xff) + (bytes[774] & 0xff) + (bytes[775] & 0xff);
			return offset % 728 + 776;
		}
	}
	
	/**
	 * Version 0 places the certificate at 772..1403, so it ends by 1531, before seed bytes
	 * 1532..1535. Other versions place it at 8..639, so it ends by 767, before seeds 768..771.
	 */
	private int getCertificateOffset() {
		if (_version == 0) {
			int offset = (bytes[1532] & 0xff) + (bytes[1533] & 0xff) + (bytes[1534] & 0xff) + (bytes[1535] & 0xff);
			return offset % 632 + 772;
		} else {
			int offset = (bytes[768] & 0xff) + (bytes[769] & 0xff) + (bytes[770] & 0xff) + (bytes[771] & 0xff);
			return offset % 632 + 8;
		}
	}

	/**
	 * Joins the bytes before and after the 32-byte digest slot into one 1504-byte array, then
	 * hashes that array with the given key.
	 */
	private byte[] computeDigest(byte[] key) throws Exception {
		byte[] data = new byte[PACKET_LENGTH - 32];
		int offset = getDigestOffset();
		System.arraycopy(bytes, 0, data, 0, offset);
		System.arraycopy(bytes, offset + 32, data, offset, PACKET_LENGTH - 32 - offset);
		return Rtmp.computeHash(key, data);
	}
}
