/*
 * Part of the local stand-in server (see LocalServer): starts it once per test run, after installing the
 * host's URL handling (HostURLStreamHandlerFactory). Registered as a JUnit
 * RunListener in surefire's configuration, so the tests and the run command (ScreenRun) find it running.
 */
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public final class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        HostURLStreamHandlerFactory.install();
        LocalServer.startOnce();
    }

    @Override
    public void testStarted(Description description) {
        LocalServer.startOnce();
    }

    @Override
    public void testRunFinished(Result result) {
        LocalServer.stopAll();
    }
}
