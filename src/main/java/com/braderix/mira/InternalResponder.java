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
		// A null is put in front of the caller's arguments as slot 0, and the reply reuses the
		// request's transaction id.
		Object[] objects = new Object[arguments.length + 1];
		objects[0] = null;
		System.arraycopy(arguments, 0, objects, 1, arguments.length);
		_connector.sendCommand("_result", _transactionId, 0, null, arguments);
	}

	@Override
	public void onError(Object... arguments) {
		Object[] objects = new Object[arguments.length + 1];
		objects[0] = null;
		System.arraycopy(arguments, 0, objects, 1, arguments.length);
		_connector.sendCommand("_error", _transactionId, 0, null, arguments);
	}

}
