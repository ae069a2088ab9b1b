/*
 * Stand-in for the ESP-Touch library's result interface (see EsptouchTask).
 */
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
	/** A device answered. */
	boolean isSuc();

	/** The task was interrupted. */
	boolean isCancelled();
}
