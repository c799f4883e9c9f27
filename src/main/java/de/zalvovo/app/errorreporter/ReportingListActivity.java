/*
 * Registers the exception reporter in onCreate; because register keeps one instance, any number of
 * these activities share one handler.
 */
package de.zalvovo.app.errorreporter;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * A list activity whose uncaught exceptions are reported.
 */
public class ReportingListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionReporter.register(this);
	}
}
