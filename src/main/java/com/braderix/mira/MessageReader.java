/*
 * Reassembles chunked RTMP messages from a byte buffer that may end mid-header or mid-chunk. The
 * basic-header state is kept between calls so read can resume, and each flow id has its own
 * InputFlow that gathers chunk data until a message is complete.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class MessageReader 
{
	private static final byte FLOW_LIMIT = 50;
	private static final byte STATE_NONE = 0;
	private static final byte STATE_FORMAT_READED = 1;
	private static final byte STATE_FLOW_ID_READED = 2;
	
	private byte _state = STATE_NONE;
	private byte _format;
	private int _flowId;
	
	private long _accumulator = 0;
	private int _chunksize = 128;
	private InputFlow[] _flows = new InputFlow[FLOW_LIMIT];

	//========================================================
	//							PUBLIC
	//========================================================	
	
	/*
	 * get total bytes read
	 */
	public long getTotalBytes() {
		return _accumulator;
	}

	public void setChunkSize(int chunksize) {
		_chunksize = chunksize;
	}

	/*
	 * read messages, if read successfully, then return message, null otherwise
	 */
	public RtmpMessage read(IoBuffer in) throws Exception {
		RtmpMessage message = null;
		int remaining = in.remaining();
		
		// a partially read message resumes without reading the basic header again
		while(message == null && (_state == STATE_FLOW_ID_READED || readBasicHeader(in))) {
			if(_state != STATE_FLOW_ID_READED) {
				continue;
			}
			
			if(!readMessage(in)) {
				break;
			}
			
			message = getMessage();
		}

		// Counts only the bytes consumed by this call, including those of partial headers.
		_accumulator += (long)(remaining - in.remaining());
		in.mark();
		return message;
	}
	
	//========================================================
	//							PRIVATE
	//========================================================
	
	private boolean readBasicHeader(IoBuffer in) throws Exception {
		boolean result = false;
		
		if(_state == STATE_NONE) {
			if(!in.hasRemaining()) {
				return result;
			}
			
			_format = in.get();
			// The low six bits hold the flow id and the top two the format; 0x43 gives format 1,
			// flow id 3.
			_flowId = _format & 0x3f;
			_format = (byte)((_format & 0xff) >> 6);
			_state = STATE_FORMAT_READED;
		}
		
		if(_state == STATE_FORMAT_READED) {
			if(_flowId == 0) {
				if(!in.hasRemaining()) {
					return result;
				}
				// Flow id 0 means one more byte follows, offset by 64, so 0x05 gives 69; id 1
				// means two little-endian bytes, so 0x01 0x01 gives 1 + 256 + 64 = 321.
				_flowId = (in.get() & 0xff) + 64;
				_state = STATE_FLOW_ID_READED;
			} else if(_flowId == 1) {
				if(in.remaining() < 2) {
					return result;
				}
				_flowId = (in.get() & 0xff) + ((in.get() & 0xff) << 8) + 64;
				_state = STATE_FLOW_ID_READED;
			} else {
				_state = STATE_FLOW_ID_READED;
			}
		}
		
		// Flows are stored in a 50-slot array, so every extended id, being at least 64, is
		// rejected.
		if(_state == STATE_FLOW_ID_READED && _flowId >= FLOW_LIMIT) {
			throw new Exception("Flow id too big");
		}
		
		return true;
	}
	
	private boolean readMessage(IoBuffer in) throws Exception {
		boolean result = false;
		
		if(_flows[_flowId] == null) {
			_flows[_flowId] = new InputFlow();
		}

		InputFlow flow = _flows[_flowId]; 
		if(flow.read(_format, _chunksize, in)) {
			// Resets so the next read starts with a new basic header.
			_state = STATE_NONE;
            result = true;
		}
		
		return result;
	}
	
	private RtmpMessage getMessage() {
		if(_flows[_flowId] == null) {
			_flows[_flowId] = new InputFlow();
		}
		
		InputFlow flow = _flows[_flowId];
		return flow.getMessage();
	}
}
