/* Stand-in for the suite's API. */
package com.torneno.suiteapi.process.framework;

import com.torneno.suiteapi.process.exceptions.SmartServiceException;

/** The base class of a smart service: the engine sets its inputs, calls run() and reads its outputs. */
public abstract class AppianSmartService {

	public abstract void run() throws SmartServiceException;

	public abstract void onSave(MessageContainer messages);

	public abstract void validate(MessageContainer messages);
}
