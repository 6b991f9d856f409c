// Server replacement: stands in for the product's HTTP server (index.php/Admin/<Controller>/<Action>/ calls,
// the AppWeb and Share web pages, and the OSS bucket's /uploads/ file URLs), on a plain ServerSocket.
package com.zaldevel.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement of the product's server. Reads each request leniently (the clients send raw '<', '>' and
 * spaces in the request line), treats GET and POST alike, reads only the URL and answers 200 with a plain
 * UTF-8 body and Connection: close.
 */
public class ReplacementServer {
    static final String[] CONTROLLERS = {"AppItf", "AppItfForum", "AppItfDownload", "AppItfFriend",
            "AppItfMember", "AppItfProduct", "AppItfShare", "AppItfAgent"};
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);

    private final ServerSocket server;
    private final Store store = new Store();
    private final Map<String, Controller> controllers = new HashMap<String, Controller>();

    private ReplacementServer(int port) throws IOException {
        for (String name : CONTROLLERS) {
            // Looked up by name: some controllers are written separately and may be absent.
            try {
                controllers.put(name, (Controller) Class.forName("com.zaldevel.server." + name)
                        .getConstructor(Store.class).newInstance(store));
            } catch (ReflectiveOperationException e) {
                System.err.println("ReplacementServer: no controller " + name + " (" + e + ")");
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "replacement-server");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port). */
    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on http://127.0.0.1:" + s.getPort() + "/");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }).start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            int length = 0;
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Store.num(h.substring(15), 0);
                }
            }
            for (int i = 0; i < length && in.read() >= 0; i++) {
                // a body is never used: skip it
            }
            String[] res = line == null ? null : respond(line);
            if (res == null) {
                res = new String[] {"400 Bad Request", "text/plain", "bad request"};
            }
            byte[] body = res.length > 3 ? Files.readAllBytes(new File(res[3]).toPath())
                    : res[2].getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + res[0] + "\r\nContent-Type: " + res[1]
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // client went away
        }
    }

    /** One line of the request as UTF-8 without its line end; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        return c < 0 && b.size() == 0 ? null : b.toString("UTF-8");
    }

    /** {status, content type, body} or {status, content type, "", file path} for one request line. */
    private String[] respond(String line) {
        int a = line.indexOf(' ');
        int b = line.lastIndexOf(' ');
        if (a < 0 || b <= a) {
            return null;
        }
        String target = line.substring(a + 1, b);
        int scheme = target.indexOf("://");
        if (scheme > 0 && scheme < 8) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        try {
            if (path.startsWith("/uploads/")) {
                return file(decode(path.substring(9), false));
            }
            String[] seg = path.split("/");
            int i = 0;
            while (i < seg.length && !seg[i].equals("index.php")) {
                i++;
            }
            if (i + 3 < seg.length) {
                String module = seg[i + 1];
                String ctrl = seg[i + 2];
                if (module.equals("Home") || ctrl.equals("AppWeb")) {
                    String pid = "";
                    for (int k = i + 3; k + 1 < seg.length; k++) {
                        if (seg[k].equals("pid")) {
                            pid = seg[k + 1].replace(".html", "");
                        }
                    }
                    String html = WebPages.page(store, module.equals("Home") ? ctrl : seg[i + 3], pid);
                    return html == null ? notFound() : new String[] {"200 OK", "text/html; charset=utf-8", html};
                }
                Controller c = controllers.get(ctrl);
                if (c != null) {
                    String body = c.handle(seg[i + 3], params(query));
                    return new String[] {"200 OK", "text/plain; charset=utf-8", body == null ? "false" : body};
                }
            }
            return notFound();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[] {"500 Internal Server Error", "text/plain; charset=utf-8", String.valueOf(e)};
        }
    }

    private static String[] notFound() {
        return new String[] {"404 Not Found", "text/plain; charset=utf-8", "not found"};
    }

    /** The OSS stand-in's file for an object key (and the configured APK files and seeded resource data), or 404. */
    private String[] file(String key) {
        File dir = new File(System.getProperty("oss.standin.dir",
                System.getProperty("java.io.tmpdir") + "/oss-standin"));
        File f = new File(dir, key);
        try {
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return notFound();
            }
        } catch (IOException e) {
            return notFound();
        }
        if (!f.isFile()) {
            // An app version's Url under /uploads/ falls back to the APK file that its seed row names.
            synchronized (store) {
                for (Map<String, String> ver : store.table("appver")) {
                    if (ver.get("Url").endsWith("/uploads/" + key)) {
                        f = new File(ver.get("File"));
                    }
                }
                // A seeded resource may carry its small file as the text in Data.
                for (Map<String, String> r : store.table("resources")) {
                    if (key.equals(r.get("OssDir") + "/" + r.get("FileName")) && r.get("Data") != null) {
                        return new String[] {"200 OK", "application/octet-stream", r.get("Data")};
                    }
                }
            }
        }
        if (!f.isFile()) {
            return notFound();
        }
        String type = key.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new String[] {"200 OK", type, "", f.getPath()};
    }

    /** The request parameters: the xmlData query parameter, URL-decoded once, as flat {@code <K>V</K>} pairs. */
    static Map<String, String> params(String query) {
        Map<String, String> res = new LinkedHashMap<String, String>();
        int i = query.indexOf("xmlData=");
        if (i < 0) {
            return res;
        }
        // Everything after "xmlData=" is the value: raw values may hold '&'.
        String xml = decode(query.substring(i + 8), true);
        int open = xml.indexOf("<postXml>");
        int close = xml.lastIndexOf("</postXml>");
        if (open >= 0) {
            xml = xml.substring(open + 9, close > open ? close : xml.length());
        }
        Matcher m = ELEMENT.matcher(xml);
        while (m.find()) {
            res.put(m.group(1), m.group(2));
        }
        return res;
    }

    /** Lenient percent-decoding as UTF-8 ('+' is a space in a query); a stray '%' stays as it is. */
    static String decode(String s, boolean plus) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            int c = raw[i];
            if (c == '%' && i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0
                    && Character.digit(raw[i + 2], 16) >= 0) {
                b.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                b.write(c == '+' && plus ? ' ' : c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
