/*
 * Robolectric tests drive the one-to-one chat screen end to end against the harness server and the
 * IM broker. Each test calls open, which logs a user in, broadcasts the IM login and builds the
 * activity with a FriendID extra. The test then clicks the screen's views and checks the adapter,
 * laid-out rows, started intents, toasts and notifications. The helpers advance the main looper
 * with idleFor so that posted and delayed work runs before an assertion, and Harness.waitFor polls
 * for results that arrive later. The shared controller is torn down after each test, unless the
 * test has already destroyed it and set it to null.
 */
package ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.applib.VoicePlayClickListener;
import com.easemob.chat.EMBroker;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.forum.R;
import com.zaldevel.imageloader.ImageLoaderActivity;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.medias.AudioRecordActivity;
import com.zaldevel.medias.AudioRecordActivityTest;
import com.zaldevel.medias.VideoRecordActivity;
import com.zaldevel.medias.VideoRecordActivityTest;
import com.zaldevel.server.Store;

import data.database.ChatFriendDBUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import support.Harness;
import ui.main.HomeActivityTest;

@RunWith(RobolectricTestRunner.class)
public class ChatFriendActivityTest {

    /**
     * Holds the activity under test so that close() can tear it down; a test that destroys the
     * activity itself sets this to null so it is not destroyed twice.
     */
    private ActivityController<ChatFriendActivity> controller;

    @After
    public void close() {
        // Walks the lifecycle backwards from resumed so that receivers and players the screen
        // started in its callbacks are released between tests.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Logs in as me (the main app's login and its loginIM broadcast), then opens the chat as ShowFriendActivity does. */
    private ChatFriendActivity open(String me, String friendId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.server(app);
        // The phone number is built from the user id, so user "40" gets "138000040" and the name
        // "Me40".
        Harness.login(app, me, "Me" + me, "1380000" + me);
        // Idling after the broadcast lets its receivers run before the activity is built, so the
        // screen starts with an IM session.
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        idle(0);
        // setup() runs create, start and resume, so the returned activity is already showing.
        controller = Robolectric.buildActivity(ChatFriendActivity.class,
                new Intent(app, ChatFriendActivity.class).putExtra("FriendID", friendId)).setup();
        return controller.get();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due in that span; with 0 it
     * runs only the work that is due now.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * After clicking send it gives posted work 50 ms to run, so the caller can assert on the
     * message status right away.
     */
    static void send(ChatFriendActivity a, String text) {
        a.edtContext.setText(text);
        a.btnSend.performClick();
        idle(50);
    }

    /** The row of a message as the list shows it (laid out first). */
    static View row(ChatFriendActivity a, int position) {
        // getRefreshableView unwraps the pull-to-refresh container to the inner ListView that
        // actually holds the rows.
        ListView list = a.getListView().getRefreshableView();
        idle(50);
        // A list that was never measured or laid out has no child views, so it is given an exact
        // 480 by 4000 size that is tall enough for every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // getChildAt counts only attached children, starting at the first visible row, and header
        // views come before adapter rows; for example, one header, first visible 0 and position 3
        // give child 4, and the result is null if that row is not laid out.
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    /**
     * Casts the body to a text body, so calling it on a picture, voice or location message throws
     * ClassCastException.
     */
    static String text(EMMessage m) {
        return ((TextMessageBody) m.getBody()).getMessage();
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match in child
     * order, or null when the tree holds no view of that type.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Writes size zero bytes and creates the parent directories first; an existing file at the
     * path is overwritten.
     */
    static File file(String path, int size) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    @Config(shadows = HomeActivityTest.ShanghaiGeocoder.class)
    public void chatsInTextEmojiContactsAndLocationBothWays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = Harness.server(app).getStore();
        // The store is locked while a row is written, as every store access in these tests is.
        synchronized (store) {
            store.insert("users", "SysID", "41", "UserName", "李四", "ShortName", "老李", "IMState", "1");
        }
        // Friend 41 exists only on the server, so the title name has to come from a server lookup.
        final ChatFriendActivity a = open("40", "41");
        // no local table knows friend 41: getFriendName asks the server and keeps the name in ChatFriend
        Harness.waitFor(() -> "老李".contentEquals(a.tvUserName.getText()));
        assertEquals("老李", ChatFriendDBUtil.getInstance(app).getFriendName("41"));

        a.edtContext.setText("你好");
        // With the cursor placed after the two characters, the emoji code is appended at the end
        // of the text.
        a.edtContext.setSelection(2);
        a.tvEmoji.performClick();
        idle(100);
        // Clicks the first cell of the emoji grid, which adds the code shown in the next
        // assertion.
        find(a.emojilayout, GridView.class).performItemClick(null, 0, 0);
        a.btnSend.performClick();
        idle(50);
        TextView sent = (TextView) row(a, 0).findViewById(R.id.tv_chatcontent);
        assertEquals("你好[e01101]", sent.getText().toString());
        // The text keeps the emoji code, while exactly one ImageSpan over it shows that the code
        // is drawn as a picture.
        assertEquals(1, ((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
        assertEquals(EMMessage.Status.SUCCESS, a.adapter.getItem(0).status);

        // the friend answers while the screen is open: shown at once
        EMBroker.sendText("41", "40", "在的");
        idle(0);
        // Two rows: the message sent above and the reply just received.
        assertEquals(2, a.adapter.getCount());
        assertTrue(Harness.screenText(a.getWindow().getDecorView()).contains("在的"));

        // a contact from the address book goes into the box as text
        a.tvAdd.performClick();
        a.tvSendContact.performClick();
        ShadowActivity.IntentForResult contact = shadowOf(a).getNextStartedActivityForResult();
        // The contact picker is started for a result with request code 999105, and the result is
        // delivered back under that same intent.
        assertEquals(999105, contact.requestCode);
        shadowOf(a).receiveResult(contact.intent, Activity.RESULT_OK,
                new Intent().putExtra("chooseValue", "王五,13900000001"));
        // The chooseValue "name,phone" is split on the comma and turned into two labelled lines.
        assertEquals("[姓名]王五\n[电话]13900000001", a.edtContext.getText().toString());
        // The contact text becomes the third message.
        a.btnSend.performClick();

        // location: refused before the device has a fix, sent once it has one
        a.tvSendLocation.performClick();
        // No provider has a last known fix yet, so the first tap only shows the failure toast.
        assertEquals("获取位置信息失败！", ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        a.tvSendLocation.performClick();
        // The first tap with a fix starts resolving the address through the ShanghaiGeocoder
        // shadow, and the address is waited for on the global app's current location.
        Harness.waitFor(() -> "上海市人民广场".equals(locatedAddress()));
        // With the address known, the second tap sends the location message.
        a.tvSendLocation.performClick();
        // Four rows: the emoji text, the reply, the contact text and the location.
        assertEquals(4, a.adapter.getCount());
        assertEquals("上海市人民广场", ((TextView) row(a, 3).findViewById(R.id.tv_location)).getText().toString());

        // the friend gets them at the next login
        EMChatManager.getInstance().login("41", "pw41", new Callback());
        List<EMMessage> got = EMChatManager.getInstance().getConversation("40").getAllMessages();
        // Three messages: the emoji text, the contact text and the location, in order; the
        // friend's own reply is not among them.
        assertEquals(3, got.size());
        assertEquals("你好[e01101]", text(got.get(0)));
        assertEquals(EMMessage.Type.LOCATION, got.get(2).getType());
    }

    /**
     * Read inside a waitFor lambda, so it is evaluated again on each poll until the geocoded
     * address appears.
     */
    static String locatedAddress() {
        return app.calverio.GlobalApp.getGlobalApp().currentLocation.getAddress();
    }

    @Test
    public void sendsAPictureAndOpensIt() throws Exception {
        ChatFriendActivity a = open("42", "43");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 80 by 60 PNG is written so that the picture can be decoded when it is sent
            // and displayed.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.tvAdd.performClick();
        a.tvSendImage.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册中选择
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ImageLoaderActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker returns its choice as a SerializableList of file paths under "urlList".
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(picture.getPath()))));
        assertEquals(EMMessage.Type.IMAGE, a.adapter.getItem(0).getType());
        assertEquals(EMMessage.Status.SUCCESS, a.adapter.getItem(0).status);

        // Tapping the sent picture opens the image player.
        row(a, 0).findViewById(R.id.iv_sendPicture).performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player's saveDir and ossList extras together name the local copy of the picture; it
        // must sit under friend/msgs/ and exist.
        File copy = new File(player.getStringExtra("saveDir"), player.getStringExtra("ossList"));
        assertTrue(copy.getPath(), copy.getPath().contains("friend/msgs/") && copy.exists());
    }

    @Test
    public void recordsAVoiceMessageSendsAndPlaysIt() throws Exception {
        ChatFriendActivity a = open("44", "45");
        a.tvVoice.performClick();
        ShadowActivity.IntentForResult call = shadowOf(a).getNextStartedActivityForResult();
        // The recorder is started for a result with request code 999107.
        assertEquals(999107, call.requestCode);
        AudioRecordActivity rec = Robolectric.buildActivity(AudioRecordActivity.class, call.intent).setup().get();
        View button = rec.findViewById(R.id.record_btn);
        // Holding the button with 3100 as the last argument makes the timer read 0:03, so the
        // elapsed time is shown in whole seconds.
        AudioRecordActivityTest.touch(button, MotionEvent.ACTION_DOWN, 10, 3100);
        assertEquals("0:03", ((TextView) rec.findViewById(R.id.time_tv)).getText().toString());
        AudioRecordActivityTest.touch(button, MotionEvent.ACTION_UP, 10, 0);
        assertTrue(rec.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        Intent result = shadowOf(rec).getResultIntent();
        String path = result.getStringExtra("AudioPath");
        // The recorder names its output under friend/msgs/ with the suffix ".mp3_".
        assertTrue(path, path.contains("friend/msgs/") && path.endsWith(".mp3_"));

        file(path, 600); // what the microphone wrote (the host's recorder writes no file)
        shadowOf(a).receiveResult(call.intent, Activity.RESULT_OK, result);
        EMMessage voice = a.adapter.getItem(0);
        assertEquals(EMMessage.Type.VOICE, voice.getType());

        // Registers a 3000 ms duration for this path, because the shadow media player cannot
        // prepare a data source that has no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(a, 0).findViewById(R.id.iv_voice).performClick();
        assertTrue(VoicePlayClickListener.isPlaying);
        // playMsgId records which message is playing, and here it is the voice message just sent.
        assertEquals(voice.getMsgId(), a.playMsgId);
        controller.pause(); // leaving the screen stops it
        assertFalse(VoicePlayClickListener.isPlaying);
        controller.stop().destroy();
        // Cleared so that close() does not destroy the activity a second time.
        controller = null;
    }

    @Test
    public void recordsAVideoSendsAndOpensIt() throws Exception {
        ChatFriendActivity a = open("46", "47");
        a.tvAdd.performClick();
        a.tvSendVideo.performClick();
        ShadowActivity.IntentForResult call = shadowOf(a).getNextStartedActivityForResult();
        // The video recorder is started for a result with request code 999106.
        assertEquals(999106, call.requestCode);
        VideoRecordActivity rec = VideoRecordActivityTest.start(call.intent);
        View shoot = rec.findViewById(R.id.shoot_button);
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_DOWN, 10, 1500);
        AudioRecordActivityTest.touch(shoot, MotionEvent.ACTION_UP, 10, 0);
        assertTrue(rec.isFinishing());
        Intent result = shadowOf(rec).getResultIntent();
        String path = result.getStringExtra("VideoPath");
        assertTrue(path, path.contains("friend/msgs/") && path.endsWith(".mp4_"));

        file(path, 4096); // what the camera wrote
        shadowOf(a).receiveResult(call.intent, Activity.RESULT_OK, result);
        assertEquals(EMMessage.Type.VIDEO, a.adapter.getItem(0).getType());
        View video = row(a, 0);
        // The 4096-byte file is shown in decimal kilobytes with two decimals: 4096 / 1000 = 4.096,
        // which rounds to "4.10 kB".
        assertEquals("4.10 kB", ((TextView) video.findViewById(R.id.chatting_size_iv)).getText().toString());
        // Tapping the video opens it with an ACTION_VIEW intent whose data path is the recorded
        // file.
        video.findViewById(R.id.chatting_content_iv).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(path, view.getData().getPath());
    }

    @Test
    public void pagesBackThroughTheHistory() throws Exception {
        for (int i = 0; i < 45; i++) EMBroker.sendText("49", "48", "m" + i); // stored, not in memory
        final ChatFriendActivity a = open("49", "48");
        // The first page holds the newest 20 of the 45 stored messages, so the oldest row shown is
        // m25 and the newest is m44.
        assertEquals(20, a.adapter.getCount());
        assertEquals("m25", text(a.adapter.getItem(0)));
        // The listener sits in a private field of PullToRefreshBase, so it is read by reflection
        // and called directly instead of simulating a drag.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> pull =
                (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(a.getListView());
        // Each pull loads up to 20 older messages: 20 becomes 40, then 45, and a third pull finds
        // nothing left and stays at 45.
        int[] expect = {40, 45, 45};
        for (int n : expect) {
            pull.onPullDownToRefresh(a.getListView());
            // Each pull is waited on until refreshing ends, so the next pull starts from a settled
            // count.
            Harness.waitFor(() -> !a.getListView().isRefreshing());
            assertEquals(n, a.adapter.getCount());
        }
        assertEquals("m0", text(a.adapter.getItem(0)));
    }

    @Test
    public void resendsAFailedMessageOrDeletesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatFriendActivity a = open("50", "51");
        app.sendBroadcast(new Intent("android.intent.action.logoutIM")); // the IM session is lost
        idle(0);
        // Both messages are sent while the IM session is gone, so both are expected to fail.
        send(a, "first");
        send(a, "second");
        // Item 0 is "first", which is marked FAIL.
        assertEquals(EMMessage.Status.FAIL, a.adapter.getItem(0).status);
        // The session is restored before the resend, otherwise the resend would fail again.
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        idle(0);

        // A failed message shows its status icon, and tapping it opens the popup with resend and
        // delete.
        View status = row(a, 0).findViewById(R.id.msg_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layoutCxfs)
                .performClick(); // 重新发送
        idle(50);
        // After the resend the status is SUCCESS and the icon is hidden again.
        assertEquals(EMMessage.Status.SUCCESS, a.adapter.getItem(0).status);
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.msg_status).getVisibility());

        // Row 1 is the second message, which is still failed; this time it is deleted from the
        // same popup.
        row(a, 1).findViewById(R.id.msg_status).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layoutSqdh)
                .performClick(); // 删除消息
        idle(50);
        assertEquals(1, a.adapter.getCount());
        assertEquals("first", text(a.adapter.getItem(0)));

        row(a, 0).performLongClick(); // any message: 删除
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layoutSqdh)
                .performClick();
        idle(50);
        assertEquals(0, a.adapter.getCount());
    }

    @Test
    public void ignoresAnEmptyMessage() throws Exception {
        ChatFriendActivity a = open("56", "57");
        a.edtContext.setText(" \n ");
        // Whitespace-only text still leaves the send button visible, but the click adds no
        // message.
        assertEquals(View.VISIBLE, a.btnSend.getVisibility());
        a.btnSend.performClick();
        assertEquals(0, a.adapter.getCount());
        // The result code is still RESULT_CANCELED, which shows that the screen set no result for
        // the empty send.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void notifiesMessagesThatNoOpenChatShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ChatFriendActivity a = open("52", "53");
        // The sender is user 54, not the open friend 53, so the message is not added to the chat
        // and is notified instead.
        EMBroker.sendText("54", "52", "from someone else");
        idle(0);
        assertEquals(0, a.adapter.getCount());
        assertEquals("from someone else", latest(nm).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.pause().stop().destroy(); // the chat is closed
        controller = null;
        EMBroker.sendText("53", "52", "while away");
        idle(0);
        Notification n = latest(nm);
        assertEquals("while away", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification reopens the chat with FriendID 53.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatFriendActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("53", tap.getStringExtra("FriendID"));
    }

    /**
     * Requires exactly one notification, so the second check shows that a later message replaces
     * the earlier one instead of adding another.
     */
    static Notification latest(NotificationManager nm) {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Does nothing on success, error or progress; the test reads the conversation right after
     * login instead of waiting for a callback.
     */
    static class Callback implements EMCallBack {
        public void onSuccess() {
        }

        public void onError(int code, String message) {
        }

        public void onProgress(int progress, String status) {
        }
    }
}
