package com.zaldevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Round trips through the replacement server, with URLs built the way the apps build them. */
public class ReplacementServerTest {
    private ReplacementServer server;
    private String base;

    @Before
    public void setUp() {
        server = ReplacementServer.start(0);
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POSTs the action like the clients: raw '<', '>' in the URL, no body; returns the body. */
    private String call(String ctrlAction, String... kv) throws Exception {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            xml.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
        }
        return get(base + "/index.php/Admin/" + ctrlAction + "/<?xmlData=<postXml>" + xml + "</postXml>", "POST", 200);
    }

    private static String get(String url, String method, int status) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(5000);
        assertEquals(status, conn.getResponseCode());
        if (status != 200) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    private String register(String mobile, String password) throws Exception {
        assertEquals("true", call("AppItf/GetVerifyCode", "Mobile", mobile));
        Map<String, String> v = server.getStore().find("verify", "Mobile", mobile);
        return call("AppItf/RegUser", "Mobile", mobile, "Password", URLEncoder.encode(password, "utf-8"),
                "VerifyCode", v.get("Code"), "DeviceId", "dev 1", "SDK", "19", "Model", "Nexus 5", "Release", "4.4");
    }

    @Test
    public void registerThenLogin() throws Exception {
        String sysId = register("13800000001", "p&ss wörd");
        assertTrue(sysId, sysId.matches("\\d+"));
        assertEquals("ExistMobile", call("AppItf/GetVerifyCode", "Mobile", "13800000001"));
        assertEquals("true", call("AppItf/RegInfo", "SysID", sysId, "QcName", URLEncoder.encode("张 三", "utf-8"),
                "JcName", URLEncoder.encode("小张", "utf-8"), "MemberType", "1"));
        String login = call("AppItf/AppLogin", "LoginID", "13800000001",
                "Password", URLEncoder.encode("p&ss wörd", "utf-8"), "DeviceId", "dev 1");
        String[] f = login.split("#", 11);
        assertEquals(login, 11, f.length);
        assertEquals(sysId, f[0]);
        assertEquals("张 三", f[1]);
        assertEquals("1", f[4]);
        assertEquals("小张", f[6]);
        assertEquals("0", f[8]);
    }

    @Test
    public void wrongPasswordAndBadCode() throws Exception {
        register("13800000002", "secret");
        assertEquals("noLogin", call("AppItf/AppLogin", "LoginID", "13800000002", "Password", "wrong", "DeviceId", "d"));
        call("AppItf/GetVerifyCode", "Mobile", "13800000003");
        assertEquals("noVerify", call("AppItf/RegUser", "Mobile", "13800000003", "Password", "x", "VerifyCode", "bad"));
    }

    @Test
    public void servesUploadsThroughProxyStyleTarget() throws Exception {
        File dir = new File(System.getProperty("oss.standin.dir", System.getProperty("java.io.tmpdir") + "/oss-standin"));
        File f = new File(dir, "forum/test/hello.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "hello file".getBytes(StandardCharsets.UTF_8));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        try {
            assertEquals("hello file", get("http://oss-bucket.example/uploads/forum/test/hello.txt", "GET", 200));
            get("http://oss-bucket.example/uploads/forum/test/missing.txt", "GET", 404);
            assertTrue(get("http://app.example/index.php/Admin/AppWeb/appstatement/pid/1.html", "GET", 200)
                    .contains("<html>"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            f.delete();
        }
    }
}
