/*
 * Stand-in for the RootShell library (not served by any registry), so that the app runs here.
 */
package com.stericson.rootshell.exceptions;

public class RootDeniedException extends Exception {

	public RootDeniedException(String message) {
		super(message);
	}
}
