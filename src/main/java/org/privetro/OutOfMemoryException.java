/*
 * A checked exception whose cause is always the OutOfMemoryError it wraps.
 */
package org.privetro;

/**
 * Checked wrapper of an OutOfMemoryError; RetryOnOutOfMemory rethrows its cause to retry.
 */
public class OutOfMemoryException extends Exception {
	public OutOfMemoryException(OutOfMemoryError cause) {
		super(cause);
	}
}
