package com.braderix.mira;

/**
 * Receives the _result or _error reply to a call, matched by transaction id.
 */
public interface Responder {
	void onResult(Object... arguments);
	void onError(Object... arguments);
}
