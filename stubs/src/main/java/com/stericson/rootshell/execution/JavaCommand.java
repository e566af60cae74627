/*
 * Stand-in for the RootShell library (not served by any registry), so that the app runs here:
 * instead of "dalvikvm -cp anbuild.dex" as root, the named class's main runs in this JVM, loaded
 * by the class loader that the app runs in, and each line that it prints is handed on.
 */
package com.stericson.rootshell.execution;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JavaCommand extends Command {

	public JavaCommand(int id, boolean handlerEnabled, Context context, String... command) {
		super(id, handlerEnabled, command);
	}

	@Override
	public int execute(List<String> output) throws Exception {
		String[] args = getCommand().split(" ");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		synchronized (JavaCommand.class) {
			PrintStream out = System.out;
			System.setOut(new PrintStream(buffer, true, "UTF-8"));
			try {
				Class.forName(args[0]).getMethod("main", String[].class)
						.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
			} finally {
				System.setOut(out);
			}
		}
		Collections.addAll(output, buffer.toString("UTF-8").split("\n"));
		return 0;
	}
}
