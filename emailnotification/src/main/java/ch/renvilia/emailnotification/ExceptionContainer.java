package ch.renvilia.emailnotification;

/**
 * An exception with the name of the step that raised it, the key it gets in the ACRA report.
 */
public class ExceptionContainer {

	private Exception exception;

	private String name;

	public ExceptionContainer(Exception exception, String name) {
		this.exception = exception;
		this.name = name;
	}

	public Exception getException() {
		return exception;
	}

	public String getName() {
		return name;
	}
}
