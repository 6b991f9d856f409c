/*
 * Tests AudioRecordActivity's hold-to-record button with synthetic touch events, driving time
 * through the main looper. A one-second hold must be refused with a tip, while a three-second hold
 * moved off the button must cancel. In both cases the screen stays open and nothing is returned.
 */
package com.zaldevel.medias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The take checks of the voice recorder; a kept take is sent from the chat (ChatFriendActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordActivityTest {

    /** A touch on the button, then the finger held (the main looper runs) for holdMs. */
    public static void touch(View v, int action, float x, long holdMs) {
        // The event has down and event times of 0, the given x and a fixed y of 10; a negative x
        // lies left of the button.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        // The main looper clock advances by holdMs, so the recorder's timers see that much time
        // pass while the finger is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
    }

    @Test
    public void refusesATooShortTakeAndCancelsWhenSlidOff() throws Exception {
        // Up to 60 seconds of recording, saved under the friend message folder in the cache.
        Intent audio = new Intent().putExtra("recordTime", 60).putExtra("audioDir",
                RuntimeEnvironment.getApplication().getCacheDir() + "/friend/msgs");
        AudioRecordActivity rec = Robolectric.buildActivity(AudioRecordActivity.class, audio).setup().get();
        View button = rec.findViewById(R.id.record_btn);
        // One second down, then up: too short to keep.
        touch(button, MotionEvent.ACTION_DOWN, 10, 1000);
        touch(button, MotionEvent.ACTION_UP, 10, 0);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.tip_top).getVisibility()); // 录音时间太短
        // A refused take leaves the recorder open for another try.
        assertFalse(rec.isFinishing());

        // Three seconds down, long enough to keep, before the finger slides left off the button.
        touch(button, MotionEvent.ACTION_DOWN, 10, 3000);
        touch(button, MotionEvent.ACTION_MOVE, -200, 0);
        assertEquals("松开取消录音", ((TextView) rec.findViewById(R.id.tips_bottom)).getText().toString());
        touch(button, MotionEvent.ACTION_UP, -200, 0);
        // Lifting off the button cancels; the screen stays open and the tip returns to its
        // starting text.
        assertFalse(rec.isFinishing());
        assertEquals("长按开始录音", ((TextView) rec.findViewById(R.id.tips_bottom)).getText().toString());
    }
}
