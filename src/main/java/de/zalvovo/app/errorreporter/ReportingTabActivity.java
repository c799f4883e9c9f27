/*
 * Registers the exception reporter in onCreate, after the superclass has set up the tab activity.
 */
package de.zalvovo.app.errorreporter;

import android.app.TabActivity;
import android.os.Bundle;

/**
 * A tab activity whose uncaught exceptions are reported.
 */
public class ReportingTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionReporter.register(this);
	}
}
