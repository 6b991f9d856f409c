/*
 * Checks the video recorder's take rules under Robolectric: start builds the activity from its
 * caller's intent and returns only once the camera is ready, and the tests then drive the shoot
 * button with touch events from AudioRecordActivityTest.touch and read the screen. A refused take
 * must show a hint and leave the activity open, and a pause-to-resume cycle must not add a second
 * recording view.
 */
package com.zaldevel.medias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import support.Harness;

/** The take check of the video recorder; a kept take is sent from the chat (ChatFriendActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

    /** Starts the recorder as its caller does and waits until the camera is open (the shoot button shows). */
    public static VideoRecordActivity start(Intent intent) throws Exception {
        final VideoRecordActivity rec = Robolectric.buildActivity(VideoRecordActivity.class, intent).setup().get();
        // Running the main looper for 200 ms lets the setup work that was posted during setup()
        // run before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Harness.waitFor keeps idling the main looper, so results that the camera-opening thread
        // posts get delivered; it fails after 15 seconds.
        Harness.waitFor(() -> rec.findViewById(R.id.shoot_button).getVisibility() == View.VISIBLE);
        Thread.sleep(100); // the opening thread clears isIniting just after showing the button
        return rec;
    }

    @Test
    public void refusesATooShortTake() throws Exception {
        // No recordTime extra is given, so the activity's own default limit applies.
        VideoRecordActivity rec = start(new Intent().putExtra("videoDir",
                RuntimeEnvironment.getApplication().getCacheDir() + "/v"));
        View shoot = rec.findViewById(R.id.shoot_button);
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_DOWN, 10, 800);
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_UP, 10, 0);
        // The refusal shows only on screen: the hint text in shortTime_tv, and the shrotTime view
        // turned visible.
        assertEquals("手指不要离开", ((TextView) rec.findViewById(R.id.shortTime_tv)).getText().toString());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.shrotTime).getVisibility());
        // A refused take does not close the recorder, so the user can shoot again.
        assertFalse(rec.isFinishing());
    }

    @Test
    public void aTakeSlidOffIsNotKeptAtTheTimeLimit() throws Exception {
        // recordTime 1 sets a short limit, so the held touch reaches it while the finger is off to
        // the left at x = -500.
        VideoRecordActivity rec = start(new Intent().putExtra("recordTime", 1).putExtra("videoDir",
                RuntimeEnvironment.getApplication().getCacheDir() + "/v"));
        View shoot = rec.findViewById(R.id.shoot_button);
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_DOWN, 10, 100);
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_MOVE, -500, 1500);
        // Reaching the limit with the finger slid off must not keep the take and finish the
        // activity, and neither must the release that follows.
        assertFalse(rec.isFinishing());
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_UP, -500, 0);
        assertFalse(rec.isFinishing());
    }

    @Test
    public void aResumeKeepsOneRecordingView() throws Exception {
        // Built without start(), so this test does not wait for the shoot button; only the view
        // count matters here.
        ActivityController<VideoRecordActivity> c = Robolectric.buildActivity(VideoRecordActivity.class,
                new Intent().putExtra("videoDir", RuntimeEnvironment.getApplication().getCacheDir() + "/v")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A full pause, stop, restart, start and resume cycle, after which the layout is counted.
        c.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Two children here would mean that the resume stacked a new recording view on the old
        // one.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.movieRecorderLayout)).getChildCount());
    }
}
