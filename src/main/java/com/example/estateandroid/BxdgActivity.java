/*
 * Shows one page at a time of records fetched as JSON from the server, with pull-down to go back a
 * page, pull-up to go forward, a popup menu for the add and find screens, and a tap that opens a
 * detail screen. ListZl, Dgsl and Dgdel each do their network call on a new thread and report back
 * to mHandler with a message code. The handler then updates listItem and the adapter on the UI
 * thread. nCurrentPage, nListPage, nTotalPage, nCurrentRow and strId are shared between the
 * listeners, the worker threads and the handler.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the XListView listener so that a pull-down runs onRefresh, which loads the previous
 * page, and a pull-up runs onLoadMore, which loads the next page.
 */
public class BxdgActivity extends Activity implements XListView.IXListViewListener {

	// 登录信息、查询条件及权限
	String strBh, strName, strSql, strKey, strPlotBh, strServerIp, strRight_N, strRight_D,
			strRight_T;
	private Handler mHandler; // 声明一个消息处理器对象
	SimpleAdapter listItemAdapter; // 自定义ListItem的适配器
	/**
	 * nCurrentPage is the page being requested, nListPage is the last page shown successfully,
	 * nTotalPage comes from the server, and nCurrentRow is the row tapped last.
	 */
	int nCurrentPage, nTotalPage, nCurrentRow, nListPage = 1;
	XListView listViewZl; // 数据列表
	TextView textTitle; // 标题
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); // 数据列表
	Dialog waitDialog;
	/**
	 * strSlbz is filled from the detail screen's result just before Dgsl runs; strId is set on
	 * each item tap and is read by Dgsl and Dgdel.
	 */
	String strSlbz, strId;
	PopupWindow popupWindow;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bxdg);
		// 解决安卓4.0以上的网络错误
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Relaxes the thread policy on API 14 and above so that StrictMode does not reject
			// network access.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The launching intent must carry these extras; without them bundle is null and the next
		// line throws.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strRight_N = bundle.getString("Right_N");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
		nCurrentPage = 1;
		// An empty strSql makes ListZl apply its default filter.
		strSql = "";
		textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText("报修管理");
		mHandler = new Handler() {
			public void handleMessage(Message msg) { // 处理消息
				// Codes 2 and 3 are load success and failure, 4 and 6 are accept success and
				// failure, and 5 and 7 are delete success and failure.
				switch (msg.what) {
				case 2:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					listItem.clear();
					// msg.obj is the fresh page list built by ListZl; it replaces the old rows
					// rather than being appended.
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					// Records this page as the one now on screen, so a later failed load can fall
					// back to it.
					nListPage = nCurrentPage;
					// Shows the position in the title, for example page 2 of 5 appears as "2/5".
					textTitle.setText("报修管理     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
					// The four keys map, in order, to the four view ids of the row layout; every
					// map built in ListZl carries these keys.
					listItemAdapter = new SimpleAdapter(BxdgActivity.this,
							listItem, // listItem是数据源
							R.layout.itembxdg, // listItem的XML实现
							// 动态数组与ImageItem对应的子项
							new String[] { "title", "message", "author",
									"logo" },
							// 列表项中三个TextView和一个ImageView的ID
							new int[] { R.id.textViewItemTitle,
									R.id.textViewItemMessage,
									R.id.textViewItemAuthor, R.id.imageLogo });
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					JspCalendar jsp = new JspCalendar();
					listViewZl.setRefreshTime(jsp.getDateTime());
					break;
				case 3:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					// Rolls back a page step that failed: if page 3 is shown and load more asks
					// for 4 and fails, nCurrentPage returns to 3.
					nCurrentPage = nListPage;
					// onRefresh and onLoadMore clear the adapter before loading, so it is
					// reattached here to show the previous rows again.
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(BxdgActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG)
							.show();
					break;
				case 4:
					// msg.obj is the same map object that sits in listItem, so changing it updates
					// that row in place once notifyDataSetChanged runs.
					HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
					mapRow.put("mansl", strBh);
					mapRow.put("logo",
							R.drawable.bxdglogoysl);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 5:
					// ArrayList.remove(Object) compares with HashMap.equals, so it removes the
					// first row whose content equals the captured map.
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 6:
					Toast.makeText(BxdgActivity.this, "受理失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(BxdgActivity.this, "删除失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		ImageButton buttonRight = (ImageButton) this.findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes any popup still open before building a new one, so only one menu is
				// showing at a time.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
				// 用于PopupWindow的View
				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.activity_popmenu, null, false);
				// 创建PopupWindow实例,宽高均为100dp
				popupWindow = new PopupWindow(popupWindow_view, (int)(100*scale),
						(int)(100*scale), true);
				// 设置背景，否则点击外部区域或Back键都无法关闭PopupWindow
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				// Drops the menu 7dp below the right button.
				popupWindow.showAsDropDown(v, 0, (int)(7*scale));
				// 可获取焦点，点击外部区域可关闭
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();

				LinearLayout menuButtonAdd = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuAdd);
				// 新增
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_Name", strName);
						intent.putExtras(bundle);
						intent.setClass(BxdgActivity.this,
								SetBxdgActivity.class);
						// Request code 101 makes onActivityResult reload the current page once the
						// add screen returns RESULT_OK.
						BxdgActivity.this.startActivityForResult(intent, 101);
					}
				});
				// A value of "0" for strRight_N hides the add entry, leaving only find.
				if(strRight_N.equals("0"))
				{
					menuButtonAdd.setVisibility(View.GONE);
				}

				LinearLayout menuButtonFind = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuFind);
				// 查询
				menuButtonFind.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_Name", strName);
						intent.putExtras(bundle);
						intent.setClass(BxdgActivity.this,
								SetBxdgFindActivity.class);
						// Request code 100 returns a new filter in the "SQL" extra.
						BxdgActivity.this.startActivityForResult(intent, 100);
					}
				});
			}
		});
		ImageButton buttonClose = (ImageButton) this.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BxdgActivity.this.finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Shifts the position down by one so the first data row is index 0; any position
				// outside listItem is ignored.
				position = position - 1;
				if (position < 0 || position >= listItem.size()) {
					System.out.println("found index>size error");
					return;
				}
				// Stores the row and id so that Dgsl or Dgdel can act on this row after the detail
				// screen returns.
				nCurrentRow = position;
				strId = listItem.get(position).get("id").toString();
				String strMansl = listItem.get(position).get("mansl").toString();
				String strMancl = listItem.get(position).get("mancl").toString();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("Rec_Id", strId);
				bundle.putString("ServerIp", strServerIp);
				bundle.putString("Login_PlotBh", strPlotBh);
				bundle.putString("Login_Bh", strBh);
				bundle.putString("Login_Name", strName);
				bundle.putString("Login_Key", strKey);
				// These values come from the non-display keys that ListZl puts into each row map.
				bundle.putString("Rqzd", listItem.get(position).get("rqzd")
						.toString());
				bundle.putString("Bxinfo", listItem.get(position).get("bxinfo")
						.toString());
				bundle.putString("Bh", listItem.get(position).get("bh")
						.toString());
				bundle.putString("Bxdw", listItem.get(position).get("title")
						.toString());
				bundle.putString("Mansl", strMansl);
				bundle.putString("Mancl", strMancl);
				bundle.putString("Slbz", listItem.get(position).get("slbz").toString());
				bundle.putString("Right_D", strRight_D);
				bundle.putString("Right_T", strRight_T);
				intent.putExtras(bundle);
				intent.setClass(BxdgActivity.this, BrowBxdgActivity.class);
				// Request code 102 returns "Rb", which onActivityResult uses to choose between
				// delete and accept.
				BxdgActivity.this.startActivityForResult(intent, 102);
			}
		});
		ListZl();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results other than RESULT_OK, such as the user backing out, change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				// 按新的查询条件从第一页重新查询
				Bundle b = data.getExtras();
				strSql = b.getString("SQL");
				// A new filter always starts again at page 1.
				nCurrentPage = 1;
				ListZl();
			} else if (requestCode == 101) {
				ListZl();
			} else if (requestCode == 102) {
				// 删除或受理报修单
				Bundle b = data.getExtras();
				String strRb = b.getString("Rb");
				// "1" deletes the tapped row; "2" accepts it using the Slbz value returned with
				// the result.
				if (strRb.equals("1")) {
					Dgdel();
				} else if (strRb.equals("2")) {
					strSlbz = b.getString("Slbz");
					Dgsl();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a wait dialog and then fetches page nCurrentPage with filter strSql on a worker
	 * thread; the result reaches the handler as message 2 or 3.
	 */
	public void ListZl() {
		// 加载提示框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		// Kept in a field so that handler cases 2 and 3 can cancel it.
		waitDialog = builder.create();
		waitDialog.show();
		new Thread() {
			public void run() {
				String strUrl;
				String strTmpSql;
				try {
					// Writes the default filter back into strSql, so later page loads keep using
					// it until a find result replaces it.
					if(strSql.equals(""))
					{
						strSql = "where mansl=''";
					}
					// The filter is URL-encoded twice, so "=" becomes "%3D" and then "%253D" in
					// the query string.
					strTmpSql = URLEncoder.encode(
							URLEncoder.encode(strSql, "UTF-8"), "UTF-8");
					strUrl = strServerIp
							+ "/bxdgAction!MobileListWy.action?plotbh="
							+ strPlotBh + "&sql=" + strTmpSql + "&pageindex="
							+ Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);

					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					JSONObject jsonResult = new JSONObject(resultString);

					// Page numbers are taken from the response, so the server can correct a
					// requested page that is out of range.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult
							.getJSONArray("aaData");
					String strId, strMansl, strTitle, strMessage, strAuthor, strMancl;
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();

					for (int ii = 0; ii < jsonArray.length(); ii++) {
						JSONObject jsonobject = jsonArray.getJSONObject(ii);
						strId = Integer.toString(jsonobject.getInt("id"));
						strTitle = jsonobject.getString("bxdw");
						strMessage = "单号:"
								+ jsonobject.getString("bh")
								+ "\r\n报修情况:"
								+ jsonobject.getString("bxinfo");
						strMancl = jsonobject.getString("mancl").trim();
						if (strMancl.equals("")) {
							// Keeps the first 16 characters of rqzd; a shorter value throws, and
							// the catch turns that into message 3.
							strAuthor = "登记日期:"
									+ jsonobject.getString("rqzd").substring(0,
											16) + "   维修:否";
						} else {
							strAuthor = "登记日期:"
									+ jsonobject.getString("rqzd").substring(0,
											16) + "   维修:是";
						}
						strMansl = jsonobject.getString("mansl").trim();
						HashMap<String, Object> map = new HashMap<String, Object>();
						
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("mansl", strMansl);
						map.put("mancl", strMancl);
						// A non-empty mansl picks the first logo, and handler case 4 switches a
						// row to that same logo after an accept.
						if (!strMansl.equals("")) {
							map.put("logo", R.drawable.bxdglogoysl);
						} else {
							map.put("logo", R.drawable.bxdglogonsl);
						}
						// 下面是非列表属性
						map.put("rqzd", jsonobject.getString("rqzd").trim());
						map.put("slbz", jsonobject.getString("slbz").trim());
						map.put("bh", jsonobject.getString("bh").trim());
						map.put("bxinfo", jsonobject.getString("bxinfo").trim());

						listNew.add(map);
					}
					// Hands the whole new page to the UI thread, because listItem and the views
					// are changed only in the handler.
					mHandler.obtainMessage(2, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether network, JSON or a missing field, ends up as message 3.
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	public void Dgsl() {
		// The row map is taken on the calling thread, so message 4 updates exactly the row that
		// was tapped.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {
					String strUrl;

					// Sent as a UTF-8 form body in a POST request.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("id", strId));
					nameValuePairs.add(new BasicNameValuePair("loginbh", strBh));
					nameValuePairs.add(new BasicNameValuePair("plotbh", strPlotBh));
					nameValuePairs.add(new BasicNameValuePair("loginname", strName));
					nameValuePairs.add(new BasicNameValuePair("slbz", strSlbz));
					strUrl = strServerIp + "/bxdgAction!MobileBxsl.action";
					HttpEntity requestHttpEntity = new UrlEncodedFormEntity(
							nameValuePairs, "UTF-8");
					HttpPost httpPost = new HttpPost(strUrl);
					httpPost.setEntity(requestHttpEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);

					// The response body is read and discarded; success is decided only by an HTTP
					// 200 status.
					EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(4, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(6);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(6);
				}
			}
		}.start();
	}
	
	public void Dgdel() {
		// Captured here for the same reason as in Dgsl, so that message 5 removes the tapped row.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {
					String strUrl;
					strUrl = strServerIp+ "/bxdgAction!MobileDelete.action?id="
							+ strId;
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					// A status of 200 removes the row through message 5; any other status, or an
					// exception, shows the message 7 toast.
					if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(5, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(7);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(7);
				}
			}
		}.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns a file Uri for fileName under a fixed folder on external storage, downloading it
	 * from url the first time; it returns null if storage is not mounted or the download throws.
	 */
	public Uri getFileUri(String url, String fileName) {
		Uri imguri = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File dirFile = new File(strDir + "/wuyequan/adtffj");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(strDir + "/wuyequan/adtffj/" + fileName);
			// An existing file is reused without checking whether it is complete.
			if (file.exists()) {
				return Uri.fromFile(file);
			}
			try {
				URL myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				// Waits at most 5000 ms to connect; reads have no timeout set.
				conn.setConnectTimeout(5000);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte[] buf = new byte[1024];
				while (true) {
					int len = is.read(buf);
					if (len == -1) {
						break;
					}
					fos.write(buf, 0, len);
				}
				is.close();
				fos.close();
				imguri = Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return imguri;
	}

	/**
	 * Goes back one page; on page 1 it only stops the refresh indicator.
	 */
	public void onRefresh() {
		// 加载上一页数据
		if (nCurrentPage > 1) {
			// Clears the list while loading; handler case 2 or 3 sets the adapter again.
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		} else {
			listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// 加载下一页数据
		if (nCurrentPage < nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		} else {
			listViewZl.stopLoadMore();
		}
	}
}
