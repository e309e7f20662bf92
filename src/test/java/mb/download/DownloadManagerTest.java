/*
 * Exercises the DownloadManager activity and the download notifications against a running service.
 * Before each test, a device record points at the temporary folder and p012 is set up, so the
 * service is bound with that path. A file server is also started that holds each transfer after 10
 * KiB until gate opens. Some tests feed handler messages in directly, so rows can be checked
 * without real downloads.
 */
package mb.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder sd = new TemporaryFolder();
    /**
     * Opening it lets every held transfer finish; a test that never counts it down still ends its
     * transfers once the server stops waiting after 20 seconds.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    int port;

    /** The app as its user starts it: p012 bound to the service with this device's path. */
    @Before
    public void start() throws Exception {
        School.deviceRecord(sd.getRoot().getPath());
        Robolectric.buildActivity(p012.class).setup();
        port = School.serve(new byte[300000], gate);
    }

    static View row(DownloadManager manager) {
        // A null convertView makes the adapter inflate a fresh row, so the view shows the list's
        // data at call time.
        return manager.downloadListView.getAdapter().getView(0, null, manager.downloadListView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aReportedDownloadGetsARowWithItsSubjectIconAndPercent() throws Exception {
        // The name contains the maths subject keyword, so the row should show math_icon.
        School.download("http://files.example:" + port + "/soft/数学.apk");
        DownloadManager manager = Robolectric.buildActivity(DownloadManager.class).setup().get();
        // A seek below 100 is a percent, which here means the transfer is held: 10240 of 300000
        // bytes is about 3 percent.
        School.waitFor(() -> manager.downloadList.size() == 1
                && (Integer) manager.downloadList.get(0).get("seek") < 100);
        View row = row(manager);
        assertEquals("数学.apk", text(row, R.id.fileNameTextView));
        assertTrue(text(row, R.id.progressTextView).endsWith("%"));
        assertEquals(R.drawable.math_icon, shadowOf(
                ((ImageView) row.findViewById(R.id.fileTypeIconImageView)).getDrawable()).getCreatedFromResId());
        gate.countDown();
        // On completion the row's seek changes from a percent to the code 203.
        School.waitFor(() -> Integer.valueOf(203).equals(manager.downloadList.get(0).get("seek")));
        assertEquals("下载完成", text(row(manager), R.id.downloadToastTextView));
    }

    @Test
    public void rowsShowUnpackingAndFailure() {
        DownloadManager manager = Robolectric.buildActivity(DownloadManager.class).setup().get();
        // In these messages, what 1 reports progress, with arg1 the percent or status code and obj
        // the file name; what 2 removes the named row.
        manager.mHandler.handleMessage(manager.mHandler.obtainMessage(1, 202, 0, "a.rar"));
        assertEquals("正在解压....", text(row(manager), R.id.progressTextView));
        manager.mHandler.handleMessage(manager.mHandler.obtainMessage(1, 204, 0, "a.rar"));
        assertEquals("下载失败", text(row(manager), R.id.downloadToastTextView));
    }

    @Test
    public void theListViewIsToldOfEachRowAddedOrStoppedAndOfTheClearOnReturning() {
        ActivityController<DownloadManager> controller = Robolectric.buildActivity(DownloadManager.class).setup();
        DownloadManager manager = controller.get();
        for (String name : new String[] {"a.rar", "b.rar"}) {
            manager.mHandler.handleMessage(manager.mHandler.obtainMessage(1, 5, 0, name));
        }
        assertEquals(2, manager.downloadListView.getCount());
        manager.mHandler.handleMessage(manager.mHandler.obtainMessage(2, 0, 0, "a.rar"));
        assertEquals(1, manager.downloadListView.getCount());
        // Returning through onRestart clears the list, and the adapter must be told, or the
        // ListView would still count the stale rows.
        controller.pause().stop().restart();
        assertEquals(0, manager.downloadListView.getCount());
    }

    @Test
    public void theIconIsChosenByTheFirstKeywordInTheName() {
        DownloadManager manager = Robolectric.buildActivity(DownloadManager.class).setup().get();
        // Each name must map to the icon of the first subject keyword it contains. 语文数学 gets
        // chinese_icon because 语文 comes first. Names without an extension still match, and 音乐 with
        // no listed keyword gets other_icon.
        String[] names = {"初二英语.rar", "语文数学.rar", "物理.apk", "化学", "历史", "地理", "生物", "政治", "音乐.rar"};
        int[] icons = {R.drawable.english_icon, R.drawable.chinese_icon, R.drawable.physics_icon,
                R.drawable.chemistry_icon, R.drawable.history_icon, R.drawable.geography_icon,
                R.drawable.biology_icon, R.drawable.political_icon, R.drawable.other_icon};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], icons[i], shadowOf(manager.getIconDrawable(names[i])).getCreatedFromResId());
        }
    }

    @Test
    public void theStopButtonStopsTheFileDeletesItAndItsRowGoes() throws Exception {
        School.download("http://files.example:" + port + "/soft/a.apk");
        DownloadManager manager = Robolectric.buildActivity(DownloadManager.class).setup().get();
        School.waitFor(() -> manager.downloadList.size() == 1);
        File partial = new File(sd.getRoot(), School.DIR + "/a.apk");
        assertTrue(partial.exists());
        // Stop is clicked while the transfer is held: the row must go at once, and only after the
        // gate opens do the notification and the partial file go too.
        row(manager).findViewById(R.id.stopImageButton).performClick();
        School.waitFor(() -> manager.downloadList.isEmpty());
        gate.countDown();
        School.waitFor(() -> shadowOf(notifications()).size() == 0);
        assertFalse(partial.exists());
        assertTrue(manager.downloadList.isEmpty());
    }

    @Test
    public void theCloseBoxFinishesAndATouchElsewhereDoesNot() {
        DownloadManager manager = Robolectric.buildActivity(DownloadManager.class).setup().get();
        View frame = manager.findViewById(R.id.imageView1);
        // Touch points are scaled from a 640 by 480 layout; on such a screen the centre tap is at
        // (320, 40) and must not finish, while the close box tap is at (600, 40) and must.
        int width = manager.getWindowManager().getDefaultDisplay().getWidth();
        int height = manager.getWindowManager().getDefaultDisplay().getHeight();
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 2, height * 40 / 480, 0));
        assertFalse(manager.isFinishing());
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 600 / 640, height * 40 / 480, 0));
        assertTrue(manager.isFinishing());
    }

    @Test
    public void theDownloadNotificationShowsNameAndPercentAndOpensTheManager() throws Exception {
        School.download("http://files.example:" + port + "/soft/a.apk");
        School.waitFor(() -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        School.waitFor(() -> text(School.shown(notification), R.id.down_notify_view_text1).endsWith("%"));
        assertEquals("a.apk", text(School.shown(notification), R.id.down_notify_file_name));
        // Sending the notification's content intent must start DownloadManager.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadManager.class.getName(), opened.getComponent().getClassName());
        gate.countDown();
        School.waitFor(() -> shadowOf(notifications()).size() == 0);
    }
}
