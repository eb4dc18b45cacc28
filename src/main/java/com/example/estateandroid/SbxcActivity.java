/*
 * Shows a paged list of records fetched as JSON from a server and lets the user browse pages,
 * filter, add and delete them. ListZl builds the request from strServerIp, strPlotBh, strSql and
 * nCurrentPage on a worker thread, then posts message 2 with the new rows or 3 on failure to
 * mHandler, which rebuilds the adapter on the UI thread. Pull-to-refresh and load-more change
 * nCurrentPage and call ListZl again. The popup menu starts a filter screen (request 100) and an
 * add screen (request 101), and onActivityResult reloads after either. Tapping a row stores strId
 * and nCurrentRow, which Dgdel then reads to delete that row and report back through messages 5 or
 * 6.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SbxcActivity extends Activity implements
		XListView.IXListViewListener {
	String strServerIp;
	String strBh;
	String strKey;
	String strName;
	String strPlotBh;
	/**
	 * Right_N "0" hides the add entry and Right_D "1" shows the delete button; both are read with
	 * equals, so these extras must be present.
	 */
	String strRight_N;
	String strRight_D;
	String strRight_T;
	private Handler mHandler;
	Dialog waitDialog;
	PopupWindow popupWindow;
	TextView textTitle;
	XListView listViewZl;
	/**
	 * Page to request next; ListZl overwrites it with the server's iCurrentPage, and a failed load
	 * resets it to nListPage.
	 */
	int nCurrentPage;
	/**
	 * Last page count reported by the server; onLoadMore stops advancing once nCurrentPage reaches
	 * it.
	 */
	int nTotalPage;
	/**
	 * Id of the last tapped row, read by Dgdel when it builds the delete URL.
	 */
	String strId;
	/**
	 * Filter clause sent to the server; when empty, ListZl replaces it with a default 30-day
	 * clause that then stays for later pages.
	 */
	String strSql;
	/**
	 * Index in listItem of the last tapped row; Dgdel captures that row's map.
	 */
	int nCurrentRow;
	/**
	 * Last page that loaded successfully, used to roll nCurrentPage back when a load fails.
	 */
	int nListPage=1;

	SimpleAdapter listItemAdapter;
	/**
	 * Rows backing the adapter; it is changed only inside mHandler, so all changes happen on the
	 * UI thread.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sbxc);
		// On API 14 and above, this removes all StrictMode thread-policy checks for the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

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
		strSql = "";

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("设备巡查");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// On success, the rows are swapped in place and the page is recorded as shown. The
				// title then reads, for example, "3/7" for page 3 of 7, and both pull indicators
				// are stopped.
				case 2:
					if (waitDialog != null)
						waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					nListPage = nCurrentPage;
					textTitle.setText("设备巡查     "
							+ Integer.toString(nCurrentPage) + "/"
							+ Integer.toString(nTotalPage) + "页");
					listItemAdapter = new SimpleAdapter(SbxcActivity.this,
							listItem, R.layout.itemsbxc, new String[] { "title",
									"message", "author" }, new int[] {
									R.id.textViewItemTitle,
									R.id.textViewItemMessage,
									R.id.textViewItemAuthor });
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// On failure, the page number rolls back. For example, a load-more from page 2
				// that fails at page 3 leaves nCurrentPage at 2. The old adapter is reattached
				// because onRefresh and onLoadMore detached it.
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					nCurrentPage = nListPage;
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(SbxcActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				// msg.obj is the map Dgdel captured, so the row is removed by equality and not by
				// a possibly stale index.
				case 5:
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 6:
					Toast.makeText(SbxcActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is rebuilt on every tap; any previous one is dismissed first.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Sizes are given in dp and scaled by density; at a density of 2.0, the 100 by 100
				// popup becomes 200 by 200 pixels, shown 14 pixels below the button.
				float scale = dm.density;
				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.activity_popmenu, null, false);
				popupWindow = new PopupWindow(popupWindow_view,
						(int) (100.0f * scale), (int) (100.0f * scale), true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v, 0, (int) (7.0f * scale));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();
				LinearLayout menuButtonAdd = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuAdd);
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
						intent.setClass(SbxcActivity.this,
								SetSbxcActivity.class);
						// Request code 101 makes onActivityResult reload the current page once the
						// add screen returns RESULT_OK.
						startActivityForResult(intent, 101);
					}
				});
				if (strRight_N.equals("0")) {
					menuButtonAdd.setVisibility(View.GONE);
				}
				LinearLayout menuButtonFind = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuFind);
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
						intent.setClass(SbxcActivity.this,
								SetSbxcFindActivity.class);
						// Request code 100 makes onActivityResult take the "SQL" extra as the new
						// filter and restart at page 1.
						startActivityForResult(intent, 100);
					}
				});
			}
		});

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SbxcActivity.this.finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list's position is one ahead of the index into listItem, so position 1 maps
				// to index 0; positions past the last row are only logged.
				int i = position - 1;
				if (i >= listItem.size()) {
					System.out.println("found index>size error");
				} else {
					String strTitle = listItem.get(i).get("title").toString();
					String strMessage = listItem.get(i).get("message")
							.toString();
					// strId and nCurrentRow are saved here because the delete button's callback
					// calls Dgdel, which takes no arguments.
					strId = listItem.get(i).get("id").toString();
					nCurrentRow = i;
					AlertDialog.Builder builder = new AlertDialog.Builder(SbxcActivity.this);
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					if (strRight_D.equals("1")) {
						builder.setPositiveButton("删  除",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										Dgdel();
									}
								});
					}
					builder.setNegativeButton("关  闭", null);
					builder.create().show();
				}
			}

		});
		// The first load uses page 1 and the empty filter, which becomes the default clause.
		ListZl();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results other than RESULT_OK are ignored, so cancelling either screen leaves the list
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				strSql = intent.getExtras().getString("SQL");
				nCurrentPage = 1;
				ListZl();
			} else if (requestCode == 101) {
				ListZl();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Shows a wait dialog and fetches nCurrentPage on a new thread; the dialog is cancelled only
	 * by handler cases 2 and 3, so every path must post one of them.
	 */
	public void ListZl() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();
		new Thread() {
			public void run() {
				try {
					if (strSql.equals("")) {
						// default filter: records from the last 30 days
						strSql = "where datediff(day,rq,getdate())<=30";
					}
					// The filter is URL-encoded twice; for example, "<" becomes "%3C" and then
					// "%253C".
					String strTmpSql = URLEncoder.encode(URLEncoder.encode(
							strSql, "UTF-8"), "UTF-8");
					String url = strServerIp
							+ "/sbxcAction!MobileList.action?plotbh="
							+ strPlotBh + "&sql=" + strTmpSql + "&pageindex="
							+ Integer.toString(nCurrentPage);
					HttpGet get = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(get);
					String resultString = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					JSONObject jsonResult = new JSONObject(resultString);
					// Missing keys or a non-JSON body throw JSONException, which the catch turns
					// into message 3.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult.getJSONArray("aaData");
					
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					// Each record becomes a map with id, title, message and author; the message
					// fields are joined with CRLF so the item shows one field per line.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer
								.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("sbbh");
						String strMessage = "单号:"
								+ jsonobject.getString("bh") + "\r\n设备名称:"
								+ jsonobject.getString("sbmc") + "\r\n时间:"
								+ jsonobject.getString("sj") + "\r\n巡查情况:"
								+ jsonobject.getString("xcinfo") + "\r\n处理情况:"
								+ jsonobject.getString("clinfo");
						String strAuthor = "登记日期:"
								+ jsonobject.getString("rqzd") + "    制单:"
								+ jsonobject.getString("manzd");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						listNew.add(map);
					}
					// The new list goes to the handler, which makes the changes to listItem on the
					// UI thread.
					mHandler.obtainMessage(2, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Deletes the row at nCurrentRow. The row's map is taken on the UI thread before the thread
	 * starts, so message 5 removes exactly the row that was tapped.
	 */
	public void Dgdel() {
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {
					String url = strServerIp
							+ "/sbxcAction!MobileDelete.action?id=" + strId;
					HttpGet get = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					// Only HTTP 200 counts as success; the response body is not read.
					if (httpClient.execute(get).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(5, mapRow).sendToTarget();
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

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns a file URI for name under a fixed external-storage folder. If the file already
	 * exists, it is returned without any network access. Otherwise it is downloaded from url,
	 * blocking the calling thread. The result is null after an IOException, and also null, with a
	 * toast, when storage is not mounted.
	 */
	@SuppressLint("SdCardPath")
	public Uri getFileUri(String url, String name) {
		Uri uri = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File dirFile = new File(strDir + "/wuyequan/adtffj");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(strDir + "/wuyequan/adtffj/" + name);
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect wait is limited, to 5000 ms; reads have no timeout set
					// here.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte buf[] = new byte[1024];
					while (true) {
						int len = is.read(buf);
						// read returns -1 at end of stream, so both streams are closed and the
						// finished file's URI is returned.
						if (len == -1) {
							is.close();
							fos.close();
							return Uri.fromFile(file);
						}
						fos.write(buf, 0, len);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		return uri;
	}

	/**
	 * Pulling down steps back one page; on page 1 it only stops the indicator. The adapter is
	 * detached while loading, and handler cases 2 or 3 attach it again.
	 */
	public void onRefresh() {
		if (nCurrentPage > 1) {
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		} else {
			listViewZl.stopRefresh();
		}
	}

	/**
	 * Loading more steps forward one page; with nCurrentPage 3 and nTotalPage 3, it only stops the
	 * indicator.
	 */
	public void onLoadMore() {
		if (nCurrentPage < nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		} else {
			listViewZl.stopLoadMore();
		}
	}
}
