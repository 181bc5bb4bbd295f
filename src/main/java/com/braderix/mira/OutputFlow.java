/*
 * Writes RTMP messages as chunks for one chunk stream id, and keeps the last message's timestamp,
 * type, length and stream id so the next header can be compressed against them. write picks a
 * header format, stores the new state, then emits the basic header, message header, optional
 * extended timestamp and the chunked payload.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class OutputFlow {
	
	private int _flowId;
	private int _timestamp;
	private byte _messageType;
	private int _messageLength;
	private int _streamId;
	
	public OutputFlow(int flowId) {
		_flowId = flowId;
		_timestamp = 0;
		_messageType = 0;
		_messageLength = 0;
		_streamId = 0;
	}
	
	public void write(RtmpMessage message, int chunksize, IoBuffer out) {
		byte format = 0;
		int extendedTimestamp = 0;
		int timestamp = message.getTimestamp();
		
		// header format: 0 = full header, 1 = no stream id, 2 = timestamp delta only
		if( _messageLength == 0 || _timestamp > timestamp || _streamId != message.getStreamId() ) {
			format = 0;
		} else {
			// For example, a previous message at 1000 and a new one at 1040 on the same stream
			// give format 1 with delta 40, or format 2 if type and length also match.
			timestamp -= _timestamp;
			
			format = 1;
			if ( _messageType == message.getType() 
				&& _messageLength == message.getPayload().length ) 
			{
				format = 2;
			}
		}
		
		// Values of 0xffffff and above go in a four-byte extended field, and the header field is
		// set to 0xffffff to signal it.
		if ( timestamp>=0xffffff ) {
			extendedTimestamp = timestamp;
			timestamp = 0xffffff;
		}
		
		// update flow infos
		_timestamp = message.getTimestamp();
		_messageType = message.getType();
		_messageLength = message.getPayload().length;
		_streamId = message.getStreamId();
		
		writeBasicHeader(format, out);
		writeMessageHeader(format, timestamp, out);
		writeExtendedTimestamp(extendedTimestamp, out);
		writeMessagePayload(message, extendedTimestamp, chunksize, out);
	}

	private void writeBasicHeader(byte format, IoBuffer out) {
		// Ids below 64 fit in one byte; for example, id 100 with format 0 becomes bytes 0x00 and
		// 36.
		if ( _flowId<64 ) {
			out.put((byte)((format<<6)|_flowId));
		} else if ( _flowId<320 ) {
			out.put((byte)(format<<6)).put((byte)(_flowId-64));
		} else if ( _flowId<65600 ) {
			out.put((byte)((format<<6)|1)).put((byte)(_flowId-64)).put((byte)((_flowId-64)>>8));
		}
	}

	private void writeMessageHeader(byte format, int timestamp, IoBuffer out) {
		if( format<3 )				// timestamp
		    out.putShort((short)(timestamp>>8)).put((byte)(timestamp&0xff));
		if( format<2 )
			out.putShort((short)(_messageLength>>8))			// message length
			   .put((byte)_messageLength)
			   .put(_messageType);								// message type id
		if( format<1 ) {	
			// The stream id is written little-endian, unlike the other header fields.
			out.put((byte)(_streamId&0xff))				// message stream id
			 .put((byte)((_streamId>>8)&0xff));
			out.put((byte)((_streamId>>16)&0xff))
			 .put((byte)(_streamId>>24));
		}
	}

	private void writeExtendedTimestamp( int extendedTimestamp, IoBuffer out ) {
		if ( extendedTimestamp!=0 )
			out.putInt(extendedTimestamp);
	}

	private void writeMessagePayload(RtmpMessage message, int extendedTimestamp, int chunksize, IoBuffer out) {
		// For example, a 300-byte payload with chunk size 128 goes out as 128, 128 and 44 bytes,
		// and the last two pieces each follow a format 3 header.
		for (int pos=0; pos!=message.getPayload().length;) {
			// continuation chunks carry the basic header and the extended timestamp, if any
			if ( pos!=0 ) {
				writeBasicHeader((byte)3, out);
				writeExtendedTimestamp(extendedTimestamp, out);
			}
			
			int n = message.getPayload().length-pos;
			if ( chunksize<n ) n = chunksize;
			
			out.put(message.getPayload(), pos, n);
			pos += n;
		}
	}
}
