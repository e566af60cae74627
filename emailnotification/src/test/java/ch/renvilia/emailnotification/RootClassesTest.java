/*
 * Runs each root class through JavaCommand, which calls its main in this JVM and collects the
 * printed lines, then checks the output markers or the file the class changed.
 */
package ch.renvilia.emailnotification;

import static org.junit.Assert.assertTrue;

import com.stericson.rootshell.execution.JavaCommand;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Error paths of the root classes, run as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class RootClassesTest {

	/**
	 * JavaCommand splits the text on spaces, so arguments such as the temp file path must contain
	 * none.
	 */
	private static String run(String command) throws Exception {
		List<String> output = new ArrayList<>();
		new JavaCommand(0, false, RuntimeEnvironment.getApplication(), "ch.renvilia.emailnotification.rootclasses." + command).execute(output);
		return String.join("\n", output);
	}

	@Test
	public void xmlWriterAddsAMissingEntryUnderTheMap() throws Exception {
		File xml = File.createTempFile("folder", ".xml");
		Files.write(xml.toPath(), "<map><int name=\"prefs-version-number\" value=\"3\" /></map>".getBytes());
		// The test expects the new boolean appended after the existing int inside map, written
		// with self-closing tags.
		run("XmlWriter ModifyOrAddAttribute " + xml + " boolean name notifications-enabled value true");
		String content = new String(Files.readAllBytes(xml.toPath()));
		assertTrue(content, content.matches("(?s).*<map>.*<int name=\"prefs-version-number\" value=\"3\"/>\\s*<boolean name=\"notifications-enabled\" value=\"true\"/>\\s*</map>.*"));
	}

	@Test
	public void emailAccountCrawlerWithTooFewArgumentsPrintsTheException() throws Exception {
		// With one argument args[1] throws before any account marker, so only the exception block
		// is printed.
		String output = run("EmailAccountCrawler /nowhere.db");
		assertTrue(output, output.matches("(?s)--BEGIN EXCEPTION--\n.*ArrayIndexOutOfBoundsException.*\n--END EXCEPTION--"));
	}

	@Test
	public void sqliteDebugInfoOnAMissingDatabasePrintsItsError() throws Exception {
		// Opening fails, so both queries are skipped and only the Exception1 line sits between the
		// markers.
		String output = run("SQLiteDebugInfo /nowhere/EmailProvider.db");
		assertTrue(output, output.matches("--BEGIN OUTPUT--\nException1\\|\\|.*\n--END OUTPUT--"));
	}
}
