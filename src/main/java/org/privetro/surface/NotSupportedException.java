/*
 * A checked exception with no fields or constructors of its own.
 */
package org.privetro.surface;

public class NotSupportedException extends Exception { }
