/*
 * Registers the exception reporter in onCreate and keeps the returned instance, so subclasses can
 * pass caught exceptions to reportException. getExceptionReporter returns null until onCreate has
 * run.
 */
package de.zalvovo.app.errorreporter;

import android.app.IntentService;

/**
 * An intent service whose uncaught exceptions are reported, and which hands its reporter to
 * subclasses for exceptions they catch.
 */
public abstract class ReportingIntentService extends IntentService {

	private ExceptionReporter exceptionReporter;

	public ReportingIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		exceptionReporter = ExceptionReporter.register(this);
	}

	public ExceptionReporter getExceptionReporter() {
		return exceptionReporter;
	}
}
