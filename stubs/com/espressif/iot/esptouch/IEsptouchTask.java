/*
 * Stand-in for the ESP-Touch library's task interface (see EsptouchTask).
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
	/** Blocks until expectTaskResultCount devices answered, the time-out passed or interrupt. */
	List<IEsptouchResult> executeForResults(int expectTaskResultCount);

	void interrupt();
}
