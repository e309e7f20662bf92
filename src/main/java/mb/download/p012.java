/*
 * Lists packages from a remote MySQL database and hands a chosen one to DownloadFileService,
 * showing each download's progress in its row. Database queries run on a TrackThread, which posts
 * results to mHandler; only mHandler changes list and subject, because the adapters read them
 * while drawing. The bound service reports progress through mCallback into downloadFileMap, and
 * listAdapter reads that map on each redraw. The static find flag lets a new query start only
 * while no query is running. In onCreate, Get_Cursor must run before CheckNote because it sets the
 * cursor that CheckNote reads.
 */
package mb.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.junrar.testutil.ExtractArchive;
import com.github.junrar.testutil.ExtractArchive.ExtractCompleteListenter;
import com.draredor.serivce.DownloadFileService;
import com.draredor.serivce.IRemoteService;
import com.draredor.serivce.RemoteMessageCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.cert.X509Certificate;

//试题下载
public class p012 extends Activity implements OnItemClickListener,
		ExtractCompleteListenter {
	SimpleAdapter adapter;
	/**
	 * Rows backing adapter; each map holds name, src, max and seek, and is replaced only by
	 * mHandler message 1.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	ListView listView;
	StateListDrawable stateListDrawable;
	AnimationDrawable animationDrawable;
	Button imageButton, imageButton_exit;
	/**
	 * Static, so every instance shares it; a touch starts a query only while it is 0, and
	 * TrackThread sets it back to 0 when its query returns.
	 */
	static int find = 0; // 0未开始，1搜索，2列表

	Thread thread;
	private static final String TAG = "p012";
	boolean thread_run = true;
	private TextView curDir;
	long time_cur;
	long time_last;
	ExtractArchive extractArchive = new ExtractArchive();

	/**
	 * Maps a file name to its download progress (a percent, or DOWNLOAD_FILE_EXTRA). mCallback
	 * writes it on a binder thread and listAdapter reads it on the UI thread, so the map is
	 * synchronized.
	 */
	Map<String, Object> downloadFileMap = Collections.synchronizedMap(new HashMap<String, Object>());

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.p012);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		listView = (ListView) findViewById(R.id.listView1);
		adapter = new listAdapter(this, list, R.layout.list3,
				new String[] { "name" },
				new int[] { R.id.listitem_name });
		// Margins are scaled from a 640x480 reference layout: on a 1280x960 screen, left becomes
		// 1280*68/640 = 136 px and top 960*128/480 = 256 px. The same rect is reused for every
		// view below.
		rect.left = getWindowManager().getDefaultDisplay().getWidth() * 68
				/ 640;
		rect.right = getWindowManager().getDefaultDisplay().getWidth() * 112
				/ 640;
		rect.top = getWindowManager().getDefaultDisplay().getHeight() * 128
				/ 480;
		rect.bottom = getWindowManager().getDefaultDisplay().getHeight() * 96
				/ 480;
		((MarginLayoutParams) listView.getLayoutParams())
				.setMargins(rect.left, rect.top, rect.right, rect.bottom);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// -1 means no row is selected, so the first click on any row only selects it.
		box = -1;

		spinner2 = (Spinner) findViewById(R.id.spinner2);

		// This spinner uses a 1280x960 reference, so 594/1280 gives the same margin as 297/640.
		rect.left = getWindowManager().getDefaultDisplay().getWidth() * 594
				/ 1280;
		rect.right = getWindowManager().getDefaultDisplay().getWidth() * 512
				/ 1280;
		rect.top = getWindowManager().getDefaultDisplay().getHeight() * 124
				/ 960;
		rect.bottom = getWindowManager().getDefaultDisplay().getHeight() * 766
				/ 960;
		((MarginLayoutParams) spinner2.getLayoutParams())
				.setMargins(rect.left, rect.top, rect.right, rect.bottom);

		// 通过ArrayAdapter创造新的适配器
		adapter2 = new GradeListAdapter(this,
				android.R.layout.simple_spinner_item, subject);
		// 设置下拉列表外观
		adapter2.setDropDownViewResource(R.layout.list2);
		spinner2.setAdapter(adapter2);

		spinner2.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 列表为空时先加载科目列表
				if (spinner2.getCount() == 0) {
					if (find == 0) {
						find = 2;
						imageButton.setBackgroundDrawable(animationDrawable);
						animationDrawable.start();
						thread = new Thread(new TrackThread());
						thread.start();
					}
					// Consuming the touch keeps the empty dropdown from opening; find = 2 makes
					// TrackThread load subject names instead of packages.
					return true;
				}
				return false;
			}
		});

		// The pressed state is added first because a StateListDrawable uses the first state set
		// that matches, and a pressed button that is enabled matches both.
		stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.k012_000));
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled },
				getResources().getDrawable(R.drawable.k012_001));
		animationDrawable = new AnimationDrawable();
		// 四个连续的动画帧资源
		for (int i = 0; i < 4; i++) {
			animationDrawable.addFrame(
					getResources().getDrawable(R.drawable.k012_001 + i), 360);
		}
		// Each frame lasts 360 ms, and the animation loops until mHandler message 3 stops it.
		animationDrawable.setOneShot(false);

		imageButton = (Button) findViewById(R.id.imageButton1);
		rect.left = getWindowManager().getDefaultDisplay().getWidth() * 416
				/ 640;
		rect.right = getWindowManager().getDefaultDisplay().getWidth() * 96
				/ 640;
		rect.top = getWindowManager().getDefaultDisplay().getHeight() * 24
				/ 480;
		rect.bottom = getWindowManager().getDefaultDisplay().getHeight() * 396
				/ 480;
		((MarginLayoutParams) imageButton.getLayoutParams())
				.setMargins(rect.left, rect.top, rect.right, rect.bottom);

		imageButton.setBackgroundDrawable(stateListDrawable);

		imageButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The search starts when the finger lifts; returning false leaves the touch to the
				// button, so the pressed drawable still shows.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					if (find == 0) {
						find = 1;
						imageButton.setBackgroundDrawable(animationDrawable);
						animationDrawable.start();
						thread = new Thread(new TrackThread());
						thread.start();
					}

				}

				return false;
			}
		});

		imageButton_exit = (Button) findViewById(R.id.imageButton_exit);
		rect.left = getWindowManager().getDefaultDisplay().getWidth() * 576
				/ 640;
		// The negative factors give negative right and top margins, which push the button past the
		// parent's edge.
		rect.right = getWindowManager().getDefaultDisplay().getWidth() * -2
				/ 640;
		rect.top = getWindowManager().getDefaultDisplay().getHeight() * -4
				/ 480;
		rect.bottom = getWindowManager().getDefaultDisplay().getHeight() * 420
				/ 480;
		((MarginLayoutParams) imageButton_exit.getLayoutParams())
				.setMargins(rect.left, rect.top, rect.right, rect.bottom);

		imageButton_exit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					imageButton_exit.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.k000_001));
				} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					finish();

				}

				return false;
			}
		});
		
		Intent mIntent = new Intent();
		mIntent.setClass(p012.this, DownloadFileService.class);
		// Get_Cursor sets NotePadProvider.cur, and CheckNote then moves that cursor to its first
		// row; when a row exists, its note column is passed to the service as sdpath.
		Get_Cursor();
		if (CheckNote()) {
			mIntent.putExtra("sdpath", NotePadProvider.cur.getString(NotePadProvider.cur
					.getColumnIndex("note")));
		
		}
		// BIND_AUTO_CREATE starts the service if needed; mConnection then registers mCallback, and
		// onDestroy unbinds.
		bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Draws one package row with text and progress bar sized from the screen height. A row whose
	 * file name is in downloadFileMap shows its progress; any other row is highlighted when it is
	 * the box row.
	 */
	public class listAdapter extends SimpleAdapter {

		public listAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater
						.from(getApplicationContext())
						.inflate(R.layout.list3, null);
			}

			TextView textView = (TextView) convertView
					.findViewById(R.id.listitem_name);

			// The text is 31/480 of the screen height, which gives 62 px text on a 960 px-high
			// screen.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWindowManager()
					.getDefaultDisplay().getHeight() * 31 / 480);

			ProgressBar progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);
			@SuppressWarnings("unchecked")
			Map<String, Object> itemMap = (Map<String, Object>) listView
			.getItemAtPosition(position);
			// The progress key is the part of src after its last slash, matched against the name
			// the service reports through mCallback.
			String filename = getFileName((String) itemMap.get("src"));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, getWindowManager()
							.getDefaultDisplay().getHeight() * 42 / 480);
			progressBar.setLayoutParams(layoutParams);

			if (downloadFileMap.containsKey(filename)) {
				progressBar.setVisibility(View.VISIBLE);
				// DOWNLOAD_FILE_EXTRA is drawn as a full bar; any other value is taken as a
				// percent of 100.
				if (((Integer)downloadFileMap.get(filename)) == DownloadFileService.DOWNLOAD_FILE_EXTRA) {
					progressBar.setMax(100);
					progressBar.setProgress(100);
				} else {
					progressBar.setIndeterminate(false);
					progressBar.setMax(100);
					progressBar.setProgress((Integer) downloadFileMap.get(filename));
				}

				textView.setTextColor(0xFF000000);
				textView.setBackgroundColor(0x00000000);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
				if (box == position) {
					textView.setTextColor(0xFFFFFFFF);
					textView.setBackgroundColor(0xFF0000FF);
				} else {
					textView.setTextColor(0xFF000000);
					textView.setBackgroundColor(0x00000000);
				}
				progressBar.setVisibility(View.INVISIBLE);
			}
			// Passing the prepared convertView lets SimpleAdapter bind the name into the same
			// view, which keeps the colors and sizes set above.
			return super.getView(position, convertView, parent);
		}

	}

	/**
	 * updateInterval controls redraws in mCallback; box is the position of the selected row.
	 */
	int updateInterval,box;
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		// 第一次点击选中，再次点击同一项开始下载
		if (box == position) {
			@SuppressWarnings("unchecked")
			Map<String, Object> itemMap = (Map<String, Object>) arg0
					.getItemAtPosition(position);
			// Only rows whose seek is 0 start a download; sqlCon creates every row with seek 0.
			if (((Integer) itemMap.get("seek")) == 0) {
				
				// src is appended directly after the host name to form the download URL.
				String urlFile = String.format("http://files.example%s",
						itemMap.get("src"));
				Intent mIntent = new Intent();
				mIntent.putExtra("urlFile", urlFile);
				mIntent.setClass(p012.this,
						DownloadFileService.class);
				// startService hands the URL to DownloadFileService; progress then arrives through
				// mCallback.
				startService(mIntent);

			}
		}else{
			box = position;
			// Message 0 only redraws, so the newly selected row picks up its highlight.
			this.mHandler.sendMessage(this.mHandler.obtainMessage(0));
		}
	}

	/**
	 * Valid only after Get_Cursor has set NotePadProvider.cur; returns false when the query found
	 * no row.
	 */
	private boolean CheckNote() {

		return NotePadProvider.cur.moveToFirst();
	}

	/**
	 * Looks up this device's record, whose title is getUUID's result passed through
	 * SimpleCrypto.encrypt with "mb" as its first argument. If encryption throws, the query still
	 * runs with uuid's initial value.
	 */
	void Get_Cursor() {

		String projection[] = { "title",
				"note",

		};
		String uuid = "";
		try {
			uuid = SimpleCrypto.encrypt("mb", getUUID(this));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 从 NotePad Provider查询当前设备的记录.

		NotePadProvider.cur = managedQuery(NotePad.Notes.CONTENT_URI, projection,
				"title=?", new String[] {uuid },
				null);

	}
	/**
	 * Builds a stable id from three device values. The high 64 bits come from androidId's hash,
	 * and the low 64 bits put the device-id hash in the top half, OR'd with the SIM serial hash.
	 * Concatenating with "" turns a null value into "null", so a missing id still hashes.
	 */
	public String getUUID(Context context) {

		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;

		tmDevice = "" + tm.getDeviceId();

		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
				+ android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// Each hashCode is an int widened to long, so a negative hash fills its upper 32 bits with
		// ones; for tmSerial this widening happens before the OR.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return deviceUuid.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// finish() runs before super is called, so Back always closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();

		}

		return super.onKeyDown(keyCode, event);
	}

	Rect rect = new Rect();

	/**
	 * Converts a touch point to the 640x480 reference and tests it against a box given in those
	 * units; on a 1280-wide screen, x 300 becomes 150. The x bounds are inclusive and the y bounds
	 * exclusive.
	 */
	public boolean Check_Box(float ClickX, float ClickY, int left, int top,
			int right, int bottom) {
		boolean blValid;
		blValid = false;
		Point currentPoint = new Point(0, 0);
		currentPoint.x = ((int) ClickX) * 640
				/ getWindowManager().getDefaultDisplay().getWidth();
		currentPoint.y = ((int) ClickY) * 480
				/ getWindowManager().getDefaultDisplay().getHeight();
		if (currentPoint.x >= left && currentPoint.x <= right
				&& currentPoint.y > top && currentPoint.y < bottom)
			blValid = true;

		return blValid;
	}


	@Override
	protected void onDestroy() {
		// The callback is unregistered while the binder is still connected, before unbindService
		// releases it.
		if (mService != null) {
			try {

				mService.unregisterCallback(mCallback);


			} catch (RemoteException e) {

				e.printStackTrace();

			}
			mService = null;
		}
		unbindService(mConnection);
		thread_run = false;
		super.onDestroy();
	}

	/**
	 * Runs one query off the UI thread, chosen by find, then posts message 3 to stop the button
	 * animation and resets find.
	 */
	class TrackThread implements Runnable {
		public TrackThread() {
		}

		public void run() {
			if(find > 1)
				GetSpinnerName();
			else
				sqlCon();
			mHandler.sendMessage(mHandler.obtainMessage(3));
			// Both query methods catch their own exceptions, so find is reset even when a query
			// fails.
			find = 0;
			Log.d("mb", "sql exit");
		}
	}

	/**
	 * Lists packages that are not installed or have a newer version, filtered by the spinner's
	 * subject when one is chosen, and posts them as message 1.
	 */
	private void sqlCon() {

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// 联结对象
			String url = "jdbc:mysql://files.example:3306/vdata?user=test&password=PASSWORD";
			Connection conn = DriverManager.getConnection(url);
			StringBuffer sql = new StringBuffer("select * from serverid");
			String subjectPattern = null;
			// Position 0 is the fixed first entry that GetSpinnerName adds ahead of the subjects,
			// so it adds no filter; an empty spinner means the subjects were never loaded.
			if(spinner2.getCount() != 0)
				if (spinner2.getSelectedItemPosition() != 0) {
					sql.append(" where subject like ?");
					// The subject is bound as a parameter between % wildcards, so "x" matches any
					// subject containing x.
					subjectPattern = "%" + spinner2.getSelectedItem().toString() + "%";
				}
			PreparedStatement stmt = conn.prepareStatement(sql.toString(),
					ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			if (subjectPattern != null)
				stmt.setString(1, subjectPattern);
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			ResultSet rs = stmt.executeQuery();
			
	        PackageManager pm = getPackageManager();
			while (rs.next()) {
				int flag = 0;
				boolean nosign = false;
				PackageInfo pi = null;
				try {
					pi = pm.getPackageInfo(rs.getString("packagename"),
		        			PackageManager.GET_SIGNATURES);

					// nosign becomes true when any signature's subject differs from the Android
					// debug certificate's name.
					for (Signature sig : pi.signatures) {

					    X509Certificate x509cert = X509Certificate.getInstance(sig.toByteArray());
					    String subjectDN = x509cert.getSubjectDN().toString();
					    if(!subjectDN.trim().equals("CN=Android Debug, O=Android, C=US"))
					    	nosign = true;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// 1：未安装，2：有新版本
				if(pi == null)
					flag = 1;
				else if(rs.getInt("versionCode") > pi.versionCode)
					flag = 2;

				// 更新包须与已安装应用的签名类型一致
				if(flag == 0 || (flag == 2 && (nosign?rs.getString("src").contains("\u672a\u7b7e\u540d") : rs.getString("src").contains("\u7b7e\u540d\u7248"))))
					continue;
				// Rows reach here when flag is 1, or when flag is 2 and src lacks the marker
				// substring chosen by nosign; installed packages that are up to date were skipped.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", rs.getString("name"));
				map.put("src", rs.getString("src"));
				map.put("max", 0);
				map.put("seek", 0);
				rows.add(map);
			}
			rs.close();
			stmt.close();
			conn.close();
			// The rows go through mHandler rather than into list directly, because list backs the
			// adapter. On any exception nothing is posted, and the shown list stays as it was.
			this.mHandler.sendMessage(this.mHandler.obtainMessage(1, rows));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Loads the spinner's subject names, always starting with one fixed entry that sqlCon treats
	 * as no filter, and posts them as message 2.
	 */
	private void GetSpinnerName() {

		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// 联结对象
			String url = "jdbc:mysql://files.example:3306/vdata?user=test&password=PASSWORD";
			Connection conn = DriverManager.getConnection(url);
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			StringBuffer sql = new StringBuffer("select * from subject");
			ResultSet rs = stmt.executeQuery(sql.toString());
			List<String> names = new ArrayList<String>();
			names.add("\u5168\u90e8");
			while (rs.next()) {
				names.add(rs.getString("name"));
			}
			rs.close();
			stmt.close();
			conn.close();
			this.mHandler.sendMessage(this.mHandler.obtainMessage(2, names));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created on the UI thread, so its cases run there: 0 redraws rows, 1 replaces package rows, 2
	 * replaces spinner subjects, and 3 restores the idle button.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listView.invalidateViews();
				break;
			case 1:
				list.clear();
				list.addAll((List<Map<String, Object>>) msg.obj);
				listView.invalidateViews();
				adapter.notifyDataSetInvalidated();
				break;
			case 2:
				subject.clear();
				subject.addAll((List<String>) msg.obj);
				adapter2.notifyDataSetChanged();
				break;
			case 3:
				animationDrawable.stop();
				imageButton.setBackgroundDrawable(stateListDrawable);
				break;
			}
		}
	};

	/**
	 * The service calls this with a file name in message. Complete or fail removes the progress
	 * entry, start adds it at 0 and redraws at once, and any other seek is stored as progress.
	 */
	private final RemoteMessageCallback mCallback = new RemoteMessageCallback.Stub() {

		public void updateProcess(final String message, final int seek)
				throws RemoteException {

			if(seek == DownloadFileService.DOWNLOAD_FILE_COMPLETE) {
				downloadFileMap.remove(message);
			} else if(seek == DownloadFileService.DOWNLOAD_FILE_FAIL) {
				downloadFileMap.remove(message);
			} else if(seek == DownloadFileService.DOWNLOAD_FILE_START) {
				downloadFileMap.put(message, 0);
				mHandler.removeMessages(0);
				mHandler.sendMessage(mHandler.obtainMessage(0));
			} else {
				downloadFileMap.put(message, seek);
			}
			// Other updates redraw only when updateInterval % 5 is 0; removeMessages(0) first
			// drops a pending redraw so that only one stays queued.
			if(updateInterval%5 == 0) {
				mHandler.removeMessages(0);
				mHandler.sendMessage(mHandler.obtainMessage(0));
			} else {
				updateInterval++;
			}

		}
	};

	/**
	 * Returns the text after the last '/': "/a/b.rar" gives "b.rar", and a path without '/' gives
	 * null.
	 */
	public String getFileName(String pathandname) {

		int start = pathandname.lastIndexOf("/");
		int end = pathandname.length();

		if (start != -1) {
			return pathandname.substring(start+1, end);
		} else {
			return null;
		}
	}
	/** 当前activity的状态是否为暂停状态 */
	boolean pauseFlag = false;

	@Override
	public void extractComplete(boolean bComplete) {
	}


	IRemoteService mService;
	/**
	 * mCallback is registered as soon as the binder arrives, so progress updates begin only once
	 * binding completes.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IRemoteService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);

				Log.d(TAG, "registerCallback");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
		}
	};

	/**
	 * Progress is cleared on every resume and refilled only by later mCallback calls; while
	 * mService is still null, refreshState is skipped.
	 */
	@Override
	protected void onResume() {
		pauseFlag = false;
		this.mHandler.sendMessage(this.mHandler.obtainMessage(0));
		downloadFileMap.clear();
		try {
			if(mService != null)
				mService.refreshState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onResume();
	}


	@Override
	protected void onPause() {
		pauseFlag = true;
		super.onPause();
	}

	/**
	 * Item source for spinner2; it is replaced only by mHandler message 2.
	 */
	List<String> subject = new ArrayList<String>();
	Spinner spinner2;
	ArrayAdapter<String> adapter2;
	
	/**
	 * Spinner adapter that sizes its text from the screen height: 31/480 in the dropdown and
	 * 24/480 in the closed spinner.
	 */
	public class GradeListAdapter extends ArrayAdapter<String> {

		public GradeListAdapter(Context context, int textViewResourceId,
				List<String> grade) {
			super(context, textViewResourceId, grade);
		}
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			// The text size is set only when a view is inflated; a recycled convertView keeps the
			// size it got then.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(getApplicationContext()).inflate(R.layout.list2, null);
			    TextView textView = (TextView) convertView.findViewById(R.id.text1);
			    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWindowManager()
						.getDefaultDisplay().getHeight() * 31 / 480);
			}
		    return super.getView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater
						.from(getApplicationContext()).inflate(R.layout.list2, null);
			       TextView textView = (TextView) convertView.findViewById(R.id.text1);
			        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWindowManager()
							.getDefaultDisplay().getHeight() * 24 / 480);
			}
			
			return super.getView(position, convertView, parent);
		}

	}

}
