/*
 * The start (not part of the app): Robolectric is this app's host here. It builds the Application from the
 * manifest, registers the device stand-ins of this folder and launches the LAUNCHER activity (MainActivity),
 * then prints what the screen shows. README names the command that runs it.
 */
package com.quasavo.sacontacts.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
