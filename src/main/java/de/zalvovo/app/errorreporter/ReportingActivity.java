/*
 * Registers the process's exception reporter on each creation; register installs it only on the
 * first call.
 */
package de.zalvovo.app.errorreporter;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity whose uncaught exceptions are reported.
 */
public class ReportingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionReporter.register(this);
	}
}
