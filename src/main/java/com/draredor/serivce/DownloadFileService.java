/*
 * Runs up to three downloads at once, each in a slot index that ties together a worker thread, a
 * progress map, a notification and a file name. onStartCommand takes a URL and derives the file
 * name from its last path segment. It skips the request if a slot already holds that name,
 * otherwise claims a free slot and starts a DownLoadFileThread. The thread streams the body into a
 * folder under SDPath and posts progress, extraction and completion messages to mHandler, which
 * updates the slot's notification and forwards a percentage or status code to every registered
 * RemoteMessageCallback. Bound clients can register callbacks, ask for a state resend or ask a
 * named download to stop, and the service stops itself once no slot is busy.
 */
package com.draredor.serivce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.github.junrar.testutil.ExtractArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mb.download.DownloadManager;
import mb.download.R;

public class DownloadFileService extends Service {

    /**
     * Clients registered through mBinder; callbackClient walks this list with beginBroadcast and
     * finishBroadcast.
     */
    final RemoteCallbackList<RemoteMessageCallback> mCallbacks = new RemoteCallbackList<RemoteMessageCallback>();
    private static final String TAG = "DownLoadFileService";

    /**
     * Size of every per-slot array and list; a slot index is used as the worker's startId, as the
     * offset of its notification id and as the index into mapList and notifiList.
     */
    public static final int DOWN_NUM_MAX = 3;// 定义最大下载文件数
    /**
     * IDLE_STATE also serves as findIdlePos's "no slot free" result and as a worker's currentState
     * before its transfer starts.
     */
    private static final int IDLE_STATE = -1;// 下载线程空闲状态
    private static final int BUSY_STATE = 1;// 下载线程繁忙状态

    /**
     * Status codes passed as the seek argument of updateProcess in place of a percentage.
     */
    public final static int DOWNLOAD_FILE_START = 201;// 开始下载文件
    public final static int DOWNLOAD_FILE_EXTRA = 202;// 开始解压文件
    public final static int DOWNLOAD_FILE_COMPLETE = 203;// 文件下载完成
    public final static int DOWNLOAD_FILE_FAIL = 204;// 下载文件失败（网络中断）

    /**
     * Per-slot map with "max" (content length) and "seek" (bytes written), written by the worker
     * and read by mHandler.
     */
    ArrayList<Map<String,Object>> mapList;// 多线程数据
    /**
     * Per-slot notification from showNotification; null until the slot is first used.
     */
    ArrayList<Notification> notifiList;// 多线程消息
    NotificationManager mNM;// 通知
    int[] idlePos;// 线程空闲状态标志数组
    DownLoadFileThread[] threadHandler;// 线程数组
    /**
     * Name being downloaded in each slot, used to reject duplicates; null when the slot is free.
     */
    String[] fileNames;// 文件名称数组
    /**
     * Only assigned in onBind, from the binding intent's "sdpath" extra; downloaded and extracted
     * files go under it.
     */
    String SDPath;// SD卡根目录
    private static final String PATH="/教学软件/系统设置/下载中心";// 保存路径
    private boolean mLock = false;// 停止下载互斥锁
    /**
     * Names that clients asked to stop; only the keys matter. It is written from binder calls
     * while workers read it, hence a concurrent map.
     */
    Map<String,Object> needStopFileName = new ConcurrentHashMap<String, Object>();

    // 更新进度消息（正在下载）
    private static final int MSG_DOWN_FILE = 0;
    // 解压消息（下载完毕，正在解压）
    private static final int MSG_EXTRA_FILE = 1;
    // 退出通知（解压结束）
    private static final int MSG_EXIT_NOTIF = 2;
    // 下载服务失败通知
    private static final int MSG_FAIL_NOTIF = 3;

    /**
     * Every bind overwrites SDPath and returns the same mBinder to each client.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        SDPath = (String) intent.getCharSequenceExtra("sdpath");
        return mBinder;
    }

    /**
     * Fills every slot with an empty map, a null notification placeholder and the free state, so
     * the later index-based get and set calls stay in range.
     */
    @Override
    public void onCreate() {
        mapList = new ArrayList<Map<String,Object>>();
        notifiList = new ArrayList<Notification>();
        idlePos = new int[DOWN_NUM_MAX];
        threadHandler = new DownLoadFileThread[DOWN_NUM_MAX];
        mNM = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        fileNames = new String[DOWN_NUM_MAX];

        for (int i = 0; i < DOWN_NUM_MAX; i++) {
            idlePos[i] = IDLE_STATE;
            Map<String, Object> map = new HashMap<String, Object>();
            mapList.add(map);
            notifiList.add(null);
            fileNames[i] = null;
            threadHandler[i] = null;
        }
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {

        // Unregisters all callbacks; only pending MSG_EXIT_NOTIF messages are dropped here.
        mCallbacks.kill();
        mHandler.removeMessages(MSG_EXIT_NOTIF);
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startid) {

        // A null intent arrives when the system restarts this sticky service, so there is nothing
        // to download.
        if (intent == null)
            return START_STICKY;
        String httpUrl = (String) intent.getCharSequenceExtra("urlFile");
        int mIdleIndex = 0;
        String fileName = getFileName(httpUrl);

        // Duplicates are detected by file name only, so two URLs ending in the same segment count
        // as one download.
        if (!findExistFileName(fileName)) {
            // findIdlePos also marks the slot busy; when all three slots are busy the request is
            // dropped without a callback.
            mIdleIndex = findIdlePos();
            if (mIdleIndex != IDLE_STATE) {
                notifiList.set(mIdleIndex, showNotification(mIdleIndex, fileName));
                fileNames[mIdleIndex] = fileName;
                // Clears an earlier stop request for this name, which must happen before the START
                // callback because callbackClient skips names still in the stop set.
                needStopFileName.remove(fileName);
                callbackClient(fileName,DOWNLOAD_FILE_START);
                // The thread gets this slot's map, the same object mHandler later reads through
                // mapList.
                threadHandler[mIdleIndex] = new DownLoadFileThread(
                        mapList.get(mIdleIndex), httpUrl, mIdleIndex);
                threadHandler[mIdleIndex].start();
            }
        }

        Log.d(TAG, "onStartCommand");
        return START_STICKY;
    }

    /**
     * 查找空闲下载位置
     * @return 空闲下载位置
     */
    private int findIdlePos() {
        // Claims the first free slot by marking it busy before returning, e.g. {BUSY, IDLE, IDLE}
        // returns 1 and leaves {BUSY, BUSY, IDLE}.
        int idleIndex = IDLE_STATE;
        for (int i = 0; i < DOWN_NUM_MAX; i++) {
            if (idlePos[i] == IDLE_STATE) {
                idlePos[i] = BUSY_STATE;
                idleIndex = i;
                break;
            }
        }
        return idleIndex;
    }

    /**
     * 查找下载文件中是否重复
     * @param fileName 文件名
     * @return true 找到 false 未找到
     */
    private boolean findExistFileName(String fileName) {
        int i;
        boolean isFind = false;
        for (i = 0; i < DOWN_NUM_MAX; i++) {
            if (fileNames[i] != null && fileNames[i].equals(fileName)) {
                isFind = true;
                Log.d(TAG, "Find");
                break;
            }
        }
        return isFind;
    }

    /**
     * 判断是否需要停止下载服务释放内存
     * @return true 需要 false 不需要
     */
    private boolean needStopSelf() {
        // True when no slot is BUSY; each worker checks it at the end of run.
        int i;
        boolean needStop = true;
        for (i = 0; i < DOWN_NUM_MAX; i++) {
            if (idlePos[i] == BUSY_STATE) {
                needStop = false;
                break;
            }
        }
        return needStop;
    }

    /**
     * 从url地址中获取文件名称
     */
    public String getFileName(String pathandname) {
        // Returns everything after the last '/', or null if the string has no slash.
        int start = pathandname.lastIndexOf("/");
        int end = pathandname.length();
        String fileName = null;
        if (start != -1) {
            fileName = pathandname.substring(start + 1, end);
        }
        return fileName;
    }

    /**
     * 对数据中的中文进行处理
     */
    public String getPathUtf(String path) {
        // Percent-encodes each character above 160 on its own as UTF-8 (e.g. "é" becomes "%C3%A9")
        // and copies every other character unchanged.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < path.length(); i++)
            if (path.charAt(i) > 160) {
                try {
                    buffer.append(URLEncoder.encode(
                            path.substring(i, i + 1),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else
                buffer.append(path.charAt(i));
        return buffer.toString();
    }

    /**
     * 下载文件进程显示通知
     *
     * @param idleId
     *            通知编号
     * @param fileName
     *            文件名称
     * @return 通知实例
     */
    @SuppressWarnings("deprecation")
    private Notification showNotification(int idleId, String fileName) {
        // The notification id is down_notify_view_progress plus the slot, so each slot has its own
        // notification, and mHandler updates and cancels it with the same id. The returned object
        // is kept in notifiList so its contentView can be changed later.
        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = "开始下载文件...";
        Notification mNotification = new Notification();
        mNotification.icon = icon;
        mNotification.tickerText = tickerText;
        mNotification.contentView = new RemoteViews(this.getPackageName(),
                R.layout.down_notify_view);
        mNotification.contentView.setTextViewText(R.id.down_notify_file_name,
                fileName);

        // Tapping the notification opens the DownloadManager activity.
        Intent notificationIntent = new Intent(this, DownloadManager.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        mNotification.contentIntent = contentIntent;
        mNM.notify(R.id.down_notify_view_progress + idleId, mNotification);
        return mNotification;
    }

    /**
     * 回调接口显示进度条
     */
    private synchronized void callbackClient(String fileName,int seek) {
        // Synchronized because both mHandler and the workers' failure paths call it, and a
        // RemoteCallbackList allows only one broadcast at a time, each begin paired with
        // finishBroadcast.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // Names with a pending stop request are not reported to any client.
                if(!needStopFileName.containsKey(fileName))
                    mCallbacks.getBroadcastItem(i).updateProcess(fileName, seek);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Tells a worker whether a stop was requested for fileName by scanning the keys of
     * needStopFileName for an exact match; workers call it every 100th read.
     */
    public synchronized boolean checkStopDownloadState(String fileName){
        if(mLock){
            try {
                wait();
                Log.d(TAG, "wait()");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mLock=true;
        Iterator<Map.Entry<String, Object>> mIterator=needStopFileName.entrySet().iterator();
        boolean isFind=false;
        while(mIterator.hasNext()){
            Map.Entry<String,Object> entry = mIterator.next();
            String nameKey = entry.getKey();
            if(nameKey.equals(fileName)){
                isFind=true;
                Log.d(TAG, "isFind");
                break;
            }
        }

        mLock=false;
        // Wakes any caller waiting in wait() above.
        notifyAll();
        return isFind;

    }

    /**
     * 下载文件以及解压文件线程
     */
    private class DownLoadFileThread extends Thread {

        private Map<String, Object> map;
        private String httpUrl;
        /**
         * The slot index, not the service's start id.
         */
        private int startId;
        /**
         * Total bytes written so far.
         */
        private int size;// 文件大小
        /**
         * Last message code posted, replayed by sendMessageOnce; it stays IDLE_STATE until the
         * response is accepted.
         */
        public int currentState;// 记录线程运行状态

        public DownLoadFileThread(Map<String, Object> map, String httpUrl,
                                  int startId) {
            this.map = map;
            this.httpUrl = httpUrl;
            this.startId = startId;
            currentState = IDLE_STATE;
            size = 0;
        }

        /**
         * Whatever the outcome of downLoadFile, the slot is freed afterwards (some paths already
         * freed it), and the service stops if every slot is idle.
         */
        public void run() {

            downLoadFile();
            idlePos[startId] = IDLE_STATE;
            threadHandler[startId] = null;
            fileNames[startId] = null;

            if(needStopSelf())
                stopSelf();
        }

        /**
         * 文件下载、解压缩以及生成通知
         */
        private void downLoadFile(){
            HttpURLConnection conn;
            InputStream is;
            FileOutputStream fos;
            boolean isStopDownload=false;
            ExtractArchive extractArchive = new ExtractArchive();
            String fileName=getFileName(httpUrl);

            // Creates the target folder under SDPath if needed.
            File tmpFile=new File(SDPath+PATH);
            if(!tmpFile.exists())
                tmpFile.mkdirs();
            File file = new File(SDPath+PATH+"/"+fileName);
            try {
                // The URL is opened in its percent-encoded form so that non-ASCII path characters
                // are sent encoded.
                URL url = new URL(getPathUtf(httpUrl));
                conn = (HttpURLConnection) url.openConnection();
                is = conn.getInputStream();
                fos = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int numRead;
                int jishu = 0;
                conn.connect();
                if (conn.getResponseCode() < 400) {
                    // getContentLength is -1 when the length is unknown; mHandler then shows 0%.
                    map.put("max", conn.getContentLength());
                    map.put("seek", size);
                    currentState = MSG_DOWN_FILE;
                    // read returns -1 at end of stream, which ends the loop.
                    while (is != null && (numRead = is.read(buf)) > 0) {
                        fos.write(buf, 0, numRead);
                        size += numRead;
                        // Checks for a stop request and posts progress on every 100th read (the
                        // first read included), so at most every 100 × 1024 bytes.
                        if (jishu % 100 == 0) {
                            if(!checkStopDownloadState(fileName)){
                                map.put("seek", size);
                                // Drops a queued progress message so only the latest one is
                                // pending; the map already holds the newest seek.
                                mHandler.removeMessages(MSG_DOWN_FILE);
                                mHandler.sendMessage(mHandler.obtainMessage(
                                        MSG_DOWN_FILE, startId, 0, fileName));
                            }else{
                                mHandler.removeMessages(MSG_DOWN_FILE);
                                // A stop request ends the loop; the partial file is deleted below.
                                isStopDownload=true;
                                break;
                            }
                        }
                        jishu++;
                    }

                } else {
                    Toast.makeText(DownloadFileService.this, "连接超时", Toast.LENGTH_SHORT)
                            .show();
                }
                conn.disconnect();
                fos.close();
                is.close();

                // For a download that was not stopped: announce extraction, then pass an APK to
                // the installer, or unpack any other file into the SDPath root and delete the
                // archive.
                if (!isStopDownload) {
                    // 提交解压
                    mHandler.removeMessages(MSG_DOWN_FILE);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_EXTRA_FILE,
                            startId, 0, fileName));
                    currentState = MSG_EXTRA_FILE;
                    // 安装apk或解压文件
                    if (fileName.contains(".apk")) {
                        File f=new File(SDPath+PATH+"/"+fileName);
                        openfile(f);
                    } else {
                        extractArchive.extractArchive(SDPath+PATH+"/"+fileName,
                                SDPath+"/");
                        deleteFile(SDPath+PATH+"/"+fileName);
                    }

                    // 发送完成通知
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_EXIT_NOTIF,
                            startId, 0, fileName));
                    // Lets a later refreshState replay report completion.
                    currentState = MSG_EXIT_NOTIF;
                    Log.d(TAG,"文件处理完成");
                } else {
                    // After a stop, the partial file is deleted, the notification is closed, the
                    // slot is freed at once and the stop request is cleared so the name can be
                    // requested again.
                    mHandler.removeMessages(MSG_DOWN_FILE);
                    deleteFile(SDPath+PATH+"/"+fileName);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_EXIT_NOTIF,
                            startId, 0, fileName));
                    idlePos[startId] = IDLE_STATE;
                    threadHandler[startId] = null;
                    fileNames[startId] = null;
                    needStopFileName.remove(fileName);
                }

            } catch (MalformedURLException e) {
                // A malformed URL cancels the notification and reports FAIL; run frees the slot
                // afterwards.
                mNM.cancel(R.id.down_notify_view_progress + startId);
                callbackClient(fileName,DOWNLOAD_FILE_FAIL);
                e.printStackTrace();
            } catch (IOException e) {
                // On an I/O error the partial file is deleted, queued progress is dropped, the
                // notification is cancelled, FAIL is reported and the slot is freed.
                deleteFile(SDPath+PATH+"/"+fileName);
                mHandler.removeMessages(MSG_DOWN_FILE);
                mNM.cancel(R.id.down_notify_view_progress + startId);
                currentState = MSG_FAIL_NOTIF;
                callbackClient(fileName,DOWNLOAD_FILE_FAIL);
                idlePos[startId] = IDLE_STATE;
                threadHandler[startId] = null;
                fileNames[startId] = null;
                needStopFileName.remove(fileName);
                Log.d(TAG,"下载失败删除文件");
                e.printStackTrace();
            }

        }

        /**
         * 删除文件
         * @param path 文件路径
         */
        private void deleteFile(String path){
            // Does nothing if the file does not exist.
            File file=new File(path);
            if(file.exists()){
                file.delete();
            }
        }

        /**
         * Hands the APK to the installer through ACTION_VIEW with the package-archive MIME type;
         * NEW_TASK is needed because the activity is started from a Service context.
         */
        private void openfile(File file){
            Intent intent=new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        }

        /**
         * Re-posts the last state so a newly attached client can catch up; for MSG_DOWN_FILE,
         * mHandler recomputes the percentage from the map.
         */
        public void sendMessageOnce() {

            if (currentState != IDLE_STATE) {
                mHandler.sendMessage(mHandler.obtainMessage(currentState,
                        startId, 0, getFileName(httpUrl)));
            }
        }
    }

    /**
     * Created on the service's main thread, so all notification updates and the callbacks they
     * trigger run there one at a time, while workers only post messages.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int size;
            switch (msg.what) {
                case MSG_DOWN_FILE:
                    // 更新进度条

                    size = (Integer) mapList.get(msg.arg1).get("seek");
                    int maxSize = (Integer) mapList.get(msg.arg1).get("max");
                    // For example max=250000 and seek=125000 gives 125000/(250000/100)=50; a max
                    // below 100, including -1, shows 0 and avoids dividing by zero.
                    int progress = maxSize >= 100 ? size / (maxSize / 100) : 0;

                    // Changes the stored notification, then posts it again under the same id to
                    // replace the one shown.
                    notifiList.get(msg.arg1).contentView.setTextViewText(
                            R.id.down_notify_view_text1, progress + "%");
                    notifiList.get(msg.arg1).contentView.setProgressBar(
                            R.id.down_notify_view_progress, 100, progress,
                            false);
                    mNM.notify(R.id.down_notify_view_progress + msg.arg1,
                            notifiList.get(msg.arg1));
                    callbackClient((String) msg.obj,progress);
                    break;
                case MSG_EXTRA_FILE:
                    // 更新解压状态
                    notifiList.get(msg.arg1).contentView.setTextViewText(
                            R.id.down_notify_view_text1, "正在解压文件...");
                    // The bar is indeterminate during extraction because there is no progress to
                    // show.
                    notifiList.get(msg.arg1).contentView.setProgressBar(
                            R.id.down_notify_view_progress, 0, 0, true);
                    mNM.notify(R.id.down_notify_view_progress + msg.arg1,
                            notifiList.get(msg.arg1));
                    callbackClient((String) msg.obj, DOWNLOAD_FILE_EXTRA);
                    break;
                // Closes the notification; clients receive COMPLETE after a stop as well as after
                // success.
                case MSG_EXIT_NOTIF:

                    // 关闭通知
                    mNM.cancel(R.id.down_notify_view_progress + msg.arg1);
                    callbackClient((String) msg.obj, DOWNLOAD_FILE_COMPLETE);
                    break;
            }
        }
    };

    /**
     * Client-facing interface; its methods run on binder threads, not the main thread.
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

        public void unregisterCallback(RemoteMessageCallback cb)
                throws RemoteException {
            // Null callbacks are ignored.
            if (cb != null)
                mCallbacks.unregister(cb);
        }

        public void registerCallback(RemoteMessageCallback cb)
                throws RemoteException {
            if (cb != null)
                mCallbacks.register(cb);
        }

        // Asks each live worker to re-send its latest state through mHandler.
        public void refreshState() {

            for (int i = 0; i < DOWN_NUM_MAX; i++) {

                if (threadHandler[i] != null && threadHandler[i].isAlive())
                    threadHandler[i].sendMessageOnce();
            }
        }

        @Override
        public void stopDownloadFile(String fileName) throws RemoteException {
            // Only records the request; a running worker acts on it at its next 100-read check.
            // The stored value is ignored.
            needStopFileName.put(fileName, "file");
        }

    };

}
