package com.braderix.mira;

class InternalResponder implements Responder {

	private int _transactionId;
	private Connector _connector;
	
	public InternalResponder(int transactionId, Connector connector) {
		_transactionId = transactionId;
		_connector = connector;
	}
	
	@Override
	public void onResult(Object... arguments) {
		// The reply reuses the request's transaction id; sendCommand writes the null command
		// object before the arguments.
		_connector.sendCommand("_result", _transactionId, 0, null, arguments);
	}

	@Override
	public void onError(Object... arguments) {
		_connector.sendCommand("_error", _transactionId, 0, null, arguments);
	}

}
