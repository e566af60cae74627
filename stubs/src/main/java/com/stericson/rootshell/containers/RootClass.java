/*
 * Stand-in for the RootShell library (not served by any registry), so that the app runs here:
 * only the annotation that the root classes carry.
 */
package com.stericson.rootshell.containers;

public class RootClass {

	public @interface Candidate {
	}
}
