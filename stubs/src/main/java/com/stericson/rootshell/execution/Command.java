/*
 * Stand-in for the RootShell library (not served by any registry), so that the app runs here:
 * the command's text runs in "sh -c" as this machine's user, which stands in for su.
 */
package com.stericson.rootshell.execution;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Command {

	private final int id;

	private final String command;

	private final Handler handler;

	private boolean finished;

	public Command(int id, String... command) {
		this(id, true, command);
	}

	Command(int id, boolean handlerEnabled, String... command) {
		this.id = id;
		this.command = String.join("\n", command);
		Looper looper = Looper.myLooper();
		handler = handlerEnabled && looper != null ? new Handler(looper) : null;
	}

	public void commandOutput(int id, String line) {
	}

	public void commandTerminated(int id, String reason) {
	}

	public void commandCompleted(int id, int exitCode) {
	}

	public boolean isFinished() {
		return finished;
	}

	String getCommand() {
		return command;
	}

	/**
	 * Runs the command, adds each line that it prints to output and returns its exit code.
	 */
	public int execute(List<String> output) throws Exception {
		Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			output.add(line);
		}
		return process.waitFor();
	}

	void run() {
		final List<String> output = new ArrayList<String>();
		Runnable callbacks;
		try {
			final int exitCode = execute(output);
			callbacks = new Runnable() {
				public void run() {
					for (String line : output) {
						commandOutput(id, line);
					}
					commandCompleted(id, exitCode);
				}
			};
		} catch (final Exception e) {
			callbacks = new Runnable() {
				public void run() {
					commandTerminated(id, e.toString());
				}
			};
		}
		try {
			if (handler != null) {
				handler.post(callbacks);
			} else {
				callbacks.run();
			}
		} finally {
			synchronized (this) {
				finished = true;
				notifyAll();
			}
		}
	}
}
