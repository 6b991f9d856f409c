/*
 * Tests the crash-report path against the Harness replacement server. The first test opens
 * ErrorActivity with an error text, presses its post button and expects a toast, the activity to
 * finish and a feedback row containing the text. The second throws from a bare thread and expects
 * the app's uncaught-exception handling to start ErrorActivity in a new task, with the stack text
 * attached, and to kill the process.
 */
package com.zaldevel.commhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldevel.forum.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    @Test
    public void postsTheCrashReportToTheFixedFeedbackHost() throws Exception {
        ReplacementServer server = Harness.server(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("Error", "java.lang.NullPointerException at Foo");
        // setup runs the activity through create, start and resume so its button is live.
        final ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnPostError).performClick();
        // The activity finishes itself once the post is done, so that marks the end of the upload.
        Harness.waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_error), ShadowToast.getTextOfLatestToast());
        boolean found = false;
        synchronized (server.getStore()) {
            for (Map<String, String> row : server.getStore().table("feedback")) {
                // Every feedback row is scanned; one row containing the text is enough.
                found |= row.toString().contains("NullPointerException");
            }
        }
        assertTrue(found);
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashReportAndEndsTheProcess() throws Exception {
        // The thread has no handler of its own, so the exception goes to the application's default
        // uncaught-exception handler.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), report.getComponent().getClassName());
        // NEW_TASK is needed because the report is started outside any activity.
        assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(report.getStringExtra("Error").contains("IllegalStateException: boom"));
        // Robolectric's ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
