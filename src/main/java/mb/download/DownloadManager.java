/*
 * Displays a live list of file downloads run by a bound DownloadFileService and lets the user stop
 * them. Progress reaches the activity through a remote callback, and each update is posted to
 * mHandler so the shared downloadList is changed only on the main thread. MyAdatter builds one row
 * per downloadList entry and keeps the views from the latest layout pass, so a stop-button click
 * can be traced back to its file name. Lifecycle methods clear the list, the set of stopped names
 * and the pause flag so that the list is rebuilt from fresh callbacks. Touching the top-right
 * corner of the background image closes the screen.
 */
package mb.download;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draredor.serivce.DownloadFileService;
import com.draredor.serivce.IRemoteService;
import com.draredor.serivce.RemoteMessageCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager extends Activity implements View.OnTouchListener{
	private final static String TAG = "DownloadManager";
	ListView downloadListView;
	MyAdatter adapter;
	
	/**
	 * One map per download, holding the keys "fileName" (String) and "seek" (Integer progress or a
	 * DownloadFileService status code).
	 */
	List<Map<String , Object>> downloadList = new ArrayList<Map<String,Object>>();
	/**
	 * Names the user has stopped; case 1 of mHandler ignores progress for these keys until
	 * onResume clears the map.
	 */
	Map<String , Object> removeFile = new HashMap<String, Object>();
	
	int updateInterval;
	/**
	 * Set while paused so that updateProcess drops callbacks instead of queueing messages.
	 */
	boolean pauseFlag;
	Rect rect = new Rect();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manager);
		
		downloadListView = (ListView)findViewById(R.id.download_list);
		adapter = new MyAdatter();
		downloadListView.setAdapter(adapter);
		downloadListView.setOnItemClickListener(mOnItemClickListener);
		downloadListView.setOnItemLongClickListener(mLongClickListener);
		
		
		// Margins are scaled from a 640x480 reference layout. On a 1280x960 screen this gives left
		// 136, right 224, top 256 and bottom 192.
		rect.left = this.getWindowManager().getDefaultDisplay().getWidth()*68/640;
		rect.right = this.getWindowManager().getDefaultDisplay().getWidth()*112/640;
		rect.top = this.getWindowManager().getDefaultDisplay().getHeight()*128/480;
		rect.bottom = this.getWindowManager().getDefaultDisplay().getHeight()*96/480;
		
		((ViewGroup.MarginLayoutParams)downloadListView.getLayoutParams())
			.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		
		 ImageView imageView = (ImageView)findViewById(R.id.imageView1);
		 imageView.setOnTouchListener(this);
		
		// Binding starts the connection; mService stays null until onServiceConnected runs.
		Intent mIntent = new Intent();
		mIntent.setClass(this, DownloadFileService.class);
		bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mService is null if the service never connected, so unregistering is skipped. The
		// callback is unregistered before unbinding, while the binder is still usable.
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbindService(mConnection);
		
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "onDestroy");
		}
	}

	
	/**
	 * Picks an icon by the first subject keyword found in the file name, testing in the order
	 * written, so a name with two keywords gets the earlier one; otherwise the generic icon is
	 * used.
	 */
	public Drawable getIconDrawable(String fileName){
		Drawable mDrawable = null;
		
		if (fileName.contains("英语")) {
			mDrawable = getResources().getDrawable(R.drawable.english_icon);
		}else if (fileName.contains("语文")) {
			mDrawable = getResources().getDrawable(R.drawable.chinese_icon);
		}else if (fileName.contains("数学")) {
			mDrawable = getResources().getDrawable(R.drawable.math_icon);
		}else if (fileName.contains("物理")) {
			mDrawable = getResources().getDrawable(R.drawable.physics_icon);
		}else if (fileName.contains("化学")) {
			mDrawable = getResources().getDrawable(R.drawable.chemistry_icon);
		}else if (fileName.contains("历史")) {
			mDrawable = getResources().getDrawable(R.drawable.history_icon);
		}else if (fileName.contains("地理")) {
			mDrawable = getResources().getDrawable(R.drawable.geography_icon);
		}else if (fileName.contains("生物")) {
			mDrawable = getResources().getDrawable(R.drawable.biology_icon);
		}else if (fileName.contains("政治")) {
			mDrawable = getResources().getDrawable(R.drawable.political_icon);
		}else {
			mDrawable = getResources().getDrawable(R.drawable.other_icon);
		}
		
		return mDrawable;
	}
	//文件下载服务
	IRemoteService mService;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "onServiceDisconnected");
			}
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registers the callback before asking for a refresh, so updates produced by
			// refreshState can reach this activity.
			mService = IRemoteService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);
				mService.refreshState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "onServiceConnected");
			}
		}

	};
	
	private final RemoteMessageCallback mCallback = new RemoteMessageCallback.Stub(){
		// Runs on a binder thread, so it only posts message 1 (arg1 = seek, obj = name) and leaves
		// list changes to the main thread.
		public void updateProcess(String name, int seek) throws RemoteException {
			if (!pauseFlag) {
				mHandler.sendMessage(mHandler.obtainMessage(1,
						seek, 0,name));
			}
		}
	};
	
	Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			// 0 redraws rows, 1 adds or updates a progress entry, and 2 stops a download and
			// removes its row.
			switch (msg.what) {
			case 0:
				downloadListView.invalidateViews();
				
				if (BuildConfig.DEBUG) {
					Log.d(TAG, "invalidate");
				}
				break;
			case 1:
				String fileName = (String)msg.obj;
				int seek = msg.arg1;
				boolean isFind = false;
				
				//用户已停止的文件不再加入列表
				if (!removeFile.containsKey(fileName)) {
					
					// Linear search by file name; the first match has its seek updated, and a new
					// entry is appended only when none matches.
					for (int i = 0; i < downloadList.size(); i++) {
						Map<String , Object > map = downloadList.get(i);
						if (map != null && map.size() > 0 && map.get("fileName").equals(fileName)) {
							map.put("seek", seek);
							isFind = true;
							break;
						}
					}
					
					if (!isFind) {
						Map<String , Object > newMap = new HashMap<String, Object>();
						newMap.put("fileName", fileName);
						newMap.put("seek", seek);
						downloadList.add(newMap);
					}
				}
				
				// notifyDataSetChanged makes the ListView re-read getCount, so added rows appear.
				adapter.updateList();
				downloadListView.invalidateViews();
				break;
			case 2:
				
				String removeName = (String)msg.obj;
				try {
					// The service is told to stop before the row is removed. A RemoteException is
					// only printed, and the row is still removed.
					mService.stopDownloadFile(removeName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// Only the first entry with this name is removed.
				for (int i = 0; i < downloadList.size(); i++) {
					if (downloadList.get(i).get("fileName").equals(removeName)) {
						downloadList.remove(i);
						break;
					}
				}
				
				adapter.updateList();
				downloadListView.invalidateViews();
				break;

			default:
				break;
			}
		}
	};
	
	
	
	
	/**
	 * 在MyAdatter对显示的View进行配置
	 *
	 */

	private class MyAdatter extends BaseAdapter {

		/**
		 * Filled by addFileName.
		 */
		List<String> newFileNameList = new ArrayList<String>();
		List<Map<String, Object>>  list = new ArrayList<Map<String,Object>>();
		ButtonListenter mButtonListenter;
		/**
		 * Rows drawn in the latest pass, used by ButtonListenter to map a clicked button back to
		 * its row.
		 */
		List<View> convertViews = new ArrayList<View>();
		
		public MyAdatter() {
			mButtonListenter = new ButtonListenter();
		}

		public int getCount() {
			
			return downloadList.size();
		}

		/**
		 * Returns the position itself, not the map; rows read downloadList directly.
		 */
		public Object getItem(int position) {
			
			return position;
		}

		public long getItemId(int position) {
			
			return position;
		}

		
		/**
		 * A new row is inflated on every call and convertView is never reused, so each row's view
		 * is a separate object that convertViews can hold.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(DownloadManager.this.getApplicationContext())
											.inflate(R.layout.download_manager_list, null);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			
			float mTextSizePX = 20;
			float toMarginValue = 2;
			
			String fileName = downloadList.get(position).get("fileName").toString();
			
			ImageView fileIcon = (ImageView)view.findViewById(R.id.fileTypeIconImageView);
			fileIcon.setImageDrawable(getIconDrawable(fileName));
			
			TextView fileNameTextView = (TextView)view.findViewById(R.id.fileNameTextView);
			fileNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePX);
			fileNameTextView.setText(fileName);
				
			TextView processTextview = (TextView)view.findViewById(R.id.progressTextView);
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)processTextview.getLayoutParams();
			// Top margin grows with density. At density 2: (int)(4.5) = 4, plus (int)(1*20) = 20,
			// minus 2 gives 22. At density 1 it gives 0.
			rParams.topMargin = ((int)(dm.density*toMarginValue+0.5f) + (int)((dm.density-1)*mTextSizePX)-2);
		
			TextView downloadToastTextView = (TextView)view.findViewById(R.id.downloadToastTextView);
			RelativeLayout.LayoutParams rParams1= (RelativeLayout.LayoutParams)downloadToastTextView.getLayoutParams();
			rParams1.topMargin = ((int)(dm.density*toMarginValue+0.5f) + (int)((dm.density-1)*mTextSizePX)-2);
				
			ImageButton mButton = (ImageButton)view.findViewById(R.id.stopImageButton);
			mButton.setOnClickListener(mButtonListenter);
			
			ProgressBar mProgressBar = (ProgressBar)view.findViewById(R.id.downloadFileProgressBar);
			RelativeLayout.LayoutParams rParams2 = (RelativeLayout.LayoutParams)mProgressBar.getLayoutParams();
			// The same formula without the final -2, so at density 2 the bar gets 24.
			rParams2.topMargin = ((int)(dm.density*toMarginValue+0.5f) + (int)((dm.density-1)*mTextSizePX));
			
			//获取下载的进度
			int process = (Integer)downloadList.get(position).get("seek");
			
			// Special status codes are checked before the else branch, which treats the value as a
			// 0-100 percentage.
			if (process == DownloadFileService.DOWNLOAD_FILE_COMPLETE) {
				mProgressBar.setVisibility(mProgressBar.INVISIBLE);
				processTextview.setVisibility(processTextview.INVISIBLE);
				mButton.setVisibility(mButton.GONE);
				downloadToastTextView.setText("下载完成");
			}else if(process==DownloadFileService.DOWNLOAD_FILE_EXTRA){
			    mProgressBar.setIndeterminate(true);//进入不定态同步进度状态   		         
		                   
		         processTextview.setText("正在解压....");
		         downloadToastTextView.setVisibility(downloadToastTextView.GONE);
		     }else if(process==DownloadFileService.DOWNLOAD_FILE_FAIL){
		      	 mProgressBar.setVisibility(mProgressBar.INVISIBLE);
				 processTextview.setVisibility(processTextview.INVISIBLE);
				 downloadToastTextView.setText("下载失败");
		    }else {					
				    mProgressBar.setMax(100);
				    mProgressBar.setProgress(process);
				    processTextview.setText(process+"%");
				    downloadToastTextView.setVisibility(downloadToastTextView.GONE);			
				}
				
				
			
			
			// Reset when row 0 is drawn, so convertViews holds only the rows of the latest layout
			// pass.
			if (position == 0) {
				convertViews.clear();
			}
			
			convertViews.add(view);
		
			return view;
		}

		
		public void addFileName(String fileName){
			newFileNameList.add(fileName);
		}

		private class ButtonListenter implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				
				// A row is found by comparing button identity against the stored row views, and
				// its file name is then read back from that row's text.
				for (int i = 0; i < convertViews.size(); i++) {
					ImageButton mButton = (ImageButton)convertViews.get(i).findViewById(R.id.stopImageButton);
					if (mButton == v) {
						TextView mTextView = (TextView) convertViews.get(i).findViewById(R.id.fileNameTextView);
						String fileName = (String)mTextView.getText();
						
						// The name is recorded before message 2 is sent, so progress already
						// queued for it is ignored by case 1.
						removeFile.put(fileName, "removeFile");
						
						
						mHandler.sendMessage(mHandler.obtainMessage(2,0,0,fileName));
						
						Log.d(TAG, "点击------->" + fileName);
					}
				}
				

				
			}
		}

		public void updateList() {
			notifyDataSetChanged();
		}
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
		
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "OnItemClickListener");
			}
			
		}
		
	};
	private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener(){

		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "onItemLongClick");
			}
			
			// Returning true consumes the long press, so no regular click follows.
			return true;
		}
		
	};


	
	@Override
	protected void onPause() {
		
		// Set before super.onPause so that callbacks arriving during the transition are dropped.
		pauseFlag = true;
		
		super.onPause();
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "onPause");
		}
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		// Clears stale rows when the activity becomes visible again after being stopped.
		downloadList.clear();
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "onRestart");
		}
	}

	@Override
	protected void onResume() {
		pauseFlag = false;
		
		super.onResume();
		// Stopped names are forgotten on resume, so a file that is downloading again shows a row
		// once callbacks arrive.
		removeFile.clear();
		
		try {
			// mService is still null on the first resume, before binding completes, and then
			// onServiceConnected makes the refresh call itself.
			if (mService != null) {
				mService.refreshState();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		
		
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "onResume");
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		// Starts every visible period with an empty list; rows come back only from updateProcess
		// callbacks.
		downloadList.clear();
		adapter.updateList();
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "onStart");
		}
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		if (BuildConfig.DEBUG) {
			Log.d(TAG, "onStop");
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction()&MotionEvent.ACTION_MASK;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			
			// The region is given in 640x480 reference coordinates; the region (568,8)-(632,72) is
			// the top-right corner.
			if (Check_Box(event.getX(), event.getY(),568, 8, 632, 72)) {
			  finish();
			}
			break;
		}
		return false;
	}
	
	public boolean Check_Box(float checkBox_Sx, float checkBox_Sy, int TL_Px,
			int TL_Py, int RB_Px, int RB_Py){
		boolean blValid = false;
		Point currentPoint = new Point(0, 0);

		// Touch coordinates are truncated to int and scaled to the 640x480 reference. For example,
		// x = 1200 on a 1280-wide screen becomes 1200*640/1280 = 600, which lies inside 568..632.
		currentPoint.x = ((int) checkBox_Sx * 640)
				/ this.getWindowManager().getDefaultDisplay().getWidth();
		currentPoint.y = ((int) checkBox_Sy * 480)
				/ this.getWindowManager().getDefaultDisplay().getHeight();

		// The x bounds are inclusive, while the y bounds are exclusive.
		if (currentPoint.x >= TL_Px && currentPoint.x <= RB_Px
				&& currentPoint.y > TL_Py && currentPoint.y < RB_Py) {
			blValid = true;
		}
		return (blValid);
	}
	
}
