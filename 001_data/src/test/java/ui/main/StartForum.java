package ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import support.Harness;

/**
 * Starts the forum in Robolectric and prints what its home screen shows. The host's part: the server replacement
 * in-process, the main app's package installed with its preferences (server URLs, a login) and its city provider.
 * Run: mvn -B -q -pl stubs,001_data test -Dtest=StartForum -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartForum {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = Harness.server(app).getStore();
        synchronized (store) {
            store.insert("users", "SysID", "1001", "Mobile", "13800001001", "Password", "", "UserName", "演示用户",
                    "ShortName", "演示用户", "MemberNo", "11001", "MemberType", "1", "MemberRank", "1",
                    "IMState", "1", "IMPassword", "pw1001", "CreateDate", Store.now());
        }
        HomeActivityTest.note(store, "1101", "欢迎来到综合交流", "110100", "1", "2024-03-01 09:00:00");
        HomeActivityTest.note(store, "1102", "周末一起爬山", "310100", "0", "2024-03-02 18:30:00");
        Harness.login(app, "1001", "演示用户", "13800001001");
        Robolectric.setupContentProvider(HomeActivityTest.CityProvider.class, "data.shareprovider.citys");
        // GlobalApp imports the city list 2 s after its start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent("Forum_MainForum")).setup().get();
        Harness.waitFor(() -> activity.noteAdapter != null && activity.noteAdapter.getCount() == 2
                && activity.tvForumName.getText().length() > 0);
        System.out.println("HomeActivity (ForumID 1) shows: " + Harness.screenText(activity.getWindow().getDecorView()));
    }
}
