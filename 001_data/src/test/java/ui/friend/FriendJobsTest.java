package ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.contact.ContactActivity;
import com.zaldevel.imageloader.ImageLoaderActivity;
import com.zaldevel.forum.R;
import com.zaldevel.server.ReplacementServer;

import app.calverio.GlobalApp;

import com.zaldevel.server.Store;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    private Application app;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Harness.server(app);
    }

    /** A member in the replacement (MemberType 1 = personal); returns its SysID. */
    private String user(String name, String type) {
        synchronized (server.getStore()) {
            String id = String.valueOf(server.getStore().nextId());
            server.getStore().insert("users", "SysID", id, "Mobile", "139" + id, "UserName", name, "ShortName", name,
                    "MemberNo", "1" + id, "MemberType", type, "City", "", "Signature", name + "的签名", "IMPassword", "pw" + id);
            return id;
        }
    }

    private String login(String name) throws Exception {
        String id = user(name, "1");
        Harness.login(app, id, name, "139" + id);
        return id;
    }

    private void befriend(String a, String b) {
        synchronized (server.getStore()) {
            server.getStore().insert("friends", "MSysID", a, "FriendID", b, "AliasName", "", "CreateDate", "2016-01-02 10:00:00");
            server.getStore().insert("friends", "MSysID", b, "FriendID", a, "AliasName", "", "CreateDate", "2016-01-02 10:00:00");
        }
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The rows a list's adapter shows, one line each. */
    private static String rows(ListView list) {
        ListAdapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.getCount(); i++) sb.append(Harness.screenText(a.getView(i, null, list))).append('\n');
        return sb.toString();
    }

    private static View row(ListView list, int i) {
        ListAdapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        return a.getView(i, null, list);
    }

    @Test
    public void friendListBehindTheLoginGateFiltersLocallyAndShowsTheRequestBadge() throws Exception {
        Harness.mainAppPrefs(app).edit().putString("Map_Share_AppConfig_SysID", "").commit();
        start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("Zaldevel_ShowLogin", gate.getAction());
        assertEquals("Forum_MyFriend", gate.getStringExtra("OpenActivity"));

        String me = login("王工");
        String li = user("李经理", "2"), zhang = user("张师傅", "1");
        befriend(me, li);
        befriend(me, zhang);
        AddFriendORM req = new AddFriendORM();
        req.setMSysID(Integer.valueOf(me));
        req.setFriendID(Integer.valueOf(li));
        req.setFriendName("李经理");
        req.setRemark("我是李经理");
        AddFriendDBUtil.getInstance(app).update(req);

        MyFriendActivity act = start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        final ListView list = ((PullToRefreshListView) act.findViewById(R.id.lvMyFriendList)).getRefreshableView();
        Harness.waitFor(() -> rows(list).contains("张师傅"));
        String shown = rows(list);
        assertTrue(shown, shown.contains("李经理") && shown.contains("e讯管家") && shown.contains("张师傅的签名"));

        ((EditText) act.findViewById(R.id.edtSearch)).setText("张");
        shown = rows(list);
        assertTrue(shown, shown.startsWith("张师傅 | 01-02 | 张师傅的签名") && shown.split("\n").length == 1);

        assertEquals(View.VISIBLE, act.findViewById(R.id.layoutAddFriend).getVisibility());
        assertEquals("1", ((TextView) act.findViewById(R.id.tvAddNum)).getText().toString());
        act.findViewById(R.id.layoutAddFriend).performClick();
        assertEquals(AuditVerifyActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        row(list, 0).findViewById(R.id.layoutUser).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(ShowFriendActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(zhang, open.getStringExtra("FriendID"));
    }

    @Test
    public void findFriendsByTextAndInviteByQQWeChatOrSms() throws Exception {
        String me = login("周工");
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
        assertTrue(shares.get(1).get("text").contains("昵称:周工,e讯号:1" + me));

        act.findViewById(R.id.btnAddFriendContact).performClick();
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("chooseValue", "孙工,13900000001;吴工,13900000002"));
        Intent sms = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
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
        Harness.waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        text.setText("");
        assertEquals(View.GONE, act.findViewById(R.id.tvSearch).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** A pending request from applicant to target, on the server and as the poll stores it locally. */
    private void request(String applicant, String target, String name) {
        synchronized (server.getStore()) {
            server.getStore().insert("friendrequests", "SysID", String.valueOf(server.getStore().nextId()), "MSysID", applicant,
                    "FriendID", target, "Remark", "我是" + name, "State", "0", "CreateDate", "2016-01-02 10:00:00");
        }
        AddFriendORM req = new AddFriendORM();
        req.setMSysID(Integer.valueOf(target));
        req.setFriendID(Integer.valueOf(applicant));
        req.setFriendName(name);
        req.setRemark("我是" + name);
        AddFriendDBUtil.getInstance(app).update(req);
    }

    @Test
    public void reviewIncomingRequestsApproveOrRefuse() throws Exception {
        String me = login("冯工");
        String chen = user("陈总", "2"), chu = user("褚工", "1");
        request(chen, me, "陈总");
        request(chu, me, "褚工");
        AuditVerifyActivity act = start(AuditVerifyActivity.class, new Intent());
        assertEquals(0, AddFriendDBUtil.getInstance(app).getAddFriendNum(me));
        final ListView list = (ListView) act.findViewById(R.id.lvSearchNotes);
        assertTrue(rows(list), rows(list).contains("陈总 | 我是陈总") && rows(list).contains("褚工 | 我是褚工"));

        for (int i = 0; i < 2; i++) {
            row(list, 0).findViewById(R.id.btnAudit).performClick(); // pending rows come first
            // "是" (approve) is the dialog's negative button, "否" (refuse) its positive one
            ShadowAlertDialog.getLatestAlertDialog().getButton(i == 0 ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_POSITIVE).performClick();
            final int done = i + 1;
            Harness.waitFor(() -> rows(list).split("已验证", -1).length > done);
        }
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnAudit).getVisibility());
        synchronized (server.getStore()) {
            assertEquals(1, server.getStore().findAll("friends", "MSysID", me).size());
            assertEquals(chen, server.getStore().findAll("friends", "MSysID", me).get(0).get("FriendID"));
            assertEquals("2", server.getStore().find("friendrequests", "MSysID", chu).get("State"));
        }
    }

    @Test
    public void theHalfHourlyPollStoresRequestsNotifiesAndUpdatesTheBadge() throws Exception {
        String me = login("蒋工");
        String shen = user("沈经理", "2");
        synchronized (server.getStore()) {
            server.getStore().insert("friendrequests", "SysID", String.valueOf(server.getStore().nextId()), "MSysID", shen,
                    "FriendID", me, "Remark", "我是沈经理", "State", "0", "CreateDate", "2016-01-02 10:00:00");
        }
        MyFriendActivity list = start(MyFriendActivity.class, new Intent("Forum_MyFriend"));
        assertEquals(View.GONE, list.findViewById(R.id.layoutAddFriend).getVisibility());

        // GlobalApp's start sent runService, which set the alarm
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm poll = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ("android.intent.action.getAddFriend".equals(shadowOf(a.operation).getSavedIntent().getAction())) poll = a;
        }
        assertEquals(30 * 60 * 1000L, poll.interval);
        poll.operation.send();
        final TextView num = (TextView) list.findViewById(R.id.tvAddNum);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Harness.waitFor(() -> "1".equals(num.getText().toString()) && shadowOf(nm).getNotification(-2) != null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutAddFriend).getVisibility());
        assertEquals("沈经理", AddFriendDBUtil.getInstance(app).getAuditList(me).get(0).getFriendName());

        Notification note = shadowOf(nm).getNotification(-2);
        assertEquals("新消息", shadowOf(note).getContentTitle().toString());
        assertEquals("审核添加好友信息", shadowOf(note).getContentText().toString());
        assertEquals(MyFriendActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A file in the OSS stand-in's store under that key. */
    private static void oss(String key) throws Exception {
        File f = new File(System.getProperty("oss.standin.dir"), key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
    }

    /** The next activity that a started, once its looper has run. */
    private static Intent next(Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aMembersProfileShowsHeadsInfoDynamicAndProductThenChatDeleteAndReport() throws Exception {
        String me = login("韩工");
        String yang = user("杨工", "1"), qin = user("秦总", "2");
        befriend(me, yang);
        MyFriendORM f = new MyFriendORM();
        f.setMSysID(Integer.valueOf(me));
        f.setFriendID(Integer.valueOf(yang));
        f.setShortName("杨工");
        f.setSignature("");
        f.setCreateDate(0L);
        MyFriendDBUtil.getInstance(app).updateFriend(f);
        synchronized (server.getStore()) {
            Store st = server.getStore();
            st.insert("heads", "SysID", yang, "Names", "h" + yang + ".jpg_");
            st.insert("personalinfo", "MSysID", yang, "Sex", "男", "Birthday", "1980-05-01", "Occupation", "工程师");
            st.insert("etpinfo", "MSysID", qin, "Intelligence", "一级资质", "EtpRegCapital", "500", "Address", "杭州");
            st.insert("dynamics", "DynamicID", "d" + yang, "MSysID", yang, "MTitle", "新设备到了", "Photos", "p.jpg_",
                    "CreateDate", "2016-03-01 09:00:00");
            st.insert("products", "MSysID", yang, "ProductID", "x" + yang, "ProductName", "挖掘机", "ProductPrice", "800",
                    "ProductUnit", "天", "ProductType", "1", "Photos", "q.jpg_", "PublishDate", "2016-03-02");
        }
        oss("friend/heads/h" + yang + ".jpg_");
        oss("dynamic/" + yang + "/p.jpg_s");

        final ShowFriendActivity act = start(ShowFriendActivity.class, new Intent("Forum_ShowFriend").putExtra("FriendID", yang));
        final File thumb = new File(GlobalApp.SDcardCommDir, "dynamic/" + yang + "/p.jpg_s");
        Harness.waitFor(() -> text(act, R.id.tvSex).length() > 0 && text(act, R.id.tvProDate).length() > 0
                && text(act, R.id.tvTitle).length() > 0 && thumb.exists()
                && new File(GlobalApp.SDcardCommDir, "friend/heads/h" + yang + ".jpg_").exists());
        assertEquals(1, act.headList.size());
        assertEquals("个人 | 杨工 | 男 | 工程师 | 挖掘机 | 出租", text(act, R.id.tvMemberType) + " | " + text(act, R.id.tvShortName)
                + " | " + text(act, R.id.tvSex) + " | " + text(act, R.id.tvOccupation) + " | " + text(act, R.id.tvName)
                + " | " + text(act, R.id.tvType));
        act.findViewById(R.id.layoutDynamic).performClick();
        Intent dyn = shadowOf(act).getNextStartedActivity();
        assertEquals("Zaldevel_MyDynamic", dyn.getAction());
        assertEquals(yang, dyn.getStringExtra("MSysID"));
        act.findViewById(R.id.layoutProduct).performClick();
        Intent pro = shadowOf(act).getNextStartedActivity();
        assertEquals("Zaldevel_ProductMore", pro.getAction());
        assertEquals("杨工", pro.getStringExtra("MName"));
        act.findViewById(R.id.BtnChatMsg).performClick();
        assertEquals(ChatFriendActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        act.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutSqhy).performClick();
        Harness.waitFor(() -> act.findViewById(R.id.BtnAddFriend).getVisibility() == View.VISIBLE);
        synchronized (server.getStore()) {
            assertTrue(server.getStore().findAll("friends", "MSysID", me).isEmpty());
        }
        act.findViewById(R.id.BtnReport).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutXjsf).performClick();
        Harness.waitFor(() -> {
            synchronized (server.getStore()) {
                Map<String, String> r = server.getStore().find("reports", "RelateID", yang);
                return r != null && "3".equals(r.get("RelateType")) && "2".equals(r.get("ReportType"));
            }
        });

        final ShowFriendActivity etp = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", qin));
        Harness.waitFor(() -> text(etp, R.id.tvIntelligence).length() > 0);
        assertEquals("企业 | 500万 | 杭州", text(etp, R.id.tvMemberType) + " | " + text(etp, R.id.tvEtpRegCapital)
                + " | " + text(etp, R.id.tvAddress));
        assertEquals(View.GONE, etp.findViewById(R.id.layoutUser).getVisibility());
    }

    @Test
    public void addAsFriendSendsTheRequestAndPushesItToTheMember() throws Exception {
        String me = login("许工");
        String he = user("何工", "1");
        ShowFriendActivity show = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", he).putExtra("FriendName", "何工"));
        show.findViewById(R.id.BtnAddFriend).performClick();
        final SendVerifyActivity act = start(SendVerifyActivity.class, shadowOf(show).getNextStartedActivity());
        assertEquals("何工 | 我是许工", text(act, R.id.tvShortName) + " | " + text(act, R.id.edtSendVerify));
        act.findViewById(R.id.btnSend).performClick();
        Harness.waitFor(act::isFinishing);
        synchronized (server.getStore()) {
            assertEquals("我是许工", server.getStore().find("friendrequests", "MSysID", me).get("Remark"));
        }
        // the member signs in: the pushed command makes his forum fetch the request at once
        Harness.login(app, he, "何工", "139" + he);
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Harness.waitFor(() -> shadowOf(nm).getNotification(-2) != null);
        assertEquals(1, AddFriendDBUtil.getInstance(app).getAddFriendNum(he));
        assertEquals("我是许工", AddFriendDBUtil.getInstance(app).getAuditList(he).get(0).getRemark());
    }

    /** Sets the alias of a friend from his profile's menu; returns the profile once the result came back. */
    private ShowFriendActivity setAlias(String alias) throws Exception {
        String me = login("吕工");
        String shi = user("施工" + me, "1");
        befriend(me, shi);
        MyFriendORM f = new MyFriendORM();
        f.setMSysID(Integer.valueOf(me));
        f.setFriendID(Integer.valueOf(shi));
        f.setShortName("施工" + me);
        f.setSignature("");
        f.setCreateDate(0L);
        MyFriendDBUtil.getInstance(app).updateFriend(f);
        ShowFriendActivity show = start(ShowFriendActivity.class, new Intent().putExtra("FriendID", shi).putExtra("FriendName", "施工" + me));
        show.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutSzbz).performClick();
        Intent open = next(show);
        final SetAliasNameActivity act = start(SetAliasNameActivity.class, open);
        assertEquals("施工" + me, text(act, R.id.edtName));
        ((EditText) act.findViewById(R.id.edtName)).setText(alias);
        act.findViewById(R.id.btnEnter).performClick();
        Harness.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        shadowOf(show).receiveResult(open, Activity.RESULT_OK, shadowOf(act).getResultIntent());
        synchronized (server.getStore()) {
            assertEquals(alias, server.getStore().find("friends", "MSysID", me).get("AliasName"));
        }
        return show;
    }

    @Test
    public void setAFriendsAliasShowsItAsTheTitle() throws Exception {
        ShowFriendActivity show = setAlias("老施");
        assertEquals("老施", text(show, R.id.tvBack));
        assertEquals("老施", MyFriendDBUtil.getInstance(app).getList(GlobalApp.getGlobalApp().GetAppConfig().getSysID()).get(0).getShortName());
    }

    @Test
    public void anEmptyAliasKeepsTheTitle() throws Exception {
        ShowFriendActivity show = setAlias("");
        assertTrue(text(show, R.id.tvBack).startsWith("施工"));
    }

    /** Waits, moving the clock on 3 s a round (the upload queue runs its rows 3 s apart). */
    private static void waitQueued(Callable<Boolean> condition) throws Exception {
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return condition.call();
        });
    }

    private String heads(String id) {
        synchronized (server.getStore()) {
            return server.getStore().find("heads", "SysID", id).get("Names");
        }
    }

    @Test
    public void ownProfileAddsAHeadSetsTheDefaultDeletesOneEditsAndShares() throws Exception {
        final String me = login("曹工");
        synchronized (server.getStore()) {
            server.getStore().insert("heads", "SysID", me, "Names", "old" + me + ".jpg_");
        }
        oss("friend/heads/old" + me + ".jpg_");
        final ShowFriendActivity act = start(ShowFriendActivity.class, new Intent("Forum_ShowFriend").putExtra("FriendID", me));
        Harness.waitFor(() -> act.headList.size() == 2 && text(act, R.id.tvMemberType).length() > 0);
        GridView grid = (GridView) act.findViewById(R.id.gvHeadIcon);
        assertEquals(View.GONE, act.findViewById(R.id.layoutButton).getVisibility());

        grid.performItemClick(grid, 1, 0); // the add tile
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = next(act);
        assertEquals(ImageLoaderActivity.class.getName(), pick.getComponent().getClassName());
        File picked = new File(GlobalApp.SDcardCommDir, "pick.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(picked.getPath()))));
        Intent crop = next(act);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(cropped.toPath(), new byte[] {4, 5, 6});
        shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent());
        final String name = cropped.getName();
        final File store = new File(System.getProperty("oss.standin.dir"), "friend/heads");
        waitQueued(() -> ("old" + me + ".jpg_#" + name).equals(heads(me)) && new File(store, name).exists());

        grid.performItemClick(grid, 1, 0); // the new photo: set as default
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutSzmr).performClick();
        Harness.waitFor(() -> act.headList.size() == 3 && String.valueOf(act.headList.get(0).get("ImageUrl")).endsWith(name));
        assertEquals("friend/heads/" + me + "_head.jpg_", BootAppCacheDBUtil.getInstance(app).get().get("OssFileUrl"));

        grid.performItemClick(grid, 1, 0); // the old photo: delete
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutSqtx).performClick();
        Harness.waitFor(() -> name.equals(heads(me)) && !new File(store, "old" + me + ".jpg_").exists());

        act.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutBjxx).performClick();
        assertEquals("Zaldevel_EditPrlinfo", next(act).getAction());
        act.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutFxhy).performClick();
        ShareSDK.clearShareRecords();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Map<String, String> share = ShareSDK.getShareRecords().get(0);
        assertEquals("Wechat", share.get("platform"));
        assertTrue(share.get("text").contains("昵称:曹工"));
    }
}
