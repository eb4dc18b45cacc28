/*
 * Shows the plots a logged-in user may manage and opens a plot's own screen when one is tapped.
 * onCreate reads the login values from the launching intent, wires the popup system menu and
 * creates the Handler, then GetZgqx loads the plot list on a worker thread. That worker posts code
 * 7 so that SetMenu builds a three-column grid of plot buttons on the UI thread, or code 8 for an
 * error toast. GetAd, DisplayAd and GetMkAd share ad tables that GetAd fills, and getFileUri
 * caches ad images on external storage. The menu, popup and back key lead to exitApp, chgKey and
 * cancelAutoLogin.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainGsActivity extends Activity {

	/**
	 * Used by exitApp to cancel the notification whose id is R.drawable.ic_launcher.
	 */
	NotificationManager notificationManager;

	// 接收前页变量
	String strServerIp, strBh, strName, strKey, strWygsBh, strProvince, strCity,
			strArea, strLoginRb,strAutoLogin;
	// 小区数组
	String[][] strQxList = new String[100][8];
	// 广告版
	LinearLayout layoutMain;
	TextView textTitle;
	ImageView imageViewLeft, imageViewRight;
	// 后台广告处理
	String strAd[][] = new String[100][3];
	/**
	 * Max counts the ads of each kind that GetAd found; Cur is a 1-based position that DisplayAd
	 * moves forward and wraps.
	 */
	int nLoginAdMax, nLoginAdCur;
	int nIndexAdMax, nIndexAdCur;
	/**
	 * Each row holds an ad code, its attachment file name and its url, with room for 10 ads of
	 * each kind.
	 */
	String[][] strLoginAd = new String[10][3];
	String[][] strIndexAd = new String[10][3];
	/**
	 * Scratch copies of the plot row that SetMenu is working on, overwritten on every pass.
	 */
	String strPlotBh, strPlotMc,strFkdg, strTsdg, strBxdg, strCgdg, strFwsq;
	/**
	 * Set to true only after GetAd has parsed the whole list, so GetMkAd returns empty results
	 * before then.
	 */
	boolean bGetAd = false;
	// 后台广告处理timer初始化
	private Handler mHandler;
	private Timer mTimerAd;
	private TimerTask mTimerTaskAd;
	/**
	 * Time of the last back press, used by onKeyDown to detect a second press.
	 */
	private long mExitTime = 0;
	private Timer mTimerMsg;
	private TimerTask mTimerTaskMsg;

	boolean bFirstMsg = true;
	int nSysMsg = 0;
	/**
	 * Output of GetMkAd; both are empty when no ad matches.
	 */
	String strMkAdFj, strMkAdUrl;

	/**
	 * Kept in a field so that a second tap on the menu button dismisses the old popup before a new
	 * one is shown.
	 */
	PopupWindow popupWindow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maings);
		notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.title_activity_main);
		// 获得前页参数
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras, because getExtras returns null when there are
		// none and this line would then throw.
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strWygsBh = bundle.getString("Login_WygsBh");
		strProvince = bundle.getString("Province");
		strCity = bundle.getString("City");
		strArea = bundle.getString("Area");
		strLoginRb=bundle.getString("LoginRb");
		// strAutoLogin must not be null, since the menu code calls equals on it.
		strAutoLogin=bundle.getString("AutoLogin");
		// 系统菜单
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.activity_popmenusys, null, false);
				// When auto-login is off, the auto-login row is hidden further down, so the popup
				// is sized for one row. At density 2 it is 260x90 px instead of 260x200 px.
				if (strAutoLogin.equals("0")) {
					popupWindow = new PopupWindow(popupWindow_view,
						(int) (130 * scale), (int) (45 * scale), true);
				} else {
					popupWindow = new PopupWindow(popupWindow_view,
					(int) (130 * scale), (int) (100 * scale), true);

				}
				// PopupWindow needs a background drawable for outside touches and the back key to
				// dismiss it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				// Drops the popup 7dp below the menu button.
				popupWindow.showAsDropDown(v, 0, (int) (7 * scale));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();
				LinearLayout menuButtonChgkey = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuChgkey);
				menuButtonChgkey.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						chgKey();

					}
				});
				LinearLayout menuButtonAuto = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuAuto);
				menuButtonAuto.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						cancelAutoLogin();

					}
				});
				if(strAutoLogin.equals("0")){
					menuButtonAuto.setVisibility(View.GONE);
				}
			}
		});		
		// 标题
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.title_activity_main);
     	//线程处理
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					break;
				case 3:
					Toast.makeText(MainGsActivity.this, "获取广告失败!",
							Toast.LENGTH_LONG).show();
					break;
				case 4:
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					// SetMenu builds views, so it has to run here and not on the worker. The
					// worker fills strQxList before it posts 7.
					SetMenu();
					break;
				case 8:
					// 获取小区列表失败
					Toast.makeText(MainGsActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		// 后台广告处理timer
		mTimerAd = new Timer();
		mTimerTaskAd = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};
		// 获取管理权限
		GetZgqx();
	}

	// 系统菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		// These ids are the ones matched in onOptionsItemSelected.
		menu.add(0, 8888, 0, R.string.button_exit);
		menu.add(0, 9999, 0, R.string.button_chgkey);
		menu.add(0, 7777, 0, R.string.button_cancelautologin);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 7777:
			cancelAutoLogin();
			break;
		case 8888:
			exitApp();
			break;
		case 9999:
			chgKey();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	// 退出提醒
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Two back presses within 2000 ms exit the app. With presses at t=10000 and t=11500
			// the gap is 1500, so exitApp runs. mExitTime starts at 0, so the first press always
			// shows the toast.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				exitApp();
			}
			// Returning true consumes the back key, so the activity is not finished by default.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 获取广告
	public void GetAd() {
		new Thread() {
			public void run() {
				String strTmpProvince = "", strTmpCity = "", strTmpArea = "";
				String strBh, strFj, strUrl;
				String baseUrl = "";
				String resultString = "";
				int i, j, k;
				try {
					bGetAd = false;
					// Each value is encoded twice. A byte first becomes %E5 and then %25E5.
					strTmpProvince = URLEncoder.encode(strProvince, "UTF-8");
					strTmpProvince = URLEncoder.encode(strTmpProvince, "UTF-8");
					strTmpCity = URLEncoder.encode(strCity, "UTF-8");
					strTmpCity = URLEncoder.encode(strTmpCity, "UTF-8");
					strTmpArea = URLEncoder.encode(strArea, "UTF-8");
					strTmpArea = URLEncoder.encode(strTmpArea, "UTF-8");
					// strWygsBh goes into the query as it is, without encoding.
					baseUrl = strServerIp + "/adtfAction!MobileListAd.action?"
							+ "wygsbh=" + strWygsBh + "&province="
							+ strTmpProvince + "&city=" + strTmpCity + "&area="
							+ strTmpArea;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					resultString = EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
					// The body must be a JSON array whose objects have adbh, fj and url. A missing
					// key or bad JSON throws, and failure code 3 is posted.
					JSONArray jsonArray = new JSONArray(resultString);
					// All tables are reset first so that entries from an earlier call are dropped.
					// The first empty code marks the end of the list for GetMkAd.
					for (k = 0; k < strAd.length; k++) {
						strAd[k][0] = "";
						strAd[k][1] = "";
						strAd[k][2] = "";
					}
					for (j = 0; j < 10; j++) {
						strLoginAd[j][0] = "";
						strLoginAd[j][1] = "";
						strLoginAd[j][2] = "";
						strIndexAd[j][0] = "";
						strIndexAd[j][1] = "";
						strIndexAd[j][2] = "";
					}
					nLoginAdMax = 0;
					nIndexAdMax = 0;
					// i indexes strAd directly. More than 100 entries, or more than 10 of one
					// kind, throws ArrayIndexOutOfBoundsException, which is caught below as code
					// 3.
					for (i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						strBh = jsonobject.getString("adbh").trim();
						strFj = jsonobject.getString("fj").trim();
						strUrl = jsonobject.getString("url").trim();
						strAd[i][0] = strBh;
						strAd[i][1] = strFj;
						strAd[i][2] = strUrl;
						// Codes must have at least 5 characters or substring throws. "LOGIN002"
						// goes to strLoginAd, "FLASH01" goes to strIndexAd, and "LOGIN001" and
						// other codes stay only in strAd.
						if (strBh.substring(0, 5).equals("LOGIN")
								&& !strBh.equals("LOGIN001")) {
							strLoginAd[nLoginAdMax][0] = strBh;
							strLoginAd[nLoginAdMax][1] = strFj;
							strLoginAd[nLoginAdMax][2] = strUrl;
							nLoginAdMax += 1;
						} else if (strBh.substring(0, 5).equals("FLASH")) {
							strIndexAd[nIndexAdMax][0] = strBh;
							strIndexAd[nIndexAdMax][1] = strFj;
							strIndexAd[nIndexAdMax][2] = strUrl;
							nIndexAdMax += 1;
						}
					}
					bGetAd = true;
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	// 显示广告
	public void DisplayAd() {
		try {
			// Each cursor cycles through 1..max. With max 3 it runs 0→1→2→3→1. With max 0 the
			// cursor becomes 1, but the checks below start no thread.
			if (nLoginAdCur < nLoginAdMax) {
				nLoginAdCur += 1;
			} else {
				nLoginAdCur = 1;
			}
			if (nIndexAdCur < nIndexAdMax) {
				nIndexAdCur += 1;
			} else {
				nIndexAdCur = 1;
			}
			if (nIndexAdMax >= 1) {
				// getFileUri may download, so each image is fetched on its own thread. The Uri
				// goes back to the Handler as msg.obj with code 4 (index ad) or 5 (login ad).
				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.what = 4;
						String strImageUrlLeft = strServerIp + "/adtffj/"
								+ strIndexAd[nIndexAdCur - 1][1];
						msg.obj = getFileUri(strImageUrlLeft,
								strIndexAd[nIndexAdCur - 1][1]);
						mHandler.sendMessage(msg);
					}
				}.start();
			}
			if (nLoginAdMax >= 1) {
				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.what = 5;
						String strImageUrlRight = strServerIp + "/adtffj/"
								+ strLoginAd[nLoginAdCur - 1][1];
						msg.obj = getFileUri(strImageUrlRight,
								strLoginAd[nLoginAdCur - 1][1]);
						mHandler.sendMessage(msg);
					}
				}.start();
			}
		} catch (Exception e) {

		}
	}

	// 获取本地广告
	public Uri getFileUri(String url, String filename) {
		// Returns the cached file's Uri, downloading the file first if it is absent. It returns
		// null when the name leaves the cache folder, when a download fails, or when storage is
		// not mounted.
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri=null;
		URL myFileUrl = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File dirFile = new File(strDir + "/wuyequan/adtffj");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(strDir + "/wuyequan/adtffj/" + filename);
			// The file name comes from the server. Names that resolve outside the cache folder,
			// such as "../x", get null.
			if (!isInsideDir(dirFile, file)) {
				return null;
			}
			// A file already on disk is reused with no network request.
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// A 5000 ms connect timeout. An IOException from it or from the copy gives a
					// null result.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					uri = null;
				}
			}
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return uri;
	}
	private boolean isInsideDir(File dir, File file) {
		try {
			// The separator is appended so that a sibling folder such as "adtffj2" does not match
			// the prefix "adtffj". Canonical paths resolve ".." before the compare.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	// 页面在前台
	public void onResume() {
		super.onResume();
		// StatService is called in matching pairs in onResume and onPause to track time in the
		// foreground.
		StatService.onResume(this);
	}
	// 页面在后台
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	// 获取某一模块广告
	public void GetMkAd(String strBh) {
		int i;
		strMkAdFj = "";
		strMkAdUrl = "";
		// The scan stops at the first empty code. "LOGIN001" is matched on 8 characters and any
		// other key on its first 5, so GetMkAd("FLASH") picks the first code that starts with
		// FLASH.
		if (bGetAd) {
			for (i = 0; i < strAd.length; i++) {
				if (strAd[i][0].equals("")) {
					break;
				}
				if (strBh.equals("LOGIN001")) {
					if (strAd[i][0].length()>=8 && strAd[i][0].substring(0, 8).equals(strBh)) {
						strMkAdFj = strAd[i][1];
						strMkAdUrl = strAd[i][2];
						break;
					}
				} else {
					if (strAd[i][0].substring(0, 5).equals(strBh)) {
						strMkAdFj = strAd[i][1];
						strMkAdUrl = strAd[i][2];
						break;
					}
				}
			}
		}
	}
	// 获取本人小区权限
	private void GetZgqx() {
		new Thread() {
			public void run() {
				String strTmpName = "";
				String baseUrl = "";
				String resultString = "";
				int i, j;
				try {
					// Only the login name is encoded, twice as in GetAd. The company code and
					// login code are sent as they are.
					strTmpName = URLEncoder.encode(strName, "UTF-8");
					strTmpName = URLEncoder.encode(strTmpName, "UTF-8");
					baseUrl = strServerIp
							+ "/wyplotAction!MobileListPlot.action?" + "wygsbh="
							+ strWygsBh + "&loginbh=" + strBh + "&loginname="
							+ strTmpName;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					resultString = EntityUtils.toString(httpResponse.getEntity(),
							"UTF-8");
					// All rows are cleared before the plots are read in. SetMenu and GetMkRight stop
					// at the first row with an empty code, so there is one more row than plots.
					JSONArray jsonArray = new JSONArray(resultString);
					// With fewer than 100 plots the existing 100 rows are reused, so an empty row
					// still follows the last plot. Column 7 is cleared but never filled.
					if (jsonArray.length() >= strQxList.length) strQxList = new String[jsonArray.length() + 1][8];
					for (j = 0; j < strQxList.length; j++) {
						strQxList[j][0] = "";
						strQxList[j][1] = "";
						strQxList[j][2] = "";
						strQxList[j][3] = "";
						strQxList[j][4] = "";
						strQxList[j][5] = "";
						strQxList[j][6] = "";
						strQxList[j][7] = "";
					}
					for (i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						// Every element needs all seven keys. A missing key throws a JSONException
						// and posts code 8.
						strQxList[i][0] = jsonobject.getString("sPlotBh")
								.trim();
						strQxList[i][1] = jsonobject.getString("sPlotMc")
								.trim();
						strQxList[i][2] = jsonobject.getString("iFkdg")
								.trim();
						strQxList[i][3] = jsonobject.getString("iTsdg")
								.trim();
						strQxList[i][4] = jsonobject.getString("iBxdg")
										.trim();
						strQxList[i][5] = jsonobject.getString("iCgdg")
								.trim();
						strQxList[i][6] = jsonobject.getString("iFwsq")
								.trim();
					}
					// Posted only after every row is written, so SetMenu sees the complete table.
					mHandler.sendEmptyMessage(7);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(8);
				}
			}
		}.start();
	}
	// 设置管理片圈（三列排列）
	private void SetMenu() {
		// nLine is the column, 0 to 2, that the next cell takes in the current row.
		int i,nLine=0;
		LinearLayout layoutProg=null,layoutLine = null;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		float scale = dm.density;
		for (i=0;i<strQxList.length;i++){
			if ((!strQxList[i][0].equals(""))){
				// A new row container starts at column 0 and is added to layoutMain once it is
				// full or the list ends.
				if (nLine == 0) {		
					layoutLine = new LinearLayout(this);
				}	
				layoutProg = new LinearLayout(this);
				layoutProg.setOrientation(LinearLayout.VERTICAL);
				TableLayout.LayoutParams cellParams = new TableLayout.LayoutParams();
				cellParams.weight = 1;
				cellParams.topMargin = (int) (5 * scale);
				cellParams.bottomMargin = (int) (5 * scale);
				// Only columns 0 and 2 get side margins. Each cell is (width-12)/3 wide, so a 1080
				// px screen gives 356 px cells.
				if (nLine == 0 || nLine == 2) {
					cellParams.leftMargin = (int) (3 * scale);
					cellParams.rightMargin = (int) (3 * scale);
				}
				cellParams.width = (width - 12) / 3;
				layoutProg.setLayoutParams(cellParams);
				
				TableLayout.LayoutParams buttonParams = new TableLayout.LayoutParams();
				// 48dp square icon. At density 3 it is 144 px.
				buttonParams.width = (int) (48 * scale);
				buttonParams.height = (int) (48 * scale);
				buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
				Button button = new Button(this);
				button.setLayoutParams(buttonParams);
				button.setBackgroundResource(R.drawable.plot);
				
				strPlotBh = strQxList[i][0];		
				strPlotMc = strQxList[i][1];
				strFkdg = strQxList[i][2];
				strTsdg = strQxList[i][3];
				strBxdg = strQxList[i][4];
				strCgdg = strQxList[i][5];
				strFwsq = strQxList[i][6];
				// The plot fields are packed into the tag because strPlotBh and the other fields
				// are overwritten on every pass. The click handler must not read them later. The
				// order here must match the indexes read in onClick below.
				button.setTag(strPlotBh+","+strTsdg+","+strBxdg+","+strCgdg+","+strFwsq+","+strFkdg+","+strPlotMc);
				button.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						// 最多分成7段：小区名称为空时末段保留，名称中的逗号不再拆分
						String[] strTagList = v.getTag().toString().split(",", 7);
						// For tag "P01,2,0,1,3,5,East" the parts are code P01, Tsdg 2, Bxdg 0,
						// Cgdg 1, Fwsq 3, Fkdg 5 and name East, and they are copied into the
						// extras in that order.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strTagList[0]);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_WygsBh", strWygsBh);
						bundle.putString("Login_Name", strName);
						bundle.putString("Login_Key", strKey);
						bundle.putString("Province", strProvince);
						bundle.putString("City", strCity);
						bundle.putString("Area", strArea);	
						bundle.putString("Webmsg", "0");
						bundle.putString("Bxdg", strTagList[2]);	
						bundle.putString("Tsdg", strTagList[1]);
						bundle.putString("Cgdg", strTagList[3]);	
						bundle.putString("Fwsq", strTagList[4]);					
						bundle.putString("Fkdg", strTagList[5]);	
						bundle.putString("Login_PlotMc", strTagList[6]);
						bundle.putString("LoginRb", "GS");
						bundle.putString("AutoLogin", strAutoLogin);
						intent.putExtras(bundle);
						intent.setClass(MainGsActivity.this, MainWyActivity.class);
						MainGsActivity.this.startActivity(intent);
						
					}
				});
				layoutProg.addView(button);
				
				TextView label=new TextView(this);
				label.setTextSize(13);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				// The plot name comes first, followed by the five pending counts on separate
				// lines, in column order 2 to 6.
				label.setText(strQxList[i][1]+"\r\n付款待批:"+strQxList[i][2]+"\r\n投诉待理:"+strQxList[i][3]+"\r\n报修待理:"+strQxList[i][4]+"\r\n采购待批:"+strQxList[i][5]+"\r\n服务待理:"+strQxList[i][6]);
				label.setTextColor(Color.BLACK);	
				layoutProg.addView(label);

				layoutProg.setBackgroundResource(R.drawable.round_shape_blue);
				layoutLine.addView(layoutProg);
				nLine++;
				// The third cell completes the row, so the row is appended and the next cell
				// starts a new one.
				if (nLine == 3) {
					nLine = 0;
					layoutMain.addView(layoutLine);
				}	
				
			} else {
				// At the empty row that ends the list, a part-filled row is padded with blank
				// cells so its cells keep the same width. With 4 plots the second row gets 1 real
				// cell and 2 blank ones. With 6 plots nLine is 0 and nothing is added.
				if (nLine > 0) {
					for (; nLine < 3; nLine++) {
						layoutProg = new LinearLayout(this);
						layoutProg.setOrientation(LinearLayout.VERTICAL);
						TableLayout.LayoutParams cellParams = new TableLayout.LayoutParams();
						cellParams.weight = 1;
						cellParams.topMargin = (int) (5 * scale);
						cellParams.bottomMargin = (int) (5 * scale);
						if (nLine == 0 || nLine == 2) {
							cellParams.leftMargin = (int) (3 * scale);
							cellParams.rightMargin = (int) (3 * scale);
						}
						cellParams.width = (width - 12) / 3;
						layoutProg.setLayoutParams(cellParams);
						layoutLine.addView(layoutProg);
					}
					layoutMain.addView(layoutLine);
				}
				break;
			}
		}
	}
	//获取菜单管理权限
	public int GetMkRight(String strBh) {
		// Returns the row index of the plot whose code equals strBh, or -1 when the scan reaches
		// the first empty row first. With codes P01 and P02, "P02" gives 1 and "P09" gives -1.
		int i;
		int nReturn=-1;
		for (i=0;i<strQxList.length;i++){
			if (strQxList[i][0].equals("")) break;
			if (strQxList[i][0].equals(strBh)) {
				nReturn=i;
				break;
			}
		}		
		return nReturn;
	}
		
	// 退出程序
	public void exitApp() {
		// Timer and task are cancelled and set to null, so a repeated call skips them.
		if (mTimerAd != null) {
			mTimerAd.cancel();
			mTimerAd = null;
		}
		if (mTimerTaskAd != null) {
			mTimerTaskAd.cancel();
			mTimerTaskAd = null;
		}
		notificationManager.cancel(R.drawable.ic_launcher);
		this.finish();
	}

	// 变更密码
	public void chgKey() {
		// Opens the password screen with an empty plot code, passing the login code, key, login
		// role and company code.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("ServerIp", strServerIp);
		bundle.putString("Login_PlotBh", "");
		bundle.putString("Login_Bh", strBh);
		bundle.putString("Login_Key", strKey);
		bundle.putString("LoginRb", strLoginRb);
		bundle.putString("Login_WygsBh", strWygsBh);
		intent.putExtras(bundle);
		intent.setClass(MainGsActivity.this, ChgkeyActivity.class);
		MainGsActivity.this.startActivity(intent);
	}
	// 取消自动登录
	public void cancelAutoLogin() {
		// commit writes "0" to gsautologin synchronously. Updating strAutoLogin also makes the
		// next popup hide the auto-login row and use the shorter height.
		SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("gsautologin", "0");
		editor.commit();
		strAutoLogin="0";
	}

}
