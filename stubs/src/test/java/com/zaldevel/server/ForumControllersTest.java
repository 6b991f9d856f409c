package com.zaldevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** Drives the forum, friend and download controllers directly on a Store (no HTTP). */
public class ForumControllersTest {
    private Store store;
    private AppItfForum forum;

    private static Map<String, String> m(String... kv) {
        Map<String, String> r = new HashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            r.put(kv[i], kv[i + 1]);
        }
        return r;
    }

    @Before
    public void setUp() {
        store = new Store();
        forum = new AppItfForum(store);
        store.insert("users", "SysID", "9001", "Mobile", "13800000001", "Password", "pw", "UserName", "Ann Lee",
                "ShortName", "Ann", "MemberNo", "12345", "MemberType", "1", "MemberRank", "1", "City", "330100");
        store.insert("users", "SysID", "9002", "Mobile", "13800000002", "Password", "pw", "UserName", "Bob Wu",
                "ShortName", "Bob", "MemberNo", "12346", "MemberType", "2", "MemberRank", "1", "City", "330100");
    }

    @Test
    public void noteIsCreatedOnceThenListedAndReplied() {
        Map<String, String> add = m("NoteID", "uuid-1", "ForumID", "1", "Title", "Hello 50% #1", "FContext", "text",
                "IssueCity", "330100", "ImagePath", "a.jpg,b.jpg", "CreateDate", "2020-01-02 03:04:05",
                "CreateID", "9001", "Creater", "Ann");
        assertEquals("noNotes", forum.handle("getUpdateNoteState", m("NoteID", "uuid-1")));
        assertEquals("true", forum.handle("addNotes", add));
        assertEquals("true", forum.handle("addNotes", add)); // replayed from the offline queue
        String sysId = forum.handle("getUpdateNoteState", m("NoteID", "uuid-1"));
        assertTrue(sysId.matches("\\d+"));

        String list = forum.handle("getFirstNoteList", m("ForumID", "1", "PageSize", "20", "CreateDate", Store.now()));
        assertEquals(1, list.split("#").length);
        String[] f = list.split("%");
        assertEquals(13, f.length);
        assertEquals("uuid-1", f[0]);
        assertEquals("Hello 50 1", f[2]);
        assertEquals("1", f[4]);
        assertEquals("2020-01-02 03:04:05", f[9]);
        assertEquals(sysId, f[11]);

        assertEquals("true", forum.handle("addReplyNotes", m("ReplyID", "r-1", "NoteID", sysId, "FContext", "re",
                "ImagePath", "", "CreateDate", "2020-01-02 04:00:00", "CreateID", "9002", "Creater", "Bob")));
        assertEquals("true", forum.handle("addNotePraise", m("MSysID", sysId, "CreateID", "9002")));
        String[] note = forum.handle("getNotes", m("SysID", sysId, "CreateID", "9002")).split("#");
        assertEquals(20, note.length);
        assertEquals("a.jpg,b.jpg", note[8]);
        assertEquals("1", note[15]);
        assertEquals("1", note[16]);
        assertTrue(!note[18].equals("0"));
        String replies = forum.handle("getReplyNoteList", m("SysID", sysId, "PageSize", "10", "CreateID", "9001",
                "Landlord", "", "CreateDate", ""));
        assertEquals(13, replies.split("%").length);
        assertEquals("noReplyNotes", forum.handle("getReplyNoteList", m("SysID", sysId, "PageSize", "10",
                "Landlord", "", "CreateDate", "2020-01-02 04:00:00")));
    }

    @Test
    public void friendRequestIsAuditedIntoBothFriendLists() {
        AppItfFriend friend = new AppItfFriend(store);
        String req = friend.handle("setAddFriend", m("Remark", "hi", "MSysID", "9001", "FriendID", "9002"));
        assertTrue(req.matches("\\d+"));
        assertEquals(req + "%9001%Ann%9002%hi", friend.handle("getAddFriendList", m("UserID", "9002")));
        assertEquals("noFriend", friend.handle("getFriendList", m("UserID", "9001")));
        assertEquals("true", friend.handle("auditAddFriend", m("MSysID", "9001", "FriendID", "9002", "State", "1")));
        assertEquals("noAddFriend", friend.handle("getAddFriendList", m("UserID", "9002")));
        assertTrue(friend.handle("getFriendList", m("UserID", "9001")).startsWith("9002%Bob%"));
        assertTrue(friend.handle("getFriendList", m("UserID", "9002")).startsWith("9001%Ann%"));
        assertEquals("true", friend.handle("setAliasName", m("MSysID", "9001", "FriendID", "9002", "AliasName", "B")));
        assertTrue(friend.handle("getFriendList", m("UserID", "9001")).startsWith("9002%B%"));
        assertEquals("true", friend.handle("setDelFriend", m("MSysID", "9001", "FriendID", "9002")));
        assertEquals("noFriend", friend.handle("getFriendList", m("UserID", "9002")));
    }

    @Test
    public void downloadsAreCountedPerUserAndDay() {
        AppItfDownload down = new AppItfDownload(store);
        int seeded = store.table("resources").size();
        store.insert("resources", "SysID", "7001", "ClassID", "3", "Title", "Manual", "OssDir", "down/3",
                "FileName", "manual.pdf", "FileSize", "2048", "Creater", "admin", "CreateDate", "2020-01-01 10:00:00",
                "DownloadNum", "0", "Remark", "r");
        assertEquals(String.valueOf(seeded + 1), down.handle("getDownloadNum", m()));
        assertTrue(down.handle("getResourceList", m("ClassID", "3", "PageSize", "10", "CreateDate", Store.now()))
                .startsWith("7001%Manual%manual.pdf%0%"));
        for (int i = 0; i < 3; i++) {
            String[] f = down.handle("getResourceFile", m("SysID", "7001", "CreateID", "9001")).split("#", 12);
            assertEquals(String.valueOf(i), f[11]); // the client allows a download while this is under 3
            assertEquals("true", down.handle("AddDownRecord", m("ResourceID", "7001", "CreateID", "9001")));
        }
        String[] f = down.handle("getResourceFile", m("SysID", "7001", "CreateID", "9001")).split("#", 12);
        assertEquals("3", f[11]);
        assertEquals("3", f[8]);
        assertEquals("0", down.handle("getResourceFile", m("SysID", "7001", "CreateID", "9002")).split("#", 12)[11]);
    }
}
