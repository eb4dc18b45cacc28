/*
 * Shows a paged list of houses for one plot, fetched from a server, with a search screen that
 * supplies a filter string. Pull-down goes back a page and pull-up goes forward. onCreate reads
 * the server address and login fields from the launching intent, wires the buttons and the list,
 * then calls ListZl for page 1. ListZl shows a wait dialog and runs the HTTP request on a
 * background thread, which posts message 2 with the built rows or message 3 on any exception. The
 * main-thread handler then replaces the list contents or restores the previous page.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HouseActivity extends Activity implements XListView.IXListViewListener{

	TextView textTitle;// 顶部标题栏
	XListView listViewZl;// 列表控件
	SimpleAdapter listItemAdapter;// 用来显示数据的simpleadapter
	Dialog waitDialog;
	private Handler mHandler;
	String strServerIp;
	String strBh;
	String strName;
	String strPlotBh;// 小区编号
	String strId;
	String strKey;
	int nTotalPage;// 总页数
	int nCurrentPage;// 当前页数
	/**
	 * Starts at 1 and changes only after a successful load, when it takes nCurrentPage; handler
	 * case 3 copies it back into nCurrentPage.
	 */
	int nListPage = 1;// 列表所显示的页数
	int nCurrentRow;// 当前行号
	String strSql;
	// 用于显示所有数据
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house);

		// From API 14 up, this lets network and disk work run on the main thread, where getFileUri
		// would block while downloading.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// 放开线程策略限制
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Assumes the launching intent carries extras; getExtras returns null otherwise and the
		// next line throws.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		nCurrentPage = 1;
		strSql = "";
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("房屋资料");

		// Created on the main thread, so messages posted from the worker thread in ListZl are
		// handled where the views may be touched.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Success: msg.obj is the list built in ListZl. The contents of listItem are
				// replaced rather than the reference, so the click listener reads the same list
				// the adapter shows. Page 2 of 5 gives the title "房屋资料     2/5页".
				case 2:

					if (waitDialog != null)
						waitDialog.cancel();// 关闭该对话框。
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					nListPage = nCurrentPage;
					textTitle.setText("房屋资料     "
							+ Integer.toString(nCurrentPage) + "/"
							+ Integer.toString(nTotalPage) + "页");

					// Each key in the string array binds, by position, to the view id at the same
					// index in the int array; "id" and "message" stay in the maps for the click
					// dialog only.
					listItemAdapter = new SimpleAdapter(HouseActivity.this,
							listItem,// 需要绑定的数据
							R.layout.itemhouse,// 定义一个布局
							new String[] { "title", "name", "phone",
									"building", "unit", "floor", "hx", "mz",
									"sx", "zt" },// 所显示的资源名称
							new int[] { R.id.textViewItemTitle,
									R.id.textViewItemName,
									R.id.textViewItemPhone,
									R.id.textViewItemBuilding,
									R.id.textViewItemUnit,
									R.id.textViewItemFloor,
									R.id.textViewItemHx, R.id.textViewItemMz,
									R.id.textViewItemSx, R.id.textViewItemZt });
					// 添加并且显示
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// Failure: rolls nCurrentPage back to the last page shown and reattaches the
				// previous adapter, since onRefresh and onLoadMore clear it before loading. If the
				// very first load fails, listItemAdapter is still null here.
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					nCurrentPage = nListPage;
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(HouseActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HouseActivity.this.finish();
			}
		});
		// Opens the search screen with request code 100, whose "SQL" result extra onActivityResult
		// reads.
		ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); // 创建一个包裹对象
				bundle.putString("ServerIp", strServerIp);
				bundle.putString("Login_PlotBh", strPlotBh);
				bundle.putString("Login_Bh", strBh);
				bundle.putString("Login_Name", strName);
				intent.putExtras(bundle); // 将包裹装进意图
				intent.setClass(HouseActivity.this, SetHouseFindActivity.class);
				startActivityForResult(intent, 100);
			}
		});
		listViewZl = (XListView) findViewById(R.id.listViewZl);

		// 启用上拉加载功能
		listViewZl.setPullLoadEnable(true);
		// 监听下拉刷新数据
		listViewZl.setXListViewListener(this);

		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List position 1 maps to listItem index 0; an index at or past listItem.size() is
				// only logged and no dialog appears.
				int nIndex = position - 1;
				if (nIndex >= listItem.size()) {
					System.out.println("found index>size error");
				} else {
					String strTitle = listItem.get(nIndex).get("title")
							.toString();
					String strMessage = listItem.get(nIndex).get("message")
							.toString();
					strId = listItem.get(nIndex).get("id")
							.toString();
					nCurrentRow = nIndex;

					AlertDialog.Builder builder = new AlertDialog.Builder(
							HouseActivity.this);
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					builder.setNegativeButton("关  闭", null);
					builder.create().show();
				}
			}
		});
		ListZl();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for request 100 changes state: the returned filter replaces strSql and
		// listing restarts from page 1.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				Bundle bundle = data.getExtras(); // 查询条件
				strSql = bundle.getString("SQL");
				nCurrentPage = 1;
				ListZl();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each call makes a new wait dialog and overwrites waitDialog, so the handler cancels
	 * whichever dialog is current; the page requested is whatever nCurrentPage holds when the
	 * thread builds the URL.
	 */
	public void ListZl() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// The filter is URL-encoded twice, so the server must decode twice; a space
					// becomes "+" after the first pass and "%2B" after the second.
					String strTmpSql = URLEncoder.encode(
							URLEncoder.encode(strSql, "UTF-8"), "UTF-8");// 两次编码
					// Built by plain concatenation, so strServerIp must already include the scheme
					// and host; pageindex is the page being requested.
					String url = strServerIp
							+ "/houseAction!MobileList.action?"
							+ "plotbh="
							+ strPlotBh
							+ "&sql="
							+ strTmpSql
							+ "&pageindex="
							+ Integer.toString(nCurrentPage);

					// 声明一个HttpGet对象
					HttpGet get = new HttpGet(url);
					// 声明一个HttpClient对象，相当于打开一个浏览器
					HttpClient httpClient = new DefaultHttpClient();
					// 获得HttpResponse对象
					HttpResponse httpResponse = httpClient.execute(get);
					// 获取返回的数据
					String strResult = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");// 取出应答字符串
					// Expects a JSON object with iTotalPage, iCurrentPage and an aaData array; a
					// missing key or non-JSON body throws, is caught below and becomes message 3.
					JSONObject jsonResult = new JSONObject(strResult);

					// Both counters take the server's values, so the page the server reports
					// replaces the one requested.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");

					JSONArray jsonArray = jsonResult.getJSONArray("aaData");

					String strId;
					String strTitle;
					String strMessage;
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					// Every element must have each field read below; one missing field aborts the
					// whole page rather than skipping that row.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						strId = Integer.toString(jsonobject.getInt("id"));
						strTitle = jsonobject.getString("bh");
						// Joins the fields with CRLF into the text of the dialog shown when the
						// row is tapped. The area comes from JSON key "mzs" but is stored under
						// map key "mz".
						strMessage = "业主:"
								+ jsonobject.getString("name")
								+ "\r\n电话:"
								+ jsonobject.getString("phone")								
								+ "\r\n幢号:"
								+ jsonobject.getString("building")
								+ "\r\n单元:"
								+ jsonobject.getString("unit")
								+ "\r\n楼层:"
								+ jsonobject.getString("floor")
								+ "\r\n户型:"
								+ jsonobject.getString("hx")
								+ "\r\n面积:"
								+ jsonobject.getString("mzs")
								+ "\r\n房屋属性:"
								+ jsonobject.getString("sx")
								+ "\r\n房屋状态:"
								+ jsonobject.getString("zt");
						// 生成动态数组，加入数据
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("name", "业主:" + jsonobject.getString("name"));						
						map.put("phone", "电话:" + jsonobject.getString("phone"));						
						map.put("building", "幢号:" + jsonobject.getString("building"));						
						map.put("unit", "单元:" + jsonobject.getString("unit"));						
						map.put("floor", "楼层:" + jsonobject.getString("floor"));						
						map.put("hx", "户型:" + jsonobject.getString("hx"));						
						map.put("mz", "面积:" + jsonobject.getString("mzs"));						
						map.put("sx", "房屋属性:" + jsonobject.getString("sx"));						
						map.put("zt", "房屋状态:" + jsonobject.getString("zt"));						
						listNew.add(map);
					}
					// Hands the finished list to the main thread through message 2; listItem
					// itself is never changed on this thread.
					mHandler.obtainMessage(2, listNew).sendToTarget();// Handler中进行ListView添加
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);// Handler中进行报错提示
				}
			}
		}.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// 获取网络图片
	public Uri getFileUri(String url, String filename) {
		// Returns a file Uri for filename under wuyequan/adtffj on external storage, downloading
		// from url only when no file of that name exists yet. It returns null when storage is not
		// mounted or the download throws IOException. An existing file is reused by name whatever
		// url is passed.
		Uri uri = null;
		// 获取SD卡路径
		String strDir = Environment.getExternalStorageDirectory().getPath();
		// SD卡已经安装
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 判断指定目录是否存在,若不存在,则新建
			File dirFile = new File(strDir + "/wuyequan/adtffj");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(strDir + "/wuyequan/adtffj/" + filename);
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				try {
					URL myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect step is limited to 5000 ms; reads have no timeout set here.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Showing a Toast needs a thread with a Looper, so this branch expects to be called
			// from the main thread.
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return uri;
	}

	@Override
	public void onRefresh() {
		// Pull-down steps back one page; on page 1 it only ends the refresh animation without a
		// request. Clearing the adapter first hides the old rows while the load runs.
		if (nCurrentPage > 1) {
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		} else {
			listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Pull-up steps forward while below nTotalPage; on page 2 of 5 it requests page 3. On the
		// last page, or before any load when nTotalPage is still 0, it only stops the loading
		// indicator.
		if (nCurrentPage < nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		} else {
			listViewZl.stopLoadMore();
		}
	}
}
