/*
 * Stand-in for the RootShell library (not served by any registry), so that the app runs here:
 * runs the commands added to it one after the other on a background thread.
 */
package com.stericson.rootshell.execution;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public Command add(final Command command) {
		executor.execute(new Runnable() {
			public void run() {
				command.run();
			}
		});
		return command;
	}

	public void close() {
		executor.shutdown();
	}
}
