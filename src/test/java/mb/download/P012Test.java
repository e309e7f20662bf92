/*
 * Tests the p012 activity: searching the server catalogue for packages to offer, narrowing by
 * subject, downloading a chosen item and opening the package installer. It also covers the storage
 * path p012 passes when binding the service and how the activity finishes. Catalogue rows and
 * subjects are written to the database through School before the activity is built. Installed
 * packages are faked through the shadow package manager with a chosen version and signing
 * certificate.
 */
package mb.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class P012Test {
    @Rule
    public TemporaryFolder sd = new TemporaryFolder();

    /**
     * A down and up pair at (1, 1) reaches listeners that act on touch events as well as click
     * listeners.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Returns the "name" of each listed row after a search. p012.find stays nonzero while the
     * query runs and is polled for at most ten seconds. Once the rows are shown, the button
     * background returns to stateListDrawable.
     */
    static List<Object> search(p012 activity) throws Exception {
        tap(activity.imageButton);
        for (int i = 0; i < 1000 && p012.find != 0; i++) {
            Thread.sleep(10);
        }
        // the query is done, and the list view still agrees with its list until the main thread takes the rows
        assertEquals(activity.listView.getCount(), activity.adapter.getCount());
        School.waitFor(() -> activity.imageButton.getBackground() == activity.stateListDrawable);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < activity.listView.getCount(); i++) {
            names.add(((Map<?, ?>) activity.listView.getItemAtPosition(i)).get("name"));
        }
        return names;
    }

    static void install(String packageName, int versionCode, String certificate) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Signature bytes come from a certificate in the test resources, so each fake install
        // looks signed by that certificate.
        info.signatures = new Signature[] {new Signature(School.resource(certificate))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void searchListsPackagesNotInstalledOrWithANewerVersion() throws Exception {
        // With no arguments this only clears the catalogue and subject tables.
        School.subjects();
        School.offer("new", "/s/new.apk", "mb.new", 1, "");
        School.offer("newer", "/s/newer.apk", "mb.newer", 2, "");
        School.offer("same", "/s/same.apk", "mb.same", 1, "");
        install("mb.newer", 1, "debug.der");
        install("mb.same", 1, "debug.der");
        p012 activity = Robolectric.buildActivity(p012.class).setup().get();
        // mb.same is offered at the installed version 1 and is left out, while mb.newer is offered
        // at 2 over an installed 1 and is listed.
        assertEquals(List.of("new", "newer"), search(activity));
    }

    @Test
    public void anUpdateMustBeTheSignedOrUnsignedBuildThatIsInstalled() throws Exception {
        School.subjects();
        // Each pair of file names differs only in its suffix. With the debug certificate
        // installed, only the unsigned build may be listed; with the release certificate, only the
        // signed one.
        School.offer("debug, unsigned build", "/s/a\u672a\u7b7e\u540d.apk", "mb.debug", 2, "");
        School.offer("debug, signed build", "/s/a\u7b7e\u540d\u7248.apk", "mb.debug", 2, "");
        School.offer("release, unsigned build", "/s/b\u672a\u7b7e\u540d.apk", "mb.release", 2, "");
        School.offer("release, signed build", "/s/b\u7b7e\u540d\u7248.apk", "mb.release", 2, "");
        install("mb.debug", 1, "debug.der");
        install("mb.release", 1, "release.der");
        p012 activity = Robolectric.buildActivity(p012.class).setup().get();
        assertEquals(List.of("debug, unsigned build", "release, signed build"), search(activity));
    }

    @Test
    public void touchingTheEmptySpinnerLoadsAllThenEachSubject() throws Exception {
        School.subjects("语文", "数学");
        p012 activity = Robolectric.buildActivity(p012.class).setup().get();
        // The list must hold an extra first entry ahead of the two stored subjects, three in all.
        tap(activity.spinner2);
        School.waitFor(() -> activity.adapter2.getCount() == 3);
        assertEquals(List.of("\u5168\u90e8", "语文", "数学"), activity.subject);
    }

    @Test
    public void choosingASubjectNarrowsTheSearch() throws Exception {
        School.subjects("语文", "数学");
        School.offer("poems", "/s/poems.rar", "mb.poems", 1, "语文");
        // The stored subject here only contains 数学, yet choosing 数学 must still find this row.
        School.offer("sums", "/s/sums.rar", "mb.sums", 1, "初一数学");
        p012 activity = Robolectric.buildActivity(p012.class).setup().get();
        tap(activity.spinner2);
        // find must be back to 0 so the subject query has finished before search starts another.
        School.waitFor(() -> p012.find == 0 && activity.adapter2.getCount() == 3);
        assertEquals(List.of("poems", "sums"), search(activity));
        // Position 2 is 数学, after the extra first entry and 语文.
        activity.spinner2.setSelection(2);
        assertEquals(List.of("sums"), search(activity));
    }

    @Test
    public void tappingAnItemTwiceDownloadsItUnderTheDevicesPathWithABarOnItsRow() throws Exception {
        School.deviceRecord(sd.getRoot().getPath());
        CountDownLatch gate = new CountDownLatch(1);
        int port = School.serve(new byte[300000], gate);
        School.subjects();
        // src holds only the port and path; the urlFile checked below shows the full URL p012
        // builds from it.
        School.offer("game", ":" + port + "/soft/game.apk", "mb.game", 1, "");
        ActivityController<p012> controller = Robolectric.buildActivity(p012.class).setup();
        p012 activity = controller.get();
        search(activity);

        // The download starts only on the second click of the same item.
        activity.listView.performItemClick(null, 0, 0);
        activity.listView.performItemClick(null, 0, 0);
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals("http://files.example:" + port + "/soft/game.apk",
                started.get(started.size() - 1).getStringExtra("urlFile"));
        // downloadFileMap holds the file name while the download reports progress, and the row's
        // bar is visible meanwhile.
        School.waitFor(() -> activity.downloadFileMap.containsKey("game.apk"));
        assertEquals(View.VISIBLE, bar(activity).getVisibility());
        // After a pause and resume, the activity must pick the running download up again.
        controller.pause().resume();
        School.waitFor(() -> activity.downloadFileMap.containsKey("game.apk"));

        gate.countDown();
        School.waitFor(() -> !activity.downloadFileMap.containsKey("game.apk"));
        // On completion the entry leaves the map, the bar hides, all 300000 bytes are on disk, and
        // an install intent for the APK is started.
        assertEquals(View.INVISIBLE, bar(activity).getVisibility());
        File apk = new File(sd.getRoot(), School.DIR + "/game.apk");
        assertEquals(300000, apk.length());
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    static View bar(p012 activity) {
        // Inflates row 0 afresh, so its bar shows the current visibility.
        return activity.adapter.getView(0, null, activity.listView).findViewById(R.id.progressBar1);
    }

    @Test
    public void withoutARecordForThisDeviceTheBindCarriesNoStoragePath() {
        // The title here is not this device's encrypted id, so the record must be ignored.
        ContentValues other = new ContentValues();
        other.put(NotePad.Notes.TITLE, "another device");
        other.put(NotePad.Notes.NOTE, sd.getRoot().getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(NotePad.Notes.CONTENT_URI, other);
        Robolectric.buildActivity(p012.class).setup();
        // The intent p012 bound the service with, which must carry no sdpath extra.
        Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertFalse(bound.hasExtra("sdpath"));
    }

    @Test
    public void theExitButtonAndBackFinish() {
        p012 exit = Robolectric.buildActivity(p012.class).setup().get();
        tap(exit.imageButton_exit);
        assertTrue(exit.isFinishing());
        p012 back = Robolectric.buildActivity(p012.class).setup().get();
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
    }
}
