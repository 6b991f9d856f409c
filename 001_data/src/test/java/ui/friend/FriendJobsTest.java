/*
 * Robolectric tests cover the friend features around the chat screen: the friend and chat lists,
 * search and invites, request review and the periodic request poll, member profiles with their
 * photos, aliases and QR-code scanning. A test seeds the harness server's store tables with
 * insert, user, befriend and request, and can also write matching rows into the phone's own
 * tables. It then logs a user in with Harness.login, starts activities directly and follows the
 * intents they start. The store helpers lock the server's store around each access. rows binds
 * every adapter row twice, so list checks go through the recycled-view path.
 */
package ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.easemob.chat.EMBroker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.ewm.CaptureActivity;
import com.zaldevel.ewm.EwmurlActivity;
import com.zaldevel.ewm.QRCodeUtil;
import com.zaldevel.forum.R;
import com.zaldevel.server.ReplacementServer;

import app.calverio.GlobalApp;

import data.database.AddFriendDBUtil;
import data.database.BootAppCacheDBUtil;
import data.database.MyFriendDBUtil;
import data.entity.AddFriendORM;
import data.entity.MyFriendORM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    private Application app;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A server is obtained for every test, and the application and server are kept in fields
        // for the helpers.
        server = Harness.server(app);
    }

    /**
     * kv holds alternating column names and values, for example "SysID", id, "Mobile", number.
     */
    private Map<String, String> insert(String table, String... kv) {
        synchronized (server.getStore()) {
            return server.getStore().insert(table, kv);
        }
    }

    /**
     * Returns the row whose column equals value; the tests expect null when no row matches, for
     * example after a friend is deleted.
     */
    private Map<String, String> find(String table, String key, String value) {
        synchronized (server.getStore()) {
            return server.getStore().find(table, key, value);
        }
    }

    /** A member in the replacement (MemberType 1 personal, 2 enterprise); returns its SysID. */
    private String user(String name, String type) {
        synchronized (server.getStore()) {
            // The lock is held across nextId and the insert, so the id that is taken is the one
            // written.
            String id = String.valueOf(server.getStore().nextId());
            // The mobile and member numbers are derived from the id: id 7 gives mobile "1397" and
            // member number "17".
            insert("users", "SysID", id, "Mobile", "139" + id, "UserName", name, "ShortName", name, "MemberNo", "1" + id,
                    "MemberType", type, "City", "", "Signature", name + "的签名");
            return id;
        }
    }

    private String login(String name) throws Exception {
        // Always creates a personal member (type "1") and logs in with the same mobile that user
        // stored.
        String id = user(name, "1");
        Harness.login(app, id, name, "139" + id);
        return id;
    }

    /** Friends on the server and, when local, in my friend table as the list screen writes it. */
    private void befriend(String me, String b, String name, boolean local) {
        // Two rows are written, one for each direction, so each side finds the other in its own
        // friend list.
        insert("friends", "MSysID", me, "FriendID", b, "AliasName", "", "CreateDate", "2016-01-02 10:00:00");
        insert("friends", "MSysID", b, "FriendID", me, "AliasName", "", "CreateDate", "2016-01-02 10:00:00");
        // With local false only the server knows the friendship, as on a phone where the friend
        // list was never opened.
        if (!local) return;
        MyFriendORM f = new MyFriendORM();
        f.setMSysID(Integer.valueOf(me));
        f.setFriendID(Integer.valueOf(b));
        f.setShortName(name);
        f.setSignature("");
        f.setCreateDate(0L);
        MyFriendDBUtil.getInstance(app).updateFriend(f);
    }

    /** A pending request on the server and, when local, as the poll stores it. */
    private void request(String applicant, String target, String name, boolean local) {
        synchronized (server.getStore()) {
            // State "0" marks the request as pending, and the remark is the request text shown in
            // review.
            insert("friendrequests", "SysID", String.valueOf(server.getStore().nextId()), "MSysID", applicant,
                    "FriendID", target, "Remark", "我是" + name, "State", "0");
        }
        if (!local) return;
        AddFriendORM req = new AddFriendORM();
        // The local row is stored from the target's side: MSysID is the target and FriendID the
        // applicant, the reverse of the server row.
        req.setMSysID(Integer.valueOf(target));
        req.setFriendID(Integer.valueOf(applicant));
        req.setFriendName(name);
        req.setRemark("我是" + name);
        AddFriendDBUtil.getInstance(app).update(req);
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static Intent next(Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        // Polls until an activity has been started; the one-element array lets the lambda hand out
        // the intent it consumed.
        Harness.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks an entry of the bottom menu. */
    private void menu(int id) {
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    private Notification notification() {
        // Looks up the notification posted under id -2, and returns null until one exists.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-2);
    }

    /** A file in the OSS stand-in's store. */
    private static void oss(String key) throws Exception {
        File f = new File(System.getProperty("oss.standin.dir"), key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
    }

    private static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with headers wraps its adapter in HeaderViewListAdapter, so the wrapped adapter
        // is taken to count and bind only the data rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The rows a list shows, one line each. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // The adapter is checked on every pass, so a list with no adapter yet yields "".
        for (int i = 0; adapter(list) != null && i < adapter(list).getCount(); i++) sb.append(Harness.screenText(row(list, i))).append('\n');
        return sb.toString();
    }

    /** Row i bound into a recycled row, as a scrolled list binds it. */
    private static View row(ListView list, int i) {
        // The first getView builds a fresh row, and the second binds the same position into it as
        // the convertView, as happens when a list scrolls.
        return adapter(list).getView(i, adapter(list).getView(i, null, list), list);
    }

    @Test
    public void friendListBehindTheLoginGateFiltersLocallyAndShowsTheRequestBadge() throws Exception {
        // An empty SysID means nobody is logged in, so opening the friend list must redirect to
        // the login screen.
        Harness.mainAppPrefs(app).edit().putString("Map_Share_AppConfig_SysID", "").commit();
        start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("Zaldevel_ShowLogin", gate.getAction());
        // The login intent carries the action of the screen to reopen after a successful login.
        assertEquals("Forum_MyFriend", gate.getStringExtra("OpenActivity"));

        String me = login("王工");
        String li = user("李经理", "2"), zhang = user("张师傅", "1");
        // The name is null because nothing is written locally when local is false.
        befriend(me, li, null, false);
        befriend(me, zhang, null, false);
        // Only this request is stored locally, and it is what the badge counts.
        request(li, me, "李经理", true);
        MyFriendActivity act = start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        final ListView list = ((PullToRefreshListView) act.findViewById(R.id.lvMyFriendList)).getRefreshableView();
        // The friends are known only on the server, so the test waits until the list has loaded
        // them.
        Harness.waitFor(() -> rows(list).contains("张师傅"));
        String shown = rows(list);
        // The list also holds a row named "e讯管家" that was not seeded here.
        assertTrue(shown, shown.contains("李经理") && shown.contains("e讯管家") && shown.contains("张师傅的签名"));
        ((EditText) act.findViewById(R.id.edtSearch)).setText("张");
        // Typing a filter keeps only matching rows; the row shows the name, the CreateDate
        // 2016-01-02 as "01-02" and the signature.
        assertEquals("张师傅 | 01-02 | 张师傅的签名 |\n", rows(list));

        assertEquals("1", text(act, R.id.tvAddNum));
        act.findViewById(R.id.layoutAddFriend).performClick();
        assertEquals(AuditVerifyActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.layoutUser).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ShowFriendActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(zhang, open.getStringExtra("FriendID"));
    }

    @Test
    public void chatListShowsEachFriendsLatestMessageUnreadFirstAndAnOpenedChatIsRead() throws Exception {
        String me = login("马工");
        String zhu = user("朱工", "1"), hu = user("胡总", "2");
        befriend(me, zhu, "朱工", true);
        befriend(me, hu, "胡总", true);
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        ForumHelper.OpenMyChat(app); // as the main app's message button does
        Intent open = shadowOf(app).getNextStartedActivity();
        // The intent is resolved through the package manager, so this also checks that it reaches
        // MyChatActivity.
        assertEquals(MyChatActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ActivityController<MyChatActivity> chats = Robolectric.buildActivity(MyChatActivity.class, open).setup();
        ListView list = (ListView) chats.get().findViewById(R.id.lvMyChats);
        // Before any message arrives, the chat list has no rows.
        assertEquals("", rows(list)); // no chats yet

        EMBroker.sendText(zhu, me, "图纸发你了"); // received while no chat is open
        // The 5 ms pause gives the two messages different timestamps, so their order in the list
        // is fixed.
        Thread.sleep(5);
        EMBroker.sendText(hu, me, "明天开会");
        // Pausing and resuming makes the list reload, which picks up messages that arrived while
        // it was showing.
        chats.pause().resume();
        // The newest message comes first; replaceAll masks each "dd:dd" or "dd-dd" time so the
        // check does not depend on the clock.
        assertEquals("胡总 | t | 明天开会 |\n朱工 | t | 图纸发你了 |\n", rows(list).replaceAll("\\d\\d[:-]\\d\\d", "t"));

        row(list, 0).findViewById(R.id.layoutUser).performClick();
        Intent chat = shadowOf(chats.get()).getNextStartedActivity();
        assertEquals(hu + " 胡总", chat.getStringExtra("FriendID") + " " + chat.getStringExtra("FriendName"));
        chats.pause();
        ActivityController<ChatFriendActivity> talk = Robolectric.buildActivity(ChatFriendActivity.class, chat).setup();
        talk.get().edtContext.setText("收到");
        talk.get().btnSend.performClick();
        talk.pause().stop().destroy();
        chats.resume();
        // Once the reply is sent the newer conversation is read, and the older unread one moves
        // ahead of it: unread rows come first.
        assertEquals("朱工 | t | 图纸发你了 |\n胡总 | t | 收到 |\n", rows(list).replaceAll("\\d\\d[:-]\\d\\d", "t"));
        // An unread row uses the section background colour, and a read row uses white.
        assertEquals(app.getColor(R.color.forum_section_bg),
                ((ColorDrawable) row(list, 0).findViewById(R.id.layoutUser).getBackground()).getColor());
        assertEquals(app.getColor(R.color.white),
                ((ColorDrawable) row(list, 1).findViewById(R.id.layoutUser).getBackground()).getColor());
    }

    @Test
    public void chatListNamesFriendsThePhoneDidNotKnowAndAnAliasKeepsOneRow() throws Exception {
        String me = login("邓工");
        String wei = user("魏工", "1"), gu = user("顾总", "2");
        befriend(me, wei, null, false); // fresh install: neither the friend list nor a chat was opened
        befriend(me, gu, null, false);
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        EMBroker.sendText(wei, me, "在吗");
        Thread.sleep(5);
        EMBroker.sendText(gu, me, "报价单");
        ActivityController<MyChatActivity> chats = Robolectric.buildActivity(MyChatActivity.class, new Intent("Forum_MyChat")).setup();
        String both = "顾总 | t | 报价单 |\n魏工 | t | 在吗 |\n";
        // The names have to be fetched from the server, so each poll pauses and resumes the list
        // to reload it until both rows carry names.
        Harness.waitFor(() -> both.equals(rows(chats.pause().resume().get().lvMyChats).replaceAll("\\d\\d[:-]\\d\\d", "t")));

        MyFriendActivity friends = start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        ListView friendList = ((PullToRefreshListView) friends.findViewById(R.id.lvMyFriendList)).getRefreshableView();
        Harness.waitFor(() -> rows(friendList).contains("魏工"));
        ShowFriendActivity show = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", wei).putExtra("FriendName", "魏工"));
        show.findViewById(R.id.tvMenu).performClick();
        // This menu entry opens the alias screen.
        menu(R.id.layoutSzbz);
        SetAliasNameActivity alias = start(SetAliasNameActivity.class, next(show));
        ((EditText) alias.findViewById(R.id.edtName)).setText("老魏");
        alias.findViewById(R.id.btnEnter).performClick();
        Harness.waitFor(alias::isFinishing);
        Thread.sleep(5);
        EMBroker.sendText(wei, me, "收到吗");
        chats.pause().resume();
        // The aliased friend's new message shows under the alias and replaces its old row, so the
        // list still has two rows.
        assertEquals("老魏 | t | 收到吗 |\n顾总 | t | 报价单 |\n", rows(chats.get().lvMyChats).replaceAll("\\d\\d[:-]\\d\\d", "t"));
    }

    @Test
    public void findFriendsByTextAndInviteByQQWeChatOrSms() throws Exception {
        String me = login("周工");
        // The user id is appended to the name so that the search matches exactly one member.
        String zhao = user("赵老板" + me, "2");
        AddFriendActivity act = start(AddFriendActivity.class, new Intent());
        final ListView list = (ListView) act.findViewById(R.id.lvSearchFriends);
        ((EditText) act.findViewById(R.id.edtSearch)).setText("赵老板" + me);
        act.findViewById(R.id.tvSearch).performClick();
        Harness.waitFor(() -> rows(list).contains("赵老板" + me));
        row(list, 0).findViewById(R.id.layoutUser).performClick();
        assertEquals(zhao, shadowOf(act).getNextStartedActivity().getStringExtra("FriendID"));

        ShareSDK.clearShareRecords();
        act.findViewById(R.id.btnAddFriendQQ).performClick();
        act.findViewById(R.id.btnAddFriendWeixin).performClick();
        List<Map<String, String>> shares = ShareSDK.getShareRecords();
        assertEquals("QQ", shares.get(0).get("platform"));
        assertEquals("Wechat", shares.get(1).get("platform"));
        // The invite text carries my nickname and my member number, which is "1" followed by my
        // id.
        assertTrue(shares.get(1).get("text").contains("昵称:周工,e讯号:1" + me));

        act.findViewById(R.id.btnAddFriendContact).performClick();
        Intent pick = shadowOf(act).getNextStartedActivity();
        // chooseValue lists "name,phone" entries separated by ';', and the phones are joined with
        // ';' into one smsto address.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseValue", "孙工,13900000001;吴工,13900000002"));
        Intent sms = shadowOf(act).getNextStartedActivity();
        assertEquals("smsto:13900000001;13900000002", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("e讯号:1" + me));
    }

    @Test
    public void anEmptySearchHidesTheSearchAndNoHitShowsNoRows() throws Exception {
        login("郑工");
        AddFriendActivity act = start(AddFriendActivity.class, new Intent());
        EditText text = (EditText) act.findViewById(R.id.edtSearch);
        final ListView list = (ListView) act.findViewById(R.id.lvSearchFriends);
        text.setText("无此人");
        act.findViewById(R.id.tvSearch).performClick();
        // A search with no hits still sets an adapter, only an empty one.
        Harness.waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        // Clearing the text hides both the search button and the result list.
        text.setText("");
        assertEquals(View.GONE, act.findViewById(R.id.tvSearch).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void reviewIncomingRequestsApproveOrRefuse() throws Exception {
        String me = login("冯工");
        String chen = user("陈总", "2"), chu = user("褚工", "1");
        request(chen, me, "陈总", true);
        request(chu, me, "褚工", true);
        AuditVerifyActivity act = start(AuditVerifyActivity.class, new Intent());
        final ListView list = (ListView) act.findViewById(R.id.lvSearchNotes);
        assertTrue(rows(list), rows(list).contains("陈总 | 我是陈总") && rows(list).contains("褚工 | 我是褚工"));
        for (int i = 0; i < 2; i++) {
            row(list, 0).findViewById(R.id.btnAudit).performClick(); // pending rows come first
            // "是" (approve) is the dialog's negative button, "否" (refuse) its positive one
            ShadowAlertDialog.getLatestAlertDialog().getButton(i == 0 ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_POSITIVE).performClick();
            final int done = i + 1;
            // split with limit -1 keeps trailing pieces, so the length is one more than the number
            // of "已验证" markers; the loop waits until done rows carry the marker.
            Harness.waitFor(() -> rows(list).split("已验证", -1).length > done);
        }
        // Approving created a friend row for the first applicant, refusing created none for the
        // second, and the refused request's State becomes "2".
        assertEquals(chen, find("friends", "MSysID", me).get("FriendID"));
        assertEquals(null, find("friends", "FriendID", chu));
        assertEquals("2", find("friendrequests", "MSysID", chu).get("State"));
    }

    @Test
    public void theHalfHourlyPollStoresRequestsNotifiesAndUpdatesTheBadge() throws Exception {
        String me = login("蒋工");
        request(user("沈经理", "2"), me, "沈经理", false);
        MyFriendActivity list = start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        // The request exists only on the server, so the badge stays hidden until the poll stores
        // it.
        assertEquals(View.GONE, list.findViewById(R.id.layoutAddFriend).getVisibility());
        // the alarm that runService (sent at the app's start) set
        ShadowAlarmManager.ScheduledAlarm poll = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The poll alarm is picked out by the action of the intent it broadcasts.
            if ("android.intent.action.getAddFriend".equals(shadowOf(a.operation).getSavedIntent().getAction())) poll = a;
        }
        // The repeat interval is 30 * 60 * 1000 = 1,800,000 ms, which is half an hour.
        assertEquals(30 * 60 * 1000L, poll.interval);
        // The alarm is fired by hand instead of advancing the clock by half an hour.
        poll.operation.send();
        Harness.waitFor(() -> "1".equals(text(list, R.id.tvAddNum)) && notification() != null);
        assertEquals("沈经理", AddFriendDBUtil.getInstance(app).getAuditList(me).get(0).getFriendName());
        assertEquals("新消息 审核添加好友信息", shadowOf(notification()).getContentTitle() + " " + shadowOf(notification()).getContentText());
        assertEquals(MyFriendActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMembersProfileShowsHeadsInfoDynamicAndProductThenChatDeleteAndReport() throws Exception {
        String me = login("韩工");
        String yang = user("杨工", "1"), qin = user("秦总", "2");
        befriend(me, yang, "杨工", true);
        // The heads row names one picture file for the member.
        insert("heads", "SysID", yang, "Names", "h" + yang + ".jpg_");
        insert("personalinfo", "MSysID", yang, "Sex", "男", "Birthday", "1980-05-01", "Occupation", "工程师");
        insert("etpinfo", "MSysID", qin, "Intelligence", "一级资质", "EtpRegCapital", "500", "Address", "杭州");
        insert("dynamics", "DynamicID", "d" + yang, "MSysID", yang, "MTitle", "新设备到了", "Photos", "p.jpg_", "CreateDate", "2016-03-01");
        insert("products", "MSysID", yang, "ProductID", "x" + yang, "ProductName", "挖掘机", "ProductPrice", "800",
                "ProductUnit", "天", "ProductType", "1", "Photos", "q.jpg_", "PublishDate", "2016-03-02");
        oss("friend/heads/h" + yang + ".jpg_");
        // A dynamic's thumbnail key ends in "s" after the photo name.
        oss("dynamic/" + yang + "/p.jpg_s");

        final ShowFriendActivity act = start(ShowFriendActivity.class, new Intent("Forum_ShowFriend").putExtra("FriendID", yang));
        Harness.waitFor(() -> text(act, R.id.tvSex).length() > 0 && text(act, R.id.tvProDate).length() > 0
                && new File(GlobalApp.SDcardCommDir, "dynamic/" + yang + "/p.jpg_s").exists()
                && new File(GlobalApp.SDcardCommDir, "friend/heads/h" + yang + ".jpg_").exists());
        // A friend's profile lists only its one photo; on one's own profile a later test sees an
        // extra add tile.
        assertEquals(1, act.headList.size());
        assertTrue(act.findViewById(R.id.gvHeadIcon).isShown());
        // MemberType "1" is shown as "个人" and ProductType "1" as "出租".
        assertEquals("个人 杨工 男 工程师 新设备到了 挖掘机 出租", text(act, R.id.tvMemberType) + " " + text(act, R.id.tvShortName) + " "
                + text(act, R.id.tvSex) + " " + text(act, R.id.tvOccupation) + " " + text(act, R.id.tvTitle) + " "
                + text(act, R.id.tvName) + " " + text(act, R.id.tvType));
        act.findViewById(R.id.layoutDynamic).performClick();
        Intent dyn = shadowOf(act).getNextStartedActivity();
        assertEquals("Zaldevel_MyDynamic " + yang, dyn.getAction() + " " + dyn.getStringExtra("MSysID"));
        act.findViewById(R.id.layoutProduct).performClick();
        Intent pro = shadowOf(act).getNextStartedActivity();
        assertEquals("Zaldevel_ProductMore 杨工", pro.getAction() + " " + pro.getStringExtra("MName"));
        act.findViewById(R.id.BtnChatMsg).performClick();
        assertEquals(ChatFriendActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        act.findViewById(R.id.tvMenu).performClick();
        menu(R.id.layoutSqhy); // delete the friend
        Harness.waitFor(() -> act.findViewById(R.id.BtnAddFriend).getVisibility() == View.VISIBLE);
        // Deleting the friend removes the server row and shows the add-friend button again.
        assertEquals(null, find("friends", "MSysID", me));
        act.findViewById(R.id.BtnReport).performClick();
        menu(R.id.layoutXjsf);
        Harness.waitFor(() -> find("reports", "RelateID", yang) != null);
        // The report is stored with RelateType "3" and ReportType "2".
        assertEquals("3 2", find("reports", "RelateID", yang).get("RelateType") + " " + find("reports", "RelateID", yang).get("ReportType"));

        final ShowFriendActivity etp = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", qin));
        Harness.waitFor(() -> text(etp, R.id.tvIntelligence).length() > 0);
        // An enterprise profile shows the registered capital 500 as "500万" and hides the personal
        // section.
        assertEquals("企业 500万 杭州", text(etp, R.id.tvMemberType) + " " + text(etp, R.id.tvEtpRegCapital) + " " + text(etp, R.id.tvAddress));
        assertEquals(View.GONE, etp.findViewById(R.id.layoutUser).getVisibility());
    }

    /** Pictures not yet on the phone show once downloaded, each in its own place; an unreadable cached head takes none. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProfilesDownloadedPicturesShowInTheirPlaces() throws Exception {
        login("严工");
        String lu = user("陆工", "1");
        // Names joins several picture names with '#'; the first names a file that is already
        // cached but holds three bytes that are no picture.
        insert("heads", "SysID", lu, "Names", "bad" + lu + ".jpg_#h" + lu + ".jpg_");
        insert("dynamics", "DynamicID", "d" + lu, "MSysID", lu, "MTitle", "开工", "Photos", "p.jpg_", "CreateDate", "2016-03-01");
        insert("products", "MSysID", lu, "ProductID", "x" + lu, "ProductName", "吊车", "ProductPrice", "900",
                "ProductUnit", "天", "ProductType", "2", "Photos", "q.jpg_", "PublishDate", "2016-03-02");
        File bad = new File(GlobalApp.SDcardCommDir, "friend/heads/bad" + lu + ".jpg_");
        bad.getParentFile().mkdirs();
        Files.write(bad.toPath(), new byte[] {1, 2, 3});
        // These keys get real PNGs, so each downloaded picture can be decoded.
        for (String key : new String[] {"friend/heads/h" + lu + ".jpg_", "dynamic/" + lu + "/p.jpg_s", "product/" + lu + "/q.jpg_s"}) {
            File f = new File(System.getProperty("oss.standin.dir"), key);
            f.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        final ShowFriendActivity act = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", lu));
        // Only one head is listed and its bitmap is 80 wide, so the unreadable cached head added
        // nothing and the downloaded one was decoded.
        Harness.waitFor(() -> shown(act, R.id.ivDyPic) && shown(act, R.id.ivProPic) && act.headList.size() == 1
                && ((Bitmap) act.headList.get(0).get("ItemImage")).getWidth() == 80);
    }

    private static boolean shown(Activity a, int id) {
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        // Counts an ImageView as showing a picture only when its drawable is a BitmapDrawable that
        // holds a bitmap.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    @Test
    public void addAsFriendSendsTheRequestAndPushesItToTheMember() throws Exception {
        String me = login("许工");
        String he = user("何工", "1");
        ShowFriendActivity show = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", he).putExtra("FriendName", "何工"));
        show.findViewById(R.id.BtnAddFriend).performClick();
        // The add button starts the verification screen, which is built from that intent.
        final SendVerifyActivity act = start(SendVerifyActivity.class, shadowOf(show).getNextStartedActivity());
        // The screen prefills the remark with "我是" followed by my name.
        assertEquals("何工 我是许工", text(act, R.id.tvShortName) + " " + text(act, R.id.edtSendVerify));
        act.findViewById(R.id.btnSend).performClick();
        Harness.waitFor(act::isFinishing);
        // Sending stores the request on the server with that remark.
        assertEquals("我是许工", find("friendrequests", "MSysID", me).get("Remark"));
        // the member signs in: the pushed command makes his forum fetch the request at once
        Harness.login(app, he, "何工", "139" + he);
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        Harness.waitFor(() -> notification() != null);
        assertEquals("我是许工", AddFriendDBUtil.getInstance(app).getAuditList(he).get(0).getRemark());
    }

    @Test
    public void setAFriendsAliasShowsItAsTheTitleAndAnEmptyOneKeepsTheTitle() throws Exception {
        String me = login("吕工");
        String shi = user("施工", "1");
        befriend(me, shi, "施工", true);
        ShowFriendActivity show = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", shi).putExtra("FriendName", "施工"));
        // The first pass sets an alias and the second clears it with an empty one.
        for (String alias : new String[] {"老施", ""}) {
            show.findViewById(R.id.tvMenu).performClick();
            menu(R.id.layoutSzbz);
            Intent open = next(show);
            final SetAliasNameActivity act = start(SetAliasNameActivity.class, open);
            ((EditText) act.findViewById(R.id.edtName)).setText(alias);
            act.findViewById(R.id.btnEnter).performClick();
            Harness.waitFor(act::isFinishing);
            // The alias screen's result is delivered to the profile by hand, as the system would
            // do.
            shadowOf(show).receiveResult(open, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
            assertEquals(alias, find("friends", "MSysID", me).get("AliasName"));
            // The title stays "老施" even after the empty alias.
            assertEquals("老施", text(show, R.id.tvBack));
            // The local friend row takes the alias as its short name, and that includes the empty
            // one.
            assertEquals(alias, MyFriendDBUtil.getInstance(app).getList(me).get(0).getShortName());
        }
    }

    private String heads(String id) {
        // Reads the '#'-joined picture names stored for that member.
        return find("heads", "SysID", id).get("Names");
    }

    @Test
    public void ownProfileAddsAHeadSetsTheDefaultDeletesOneEditsAndShares() throws Exception {
        final String me = login("曹工");
        insert("heads", "SysID", me, "Names", "old" + me + ".jpg_");
        oss("friend/heads/old" + me + ".jpg_");
        final ShowFriendActivity act = start(ShowFriendActivity.class, new Intent("Forum_ShowFriend").putExtra("FriendID", me));
        // Two entries: the one existing photo plus the add tile.
        Harness.waitFor(() -> act.headList.size() == 2 && text(act, R.id.tvMemberType).length() > 0);
        GridView grid = (GridView) act.findViewById(R.id.gvHeadIcon);

        SharedPreferences prefs = Harness.mainAppPrefs(app);
        String friendUrl = prefs.getString("Map_Share_AppConfig_GetFriendUrl", "");
        // The upload URL is pointed at port 1 on the loopback address, where nothing listens, so
        // the upload fails.
        prefs.edit().putString("Map_Share_AppConfig_GetFriendUrl", "http://127.0.0.1:1/down").commit();
        addHead(act, grid); // the server is down: the photo is not added, and it leaves the grid again
        Harness.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, act.headList.size());
        // Entry 1 is again the add tile, which holds an Integer resource and not a Bitmap.
        assertTrue(act.headList.get(1).get("ItemImage") instanceof Integer);
        prefs.edit().putString("Map_Share_AppConfig_GetFriendUrl", friendUrl).commit();
        // With the saved URL restored, the next upload succeeds.
        final String name = addHead(act, grid).getName();
        final File store = new File(System.getProperty("oss.standin.dir"), "friend/heads");
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the upload queue runs a row every 3 s
            // The new name is appended after the old one with '#', and the file must reach the
            // directory given by oss.standin.dir.
            return ("old" + me + ".jpg_#" + name).equals(heads(me)) && new File(store, name).exists();
        });

        grid.performItemClick(grid, 1, 0); // the new photo
        menu(R.id.layoutSzmr); // set as default
        // Three entries: two photos plus the add tile, with the new default photo listed first.
        Harness.waitFor(() -> act.headList.size() == 3 && String.valueOf(act.headList.get(0).get("ImageUrl")).endsWith(name));
        // The cached avatar key is "friend/heads/" followed by my id and "_head.jpg_".
        assertEquals("friend/heads/" + me + "_head.jpg_", BootAppCacheDBUtil.getInstance(app).get().get("OssFileUrl"));
        grid.performItemClick(grid, 0, 0); // the new photo, the default
        menu(R.id.layoutSqtx); // delete: the old photo, next in line, becomes the avatar
        final File avatar = new File(store, me + "_head.jpg_");
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The avatar file must hold {1, 2, 3}, the old photo's content as written by oss,
            // which shows that the old photo became the avatar.
            return ("old" + me + ".jpg_").equals(heads(me)) && !new File(store, name).exists()
                    && avatar.exists() && Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(avatar.toPath()));
        });

        act.findViewById(R.id.tvMenu).performClick();
        menu(R.id.layoutBjxx); // edit the info
        assertEquals("Zaldevel_EditPrlinfo", next(act).getAction());
        act.findViewById(R.id.tvMenu).performClick();
        menu(R.id.layoutFxhy); // share, then 微信好友
        ShareSDK.clearShareRecords();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Item 2 of the share dialog is WeChat friends.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Wechat", ShareSDK.getShareRecords().get(0).get("platform"));
        assertTrue(ShareSDK.getShareRecords().get(0).get("text").contains("昵称:曹工"));
    }

    /** Taps the add tile, picks a picture from the album and crops it; returns the cropped file. */
    private File addHead(ShowFriendActivity act, GridView grid) throws Exception {
        grid.performItemClick(grid, 1, 0); // the add tile, then 从相册中选择
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = next(act);
        File picked = new File(GlobalApp.SDcardCommDir, "pick.jpg");
        // The picked file only has to exist; its content is never decoded here.
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("urlList", new SerializableList(Arrays.asList(picked.getPath()))));
        Intent crop = next(act);
        // The crop screen writes to the path given in EXTRA_OUTPUT, so the test writes {4, 5, 6}
        // there before returning RESULT_OK.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(cropped.toPath(), new byte[] {4, 5, 6});
        shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent());
        return cropped;
    }

    /** The scanner as AddFriendActivity's menu (扫一扫) opens it for a result. */
    private CaptureActivity scan(AddFriendActivity add) throws Exception {
        add.findViewById(R.id.tvMenu).performClick();
        menu(R.id.layoutSsEWM);
        Intent open = next(add);
        // Only create() runs, so the scanner's camera preview is not started.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open).create().get();
        // A calling activity is set so that the scanner can finish with a result for
        // AddFriendActivity.
        shadowOf(capture).setCallingActivity(new ComponentName(add, AddFriendActivity.class));
        return capture;
    }

    /** Hands the scanner's result back to AddFriendActivity (request 999103). */
    private static void back(AddFriendActivity add, CaptureActivity capture) {
        assertTrue(capture.isFinishing());
        // The intent only identifies the request, while the result code and data come from the
        // finished scanner.
        shadowOf(add).receiveResult(new Intent(add, CaptureActivity.class), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void myQrCodeScannedFromAPictureOpensMyProfile() throws Exception {
        String me = login("田工");
        AddFriendActivity mine = start(AddFriendActivity.class, new Intent());
        mine.findViewById(R.id.tvMenu).performClick();
        menu(R.id.layoutMyEWM);
        final MyUserEWMActivity ewm = start(MyUserEWMActivity.class, next(mine));
        // Waits until the code image has been drawn, which also means its file has been written.
        Harness.waitFor(() -> ((ImageView) ewm.findViewById(R.id.ivEwm)).getDrawable() != null);
        ShareSDK.clearShareRecords();
        ewm.findViewById(R.id.tvShareFriend).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("QQ", ShareSDK.getShareRecords().get(0).get("platform"));

        login("林工");
        AddFriendActivity add = start(AddFriendActivity.class, new Intent());
        CaptureActivity capture = scan(add);
        capture.findViewById(R.id.ivImage).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        // The code image that MyUserEWMActivity saved for the first user is picked as the scanned
        // picture.
        File code = new File(GlobalApp.SDcardCommDir, "friend/heads/ewm_logo_" + me + ".jpg_");
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(code)));
        back(add, capture);
        // The second user's scan opens the first user's profile.
        assertEquals(me, shadowOf(add).getNextStartedActivity().getStringExtra("FriendID"));
    }

    @Test
    public void forumEwmFromTheMainAppDecodesCameraFramesIntoTheProfile() throws Exception {
        String member = login("彭工");
        File code = new File(GlobalApp.SDcardCommDir, "code.png");
        // The code encodes a link ending in "?af" followed by the member id.
        assertTrue(QRCodeUtil.createQRImage("http://share.example/app?af" + member, 240, 240, null, code.getPath()));
        Bitmap bm = BitmapFactory.decodeFile(code.getPath());
        // An NV21 frame holds width * height luma bytes plus half as many chroma bytes: 240 * 240
        // = 57,600 luma plus 28,800 chroma gives 86,400.
        byte[] nv21 = new byte[240 * 240 * 3 / 2];
        // The low byte of each ARGB pixel, its blue channel, fills the luma plane: black gives 0
        // and white 0xFF, while the chroma bytes stay zero.
        for (int i = 0; i < 240 * 240; i++) nv21[i] = (byte) bm.getPixel(i % 240, i / 240);

        CaptureActivity capture = start(CaptureActivity.class, new Intent("Forum_EWM"));
        // The camera sits in a private field of CaptureActivity and is read by reflection.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Parameters params = camera.getParameters();
        // The preview size is set to 240 by 240 to match the frame buffer built above.
        params.setPreviewSize(240, 240);
        camera.setParameters(params);
        capture.surfaceCreated(null); // the preview surface is ready
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the built frame as if the camera had captured it.
        shadowOf(camera).invokePreviewCallback(nv21);
        Intent open = next(capture);
        // A decoded member link opens the profile by the action Forum_ShowFriend with that
        // member's id.
        assertEquals("Forum_ShowFriend " + member, open.getAction() + " " + open.getStringExtra("FriendID"));
    }

    /** Types the link in EwmurlActivity (the scanner's ivEwm) and hands it back through the scanner. */
    private AddFriendActivity typed(String link) throws Exception {
        login("蔡工");
        AddFriendActivity add = start(AddFriendActivity.class, new Intent());
        CaptureActivity capture = scan(add);
        capture.findViewById(R.id.ivEwm).performClick();
        Intent open = shadowOf(capture).getNextStartedActivity();
        EwmurlActivity url = start(EwmurlActivity.class, open);
        ((EditText) url.findViewById(R.id.edtEwmurl)).setText(link);
        url.findViewById(R.id.btnOK).performClick();
        // Idling runs the work the OK button posted before its result is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(capture).receiveResult(open, shadowOf(url).getResultCode(), shadowOf(url).getResultIntent());
        back(add, capture);
        return add;
    }

    @Test
    public void aTypedMemberLinkOpensTheProfile() throws Exception {
        // The member id is taken from the text after "af" in the link.
        assertEquals("42", shadowOf(typed("http://share.example/app?af42")).getNextStartedActivity().getStringExtra("FriendID"));
    }

    @Test
    public void aCodeThatIsNotAMembersIsRefused() throws Exception {
        // A link without member data starts nothing and shows a toast instead.
        assertEquals(null, shadowOf(typed("http://example.com/shop?id=7")).getNextStartedActivity());
        assertEquals("扫描的二维码没有好友信息！", ShadowToast.getTextOfLatestToast());
    }
}
