/*
 * Stand-in for the RootTools library (not served by any registry), so that the app runs here:
 * "root" is this machine's user being root.
 */
package com.stericson.roottools;

import com.stericson.rootshell.exceptions.RootDeniedException;
import com.stericson.rootshell.execution.Command;
import com.stericson.rootshell.execution.Shell;

import java.util.ArrayList;
import java.util.List;

public class RootTools {

	private static Shell shell;

	public static boolean isAccessGiven() {
		return run("id").toString().contains("uid=0");
	}

	public static synchronized Shell getShell(boolean root) throws RootDeniedException {
		if (root && !isAccessGiven()) {
			throw new RootDeniedException("Root access denied");
		}
		if (shell == null) {
			shell = new Shell();
		}
		return shell;
	}

	/**
	 * The timeout is ignored here, unlike RootTools, where it bounds how long opening the shell
	 * may take.
	 */
	public static Shell getShell(boolean root, int timeout) throws RootDeniedException {
		return getShell(root);
	}

	public static synchronized void closeAllShells() throws java.io.IOException {
		if (shell != null) {
			shell.close();
			shell = null;
		}
	}

	public static boolean killProcess(String processName) {
		boolean killed = false;
		for (String line : run("ps -eo pid=,args=")) {
			String[] process = line.trim().split("\\s+", 2);
			if (process.length == 2 && process[1].equals(processName)) {
				run("kill " + process[0]);
				killed = true;
			}
		}
		return killed;
	}

	private static List<String> run(String command) {
		List<String> output = new ArrayList<String>();
		try {
			new Command(0, command).execute(output);
		} catch (Exception e) {
			output.add(e.toString());
		}
		return output;
	}
}
