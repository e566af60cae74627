package ch.renvilia.emailnotification;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, which mails the error reports and debug logs through the phone's mail app.
 */
@ReportsCrashes(formKey = "", mailTo = "debug@example.com")
public class EmailNotificationApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}
