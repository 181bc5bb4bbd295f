package com.braderix.mira;

/**
 * Receives events added with addEventListener; for a NetStatusEvent the argument is that event.
 */
public interface EventListener {
	void onEvent(Object event);
}
