/*
 * Replaces Robolectric's Instrumentation shadow so that bindService and startService reach one
 * lazily built DownloadFileService. The service and its binder stay in fields for the life of this
 * shadow and are shared by every bind and every start.
 */
package mb.download;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.draredor.serivce.DownloadFileService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Test host: does Android's part for DownloadFileService, which Robolectric only records. The first
 * bind creates the real service and hands the connection what its onBind returns for the app's
 * intent; later binds get that binder; startService gives the same instance onStartCommand on the
 * main looper.
 */
@Implements(Instrumentation.class)
public class AndroidServiceHost extends ShadowInstrumentation {
    private DownloadFileService service;
    private IBinder binder;
    private int startId;

    private DownloadFileService running() {
        if (service == null) {
            // Built and created once, by whichever of a bind or a start comes first.
            service = Robolectric.buildService(DownloadFileService.class).create().get();
        }
        return service;
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        if (binder == null) {
            binder = running().onBind(intent);
        }
        return new ServiceConnectionDataWrapper(intent.getComponent(), binder);
    }

    @Override
    protected ComponentName startService(final Intent intent) {
        // Start ids count up from 1, giving each onStartCommand a distinct id as Android does.
        final int id = ++startId;
        // Posting lets super.startService record the intent first and runs onStartCommand on the
        // main thread, where tests trigger it by idling the looper.
        new Handler(Looper.getMainLooper()).post(() -> running().onStartCommand(intent, 0, id));
        return super.startService(intent);
    }
}
