/*
 * Runs the app's real launch path inside Robolectric, taking both the permissions and the activity
 * class from the installed package instead of naming them, then reading the list view's items
 * after one search.
 */
package mb.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Starts the app as its user does (mvn -q test -Dtest=StartApp): the manifest's permissions granted,
 * its launcher activity launched, the search button tapped once; prints the names the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // requestedPermissions holds what the manifest asks for, so granting exactly that keeps
        // this test in step with the manifest.
        String[] permissions = pm.getPackageInfo("mb.download", PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Intent launcher = pm.getLaunchIntentForPackage("mb.download");
        // The launcher activity is loaded by class name from the launch intent, and setup() takes
        // it through its lifecycle until it is resumed and visible.
        Activity app = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();

        View search = app.findViewById(R.id.imageButton1);
        P012Test.tap(search);
        // The list is read only once School.waitFor sees p012.find equal to 0.
        School.waitFor(() -> p012.find == 0);

        ListView list = app.findViewById(R.id.listView1);
        System.out.println(list.getCount() + " offered:");
        for (int i = 0; i < list.getCount(); i++) {
            // Each item must be a Map; an item without a "name" key prints null.
            System.out.println(((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
        }
    }
}
