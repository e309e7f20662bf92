/*
 * Helpers the tests share. They fill the catalogue and subject tables over JDBC, serve a fixed
 * body over local HTTP with an optional hold, and start downloads the way the app does. They also
 * store the device record, render notification views and run the main looper while waiting. The
 * tables are shared by all tests, so subjects empties both before each test's rows go in.
 */
package mb.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.draredor.serivce.DownloadFileService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: rows on the school server's MariaDB, a file server on a free port, the device record. */
class School {
    static final String URL = "jdbc:mysql://files.example:3306/vdata?user=test&password=PASSWORD";

    /**
     * Folder under the storage path where downloaded files land; tests check it for leftovers.
     */
    static final String DIR = "教学软件/系统设置/下载中心";

    /** Empties both tables, then inserts each subject name. */
    static void subjects(String... names) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            // offer only inserts, so a test calls subjects before its offers to start from an
            // empty catalogue.
            conn.createStatement().execute("delete from serverid");
            conn.createStatement().execute("delete from subject");
            for (String name : names) {
                PreparedStatement stmt = conn.prepareStatement("insert into subject (name) values (?)");
                stmt.setString(1, name);
                stmt.execute();
            }
        }
    }

    static void offer(String name, String src, String packageName, int versionCode, String subject)
            throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            PreparedStatement stmt = conn.prepareStatement(
                    "insert into serverid (name, src, packagename, versionCode, subject) values (?, ?, ?, ?, ?)");
            stmt.setString(1, name);
            stmt.setString(2, src);
            stmt.setString(3, packageName);
            stmt.setInt(4, versionCode);
            stmt.setString(5, subject);
            stmt.execute();
        }
    }

    /**
     * Serves body at every path but those ending in missing.rar (404); with a gate, only the first
     * 10 KiB go out until it opens. Returns the port.
     */
    static int serve(byte[] body, CountDownLatch gate) throws Exception {
        // Port 0 makes the OS pick a free port, which is read back at the end.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a held transfer does not block the
        // server's other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().endsWith("missing.rar")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                // With a gate, 10240 bytes go out first; for a 300000-byte body, the other 289760
                // wait for the gate.
                int first = gate == null ? body.length : 10240;
                out.write(body, 0, first);
                out.flush();
                if (gate != null) {
                    // The wait ends after 20 seconds even if the gate never opens, so held
                    // transfers always finish.
                    gate.await(20, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (Exception stopped) {
                // the client went away
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    static byte[] resource(String name) throws Exception {
        // Resources are looked up from the root of the test classpath.
        return School.class.getResourceAsStream("/" + name).readAllBytes();
    }

    /** Starts DownloadFileService for a file, as p012 does. */
    static void download(String urlFile) {
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, DownloadFileService.class).putExtra("urlFile", urlFile));
    }

    /** Writes this device's record into NotePadProvider, as the suite's settings app does. */
    static void deviceRecord(String note) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getUUID below runs with READ_PHONE_STATE granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ContentValues values = new ContentValues();
        values.put(NotePad.Notes.TITLE,
                SimpleCrypto.encrypt("mb", Robolectric.buildActivity(p012.class).get().getUUID(app)));
        values.put(NotePad.Notes.NOTE, note);
        app.getContentResolver().insert(NotePad.Notes.CONTENT_URI, values);
    }

    /** What a notification shows, as its RemoteViews put it on screen. */
    static View shown(Notification notification) {
        // apply inflates the RemoteViews into a real view tree, with a throwaway FrameLayout as
        // parent.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round runs work posted to the main thread, then sleeps so background threads can
        // progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle before the check, so work posted during the last round is counted; if the
        // condition still fails, the assertion fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
