/*
 * Writes each RTMP message as chunks through a per-flow OutputFlow, kept in a map so each flow's
 * state carries over between messages.
 */
package com.braderix.mira;

import android.util.SparseArray;

import org.apache.mina.core.buffer.IoBuffer;

class MessageWriter
{
	private int _chunksize = 128;
	private SparseArray<OutputFlow> _flows = new SparseArray<OutputFlow>();

	public MessageWriter() {
	}
	
	public void write(RtmpMessage message, IoBuffer out) throws Exception {
		int flowId = getFlowId(message);
		OutputFlow flow = getFlow(flowId);
		flow.write(message, _chunksize, out);
	}
	
	private int getFlowId(RtmpMessage message) {
		int flowId;
		switch(message.getType()) {
			case 8:		// audio
				// Each stream gets three flows: stream 1 sends commands on 6, audio on 7 and video
				// on 8; other message types share flow 2.
				flowId = 4 + message.getStreamId() * 3;
				break;
			case 9:		// video
			case 22:	// aggregate
				flowId = 5 + message.getStreamId() * 3;
				break;
			case 15:	// data, shared object and command messages
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				flowId = 3 + message.getStreamId() * 3;
				break;
			default:
				flowId = 2;
				break;
		}
		
		return flowId;
	}
	
	private OutputFlow getFlow(int flowId) {
		OutputFlow flow = _flows.get(flowId);
		if(flow == null) {
			flow = new OutputFlow(flowId);
			_flows.put(flowId, flow);
		}
		return flow;
	}
}
