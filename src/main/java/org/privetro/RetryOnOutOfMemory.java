/*
 * Runs a subclass-supplied allocation-heavy operation and retries it after out-of-memory failures,
 * calling System.gc() and sleeping one second between attempts. OutOfMemoryException is unwrapped
 * to its cause and handled the same way.
 */
package org.privetro;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs {@link #memoryConsumingOperation()} and, when it runs out of memory, asks the GC to free memory
 * and retries the operation.
 */
public abstract class RetryOnOutOfMemory<T> {

	static final int NUMBER_OF_RETRIES = 3;

	public abstract T memoryConsumingOperation() throws OutOfMemoryError, OutOfMemoryException, InvocationTargetException;
	
	public void run() throws InvocationTargetException {
		run(NUMBER_OF_RETRIES);
	}
	
	/**
	 * Swallows any Throwable, including a final OutOfMemoryError, logs it and returns null.
	 */
	public T runNoException() {
		try {
			return run(NUMBER_OF_RETRIES);
		} catch (Throwable e) {
			Log.wtf("Privetro", "Unexpected exception caught", e);
			return null;
		}
	}
	
	public T run(int numberOfTries) throws InvocationTargetException {
		while (true) {
			try {
				try {
					return memoryConsumingOperation();
				} catch (OutOfMemoryException e) {
					throw (OutOfMemoryError) e.getCause();
				}
			} catch (OutOfMemoryError t) {
				// Post-decrement check: with 3 the throws are allowed at counts 3, 2, 1 and 0, and
				// the failure at -1 is rethrown, giving five attempts in total.
				if (numberOfTries-- < 0) {
					throw t;
				}
				Log.w("Privetro", "Trying to wait while GC collects some memory for us");
				System.gc();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					// do nothing
				}
			}
		}
	}

}
