/*
 * JUnit rule that starts the canteen server with its data file before each test and stops it
 * after. A test may also call stop and start itself to make the server unreachable and reachable
 * again, and get returns the running instance, or null while it is stopped.
 */
package de.zalvovo.app.miratec;

import canteenserver.CanteenServer;

import org.junit.rules.ExternalResource;

/**
 * Runs the canteen server stand-in on the port the app's strings name, for one test.
 */
public class TestServer extends ExternalResource {

    private CanteenServer server;

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public CanteenServer start() throws Exception {
        server = CanteenServer.start(CanteenServer.PORT, CanteenServer.DATA_FILE);
        return server;
    }

    public void stop() {
        if (server != null) {
            server.stop();
            // Clearing the field makes a second stop do nothing, so after() is harmless when the
            // test has already stopped the server.
            server = null;
        }
    }

    public CanteenServer get() {
        return server;
    }
}
