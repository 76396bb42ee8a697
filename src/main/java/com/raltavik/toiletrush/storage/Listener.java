package com.raltavik.toiletrush.storage;

/**
 * Base for every DataStorage callback interface. Each typed interface adds its own completion
 * method.
 */
public interface Listener {

	/**
	 * Called before the asynchronous task is actually executed
	 */
	public void beforeDoingAnything();

}
