package ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import support.Harness;

/**
 * Start command (not a test): the server replacement, then the launcher from a fresh install through guide,
 * splash and data loading to the login guide, and the home tab behind it; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainApp {
    @Test
    public void start() throws Exception {
        Harness.server(RuntimeEnvironment.getApplication());
        System.out.println("Server replacement at " + Harness.base());
        Activity[] screens = MainActivityTest.start();
        for (int i = 0; i < 4; i++) {
            print(screens[i].getClass().getSimpleName(), screens[i]);
        }
        for (int i = 0; i < 20; i++) { // 6 s of the app's clock for the home tab's first loads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        TabHost tabs = (TabHost) screens[4].findViewById(android.R.id.tabhost);
        System.out.println("[MainActivity, tab " + tabs.getCurrentTabTag() + "] " + Harness.screenText(tabs.getCurrentView()));
    }

    private static void print(String name, Activity screen) {
        System.out.println("[" + name + "] " + Harness.screenText(screen.getWindow().getDecorView()));
    }
}
