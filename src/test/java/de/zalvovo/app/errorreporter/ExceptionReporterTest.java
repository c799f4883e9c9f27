/*
 * Runs under Robolectric with the TestServer rule. It registers the reporter for the application,
 * reports one exception directly, and polls with TestData.waitFor until the server holds one
 * report, because the send runs on its own thread. The asserts check the exception line from the
 * trace, the package name and the thread line, and that register made the reporter the default
 * handler.
 */
package de.zalvovo.app.errorreporter;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionReporterTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void aReportedExceptionReachesTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        ExceptionReporter.register(app).reportException(Thread.currentThread(), new IllegalStateException("Broken meal"));
        TestData.waitFor(() -> server.get().getErrorReports().size() == 1);
        String report = server.get().getErrorReports().get(0);
        assertTrue(report, report.contains("java.lang.IllegalStateException: Broken meal"));
        assertTrue(report, report.contains("de.zalvovo.app.miratec"));
        assertTrue(report, report.contains("Thread: " + Thread.currentThread().getName()));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
    }
}
