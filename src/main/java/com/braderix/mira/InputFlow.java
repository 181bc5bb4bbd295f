/*
 * Reassembles one chunk stream into whole messages. Each call to read consumes one chunk in three
 * stages: the message header, an optional 4-byte extended timestamp, then up to chunksize payload
 * bytes. It can stop and resume between stages when the buffer runs short. Header fields persist
 * across chunks, so the compressed formats 1, 2 and 3 reuse earlier length, type, stream id and
 * timestamp delta. getMessage hands out the payload once every byte has arrived.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class InputFlow {
	private static final int MAX_MESSAGE_LENGTH = 1024 * 1024 * 4;

	private static final byte STATE_NONE = 0;
	private static final byte STATE_MESSAGE_HEADER_READED = 1;
	private static final byte STATE_EXTENDED_TIMESTAMP_READED = 2;

	private int _timestamp;
	/**
	 * Starting at the cap makes a format 2 or 3 chunk that arrives before any full header throw
	 * "Message length too large".
	 */
	private int _messageLength = MAX_MESSAGE_LENGTH;
	private byte _messageType;
	private int _streamId;
	private int _offset = 0;
	private int _timestampDelta;
	private int _timestampRead;

	private byte _state = STATE_NONE;
	private byte[] _payload;

	public InputFlow() {
		
	}
	
	/**
	 * A message is ready only between chunks (STATE_NONE) once the offset reaches the length.
	 * Clearing _payload lets the next header start a new message and makes a second call return
	 * null.
	 */
	public RtmpMessage getMessage() {
		RtmpMessage message = null;

		if (_state == STATE_NONE && _payload != null
				&& _offset == _messageLength) {
			message = new RtmpMessage(_messageType, _timestamp, _streamId,
					_payload);
			_payload = null;
		}

		return message;
	}
	
	/**
	 * The three checks fall through, so one call can finish all stages. A stage that runs short
	 * leaves _state where it was, and the next call resumes there. Returns true only when a
	 * payload slice was consumed.
	 */
	public boolean read(byte format, int chunksize, IoBuffer in) throws Exception {
		boolean result = false;
		if (_state == STATE_NONE) {
			readMessageHeader(format, in);
		}
		if (_state == STATE_MESSAGE_HEADER_READED) {
			readExtendedTimestamp(format, in);
		}
		if (_state == STATE_EXTENDED_TIMESTAMP_READED) {
			result = readMessagePayload(chunksize, in);
		}
		return result;
	}
	
	private boolean readMessageHeader(byte format, IoBuffer in) throws Exception {
		boolean result;
		
		if (in.remaining() < Rtmp.getMessageHeaderLength(format)) {
			result = false;
		} else {
			switch (format) {
			case 0: {
				result = readMessageHeaderFull(format, in);
				break;
			} case 1: {
				result = readMessageHeaderSameStream(format, in);
				break;
			} case 2: {
				result = readMessageHeaderSameLength(format, in);
				break;
			}
			case 3: {
				result = readMessageHeaderContinuous(format, in);
				break;
			}
			default: {
				throw new Exception("Chunk format not valid");
			}
			}
		}
		
		return result;
	}
	
	private boolean readExtendedTimestamp(byte format, IoBuffer in) throws Exception {
		boolean result = true;
		
		// A 24-bit field of 0xFFFFFF means the real value follows as a 4-byte big-endian int.
		// Format 3 chunks also read these 4 bytes, because _timestampRead keeps its last value.
		int timestampRead = _timestampRead;
		if (_timestampRead == 0xFFFFFF) {
			if (in.remaining() < 4) {
				return false;
			}
			timestampRead = in.getInt();
		}

		// Format 0 carries an absolute time; formats 1 and 2 carry a delta, which is stored so
		// format 3 can repeat it for a new message.
		if (format == 0) {
			_timestamp = timestampRead;
		} else if (format == 1 || format == 2) {
			_timestamp += timestampRead;
		}

		if (format == 1 || format == 2) {
			_timestampDelta = timestampRead;
		}

		_state = STATE_EXTENDED_TIMESTAMP_READED;
		
		return result;
	}
	
	
	private boolean readMessagePayload(int chunksize, IoBuffer in) throws Exception {
		boolean result = false;

		// Each chunk takes at most chunksize bytes. Example: a 300-byte message with chunksize 128
		// reads 128, then 128, then 44, after which _offset equals 300.
		int need = _messageLength - _offset;
		need = need > chunksize ? chunksize : need;
		if (in.remaining() >= need) {
			in.get(_payload, _offset, need);
			_offset += need;
			_state = STATE_NONE;
			result = true;
		}

		return result;
	}

	private boolean readMessageHeaderFull(byte format, IoBuffer in) throws Exception {
		byte[] bytes = new byte[Rtmp.getMessageHeaderLength(format)];
		in.get(bytes);

		// 24-bit big-endian timestamp, then a 24-bit big-endian length.
		_timestampRead = ((bytes[0] & 0xff) << 16) + ((bytes[1] & 0xff) << 8)
				+ (bytes[2] & 0xff);

		_messageLength = ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 8)
				+ (bytes[5] & 0xff);

		_messageType = bytes[6];

		// Unlike the other fields, the stream id is little-endian.
		_streamId = (bytes[7] & 0xff) + ((bytes[8] & 0xff) << 8)
				+ ((bytes[9] & 0xff) << 16) + ((bytes[10] & 0xff) << 24);

		if (_messageLength >= MAX_MESSAGE_LENGTH) {
			throw new Exception("Message length too large");
		}

		// A non-null payload means the previous message is still incomplete, so a new full header
		// here breaks the stream.
		if (_payload != null) {
			throw new Exception("Message payload not null");
		}

		_payload = new byte[_messageLength];
		_offset = 0;

		_state = STATE_MESSAGE_HEADER_READED;

		return true;
	}

	private boolean readMessageHeaderSameStream(byte format, IoBuffer in) throws Exception {
		byte[] bytes = new byte[Rtmp.getMessageHeaderLength(format)];
		in.get(bytes);

		_timestampRead = ((bytes[0] & 0xff) << 16) + ((bytes[1] & 0xff) << 8)
				+ (bytes[2] & 0xff);

		_messageLength = ((bytes[3] & 0xff) << 16) + ((bytes[4] & 0xff) << 8)
				+ (bytes[5] & 0xff);

		_messageType = bytes[6];

		if (_messageLength >= MAX_MESSAGE_LENGTH) {
			throw new Exception("Message length too large");
		}

		if (_payload != null) {
			throw new Exception("Message payload not null");
		}

		_payload = new byte[_messageLength];
		_offset = 0;

		_state = STATE_MESSAGE_HEADER_READED;

		return true;
	}

	private boolean readMessageHeaderSameLength(byte format, IoBuffer in) throws Exception {
		byte[] bytes = new byte[Rtmp.getMessageHeaderLength(format)];
		in.get(bytes);

		_timestampRead = ((bytes[0] & 0xff) << 16) + ((bytes[1] & 0xff) << 8)
				+ (bytes[2] & 0xff);

		// Format 2 keeps the previous message length and type, so it only checks that the stored
		// length is below the cap.
		if (_messageLength >= MAX_MESSAGE_LENGTH) {
			throw new Exception("Message length too large");
		}

		if (_payload != null) {
			throw new Exception("Message payload not null");
		}

		_payload = new byte[_messageLength];
		_offset = 0;

		_state = STATE_MESSAGE_HEADER_READED;

		return true;
	}

	private boolean readMessageHeaderContinuous(byte format, IoBuffer in) throws Exception {
		if (_messageLength >= MAX_MESSAGE_LENGTH) {
			throw new Exception("Message length too large");
		}

		// A null payload means format 3 is starting a new message with the same header, so the
		// timestamp advances by the last delta. Otherwise it continues the message in progress.
		if (_payload == null) {
			_timestamp = _timestamp + _timestampDelta;
			_payload = new byte[_messageLength];
			_offset = 0;
		}

		_state = STATE_MESSAGE_HEADER_READED;

		return true;
	}

}
