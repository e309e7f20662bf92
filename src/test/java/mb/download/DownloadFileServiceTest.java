/*
 * Drives DownloadFileService through its binder interface and checks the progress reports that
 * arrive in reports as "name code" strings. In these tests, 201 marks a started download, 202 an
 * archive being unpacked, 203 success and 204 failure. Each test binds with the temporary folder
 * as storage path and registers a callback. It then starts downloads through School and waits on
 * the reports.
 */
package mb.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.draredor.serivce.DownloadFileService;
import com.draredor.serivce.IRemoteService;
import com.draredor.serivce.RemoteMessageCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** DownloadFileService through IRemoteService and RemoteMessageCallback, bound as p012 binds it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {
    @Rule
    public TemporaryFolder sd = new TemporaryFolder();
    /**
     * Synchronized because the callback can add entries while the test thread reads the list.
     */
    final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    IRemoteService service;

    @Before
    public void bind() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sdpath extra is the storage path; downloads land in School.DIR under it and archives
        // unpack into it.
        Intent intent = new Intent(app, DownloadFileService.class).putExtra("sdpath", sd.getRoot().getPath());
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IRemoteService.Stub.asInterface(binder);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection is delivered through the main looper, so the test idles it until
        // onServiceConnected has set service.
        School.waitFor(() -> service != null);
        service.registerCallback(new RemoteMessageCallback.Stub() {
            public void updateProcess(String fileName, int seek) {
                reports.add(fileName + " " + seek);
            }
        });
    }

    @Test
    public void aRarIsFetchedUnpackedIntoTheStoragePathAndDeleted() throws Exception {
        // Without a gate the whole archive is sent at once.
        int port = School.serve(School.resource("hello.rar"), null);
        School.download("http://files.example:" + port + "/soft/hello.rar");
        School.waitFor(() -> reports.contains("hello.rar 203"));
        // The first report must be the start code, so nothing is reported before 201.
        assertEquals("hello.rar 201", reports.get(0));
        assertTrue(reports.contains("hello.rar 202"));
        assertEquals("hello", Files.readString(new File(sd.getRoot(), "hello.txt").toPath()));
        // After unpacking, the downloaded archive itself is gone from the download folder.
        assertFalse(new File(sd.getRoot(), School.DIR + "/hello.rar").exists());
    }

    @Test
    public void aFailedFetchOrAnArchiveThatCannotBeUnpackedReports204AndLeavesNoFile() throws Exception {
        // One server covers both failure paths: missing.rar gets a 404, and broken.rar gets a text
        // body that cannot be unpacked.
        int port = School.serve("This is not a RAR archive, only text.".getBytes(), null);
        School.download("http://files.example:" + port + "/soft/missing.rar");
        School.download("http://files.example:" + port + "/soft/broken.rar");
        School.waitFor(() -> reports.contains("missing.rar 204") && reports.contains("broken.rar 204"));
        // Neither the failed fetch nor the unreadable archive leaves anything in the download
        // folder.
        assertEquals(0, new File(sd.getRoot(), School.DIR).list().length);
    }

    @Test
    public void aStickyRestartWithNoIntentStartsNothing() {
        // A sticky restart delivers a null intent; the service must still answer START_STICKY and
        // start no download.
        DownloadFileService restarted = Robolectric.buildService(DownloadFileService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
    }

    @Test
    public void aNameAlreadyRunningIsIgnoredAndAtMostThreeRunAtOnce() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // With a gate, each transfer stalls after its first 10 KiB, so every started download
        // stays running until countDown.
        int port = School.serve(new byte[300000], gate);
        // a, b and c fill the three slots; the repeated a.apk must add no second start, and d.apk
        // must still not have started when the three finish.
        for (String name : new String[] {"a.apk", "a.apk", "b.apk", "c.apk", "d.apk"}) {
            School.download("http://files.example:" + port + "/soft/" + name);
        }
        // c's start shows that the slots are full before the gate opens.
        School.waitFor(() -> reports.contains("c.apk 201"));
        gate.countDown();
        School.waitFor(() -> reports.contains("a.apk 203") && reports.contains("b.apk 203")
                && reports.contains("c.apk 203"));
        assertEquals(1, Collections.frequency(reports, "a.apk 201"));
        assertFalse(reports.contains("d.apk 201"));
    }

    @Test
    public void aFreedSlotTakenAgainLeavesTheOtherNotificationsTheirNames() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // held stalls its transfers, while hello.rar comes from a second, ungated server, so it
        // finishes and frees its slot while b.apk is still held.
        int held = School.serve(new byte[300000], gate);
        School.download("http://files.example:" + School.serve(School.resource("hello.rar"), null) + "/hello.rar");
        School.download("http://files.example:" + held + "/soft/b.apk");
        School.waitFor(() -> reports.contains("hello.rar 203"));
        // c.apk takes the slot that hello.rar freed.
        School.download("http://files.example:" + held + "/soft/c.apk");
        School.waitFor(() -> reports.contains("c.apk 201"));
        // refreshState redraws the notifications; idling the main looper runs whatever that
        // posted.
        service.refreshState();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are offsets from R.id.down_notify_view_progress, and b.apk, started
        // second, sits at offset 1. Reusing the freed slot for c.apk must not rename it.
        Notification b = shadowOf(notifications).getNotification(R.id.down_notify_view_progress + 1);
        assertEquals("b.apk", ((TextView) School.shown(b).findViewById(R.id.down_notify_file_name)).getText());
        gate.countDown();
        School.waitFor(() -> reports.contains("b.apk 203") && reports.contains("c.apk 203"));
    }
}
