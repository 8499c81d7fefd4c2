/*
 * Checked exception whose only added state is an int detail message id.
 */
package org.privetro;

public class UserException extends Exception {
	
	private int detailMessageId;

	public int getDetailMessageId() {
		return detailMessageId;
	}
}
