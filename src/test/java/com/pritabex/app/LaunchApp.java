package com.pritabex.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start command: runs AppStartTest (stub server + PritaBexApp + MainActivity under Robolectric). */
public final class LaunchApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppStartTest.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.toString());
            System.err.println(f.getTrace());
        }
        System.out.println("LaunchApp: " + (r.getRunCount() - r.getFailureCount()) + " passed, "
                + r.getFailureCount() + " failed; screenshot in target/screenshots/start.png");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
