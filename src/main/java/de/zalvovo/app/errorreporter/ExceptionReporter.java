/*
 * Installs one process-wide handler for uncaught exceptions that turns each throwable into a
 * plain-text report and posts it over HTTP. register creates the single instance under a lock,
 * makes it the default handler and keeps whichever handler was there before. uncaughtException
 * reports first and then chains to that earlier handler. reportException builds the report on the
 * calling thread and sends it from a new one, so callers can also pass in exceptions they caught
 * themselves.
 */
package de.zalvovo.app.errorreporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The process's one handler for uncaught exceptions. Each exception is sent to the server named by
 * the string error_reporting_target_url and then handed on to the handler that was there before.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private static final String TAG = ExceptionReporter.class.getSimpleName();

	/**
	 * The single reporter; it is created and read only inside the synchronized register, so two
	 * racing first calls still install one handler.
	 */
	private static ExceptionReporter instance;

	/**
	 * Set to the application context when there is one, since the handler outlives any activity
	 * that registered it.
	 */
	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	private ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
		this.context = context;
		this.previousHandler = previousHandler;
	}

	public static synchronized ExceptionReporter register(Context context) {
		// Later calls return the first instance and ignore their own context. Without this, each
		// Reporting* creation would wrap the previous reporter as its previousHandler, and one
		// exception would be reported several times.
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new ExceptionReporter(appContext != null ? appContext : context,
					Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		reportException(thread, ex);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Sends the report from a thread of its own; a failure to send is only logged.
	 */
	public void reportException(Thread thread, Throwable ex) {
		// The report is built here, on the failing thread. Only the network work moves to a new
		// thread, because Android does not allow network access on the main thread.
		final String report = buildReport(thread, ex);
		final String target = context.getString(R.string.error_reporting_target_url);
		new Thread(new Runnable() {
			public void run() {
				try {
					send(target, report);
				} catch (IOException e) {
					Log.w(TAG, "Could not send the error report to " + target, e);
				}
			}
		}, TAG).start();
	}

	private String buildReport(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String version = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// For versionName 1.2 and versionCode 12 this gives "1.2 (12)". When the package
			// lookup fails, version stays null and the report shows "Version: null".
			version = info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "Package: " + context.getPackageName() + "\nVersion: " + version + "\nThread: "
				+ thread.getName() + "\n\n" + trace;
	}

	private static void send(String target, String report) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(report.getBytes("UTF-8"));
			out.close();
			// getResponseCode waits for the server's answer. Any status of 300 or above, such as
			// 404 or 500, becomes an IOException, which reportException logs.
			int status = connection.getResponseCode();
			if (status >= 300) {
				throw new IOException("The server answered " + status);
			}
		} finally {
			connection.disconnect();
		}
	}
}
