/*
 * Shows a paged list of fee notices fetched as JSON from the server, and lets the user filter,
 * add, collect payment on or delete them. ListZl fetches one page on a worker thread and posts
 * message 3 (success) or 4 (failure) to mHandler, which rebuilds the list on the main thread.
 * Tapping a row stores its id and index in strId and nCurrentRow, and Dgskjz and Dgdel later read
 * those fields. Pull-down and load-more move nCurrentPage back or forward and refetch. nListPage
 * remembers the last page that loaded, so a failed fetch can roll the page back.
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
import java.text.DecimalFormat;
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

public class SfdgActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Most of these come from the login extras and are sent with each request. strSql is the
	 * filter clause passed to the server. strId is the id of the row tapped most recently.
	 */
	String strServerIp, strBh, strName, strKey, strPlotBh,strRight_N,strRight_D,strRight_T, strSql,strId;
	TextView textTitle;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	PopupWindow popupWindow;
	/**
	 * nCurrentPage is the page being requested, nTotalPage is the page count reported by the
	 * server, nCurrentRow is the index of the tapped row, and nListPage is the last page that was
	 * displayed successfully.
	 */
	int nCurrentPage, nTotalPage,nCurrentRow,nListPage=1;
	/**
	 * ListZl shows this dialog, and handler messages 3 and 4 cancel it.
	 */
	Dialog waitDialog;
	XListView listViewZl;
	/**
	 * Worker threads post results here so UI changes run on the main thread: 1 = collected, 3 =
	 * page loaded, 4 = load failed, 5 = deleted, 6 = collect failed, 7 = delete failed.
	 */
	private Handler mHandler;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sfdg);
		// Lifts StrictMode restrictions on the main thread. getFileUri does its network and file
		// I/O on whichever thread calls it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The activity must be started with an extras bundle; otherwise getString is called on
		// null.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strRight_N =bundle.getString("Right_N");
		strRight_D =bundle.getString("Right_D");
		strRight_T =bundle.getString("Right_T");
		
		// An empty filter makes ListZl substitute its default 30-day clause on the first load.
		nCurrentPage = 1;
		strSql = "";
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("缴费通知");
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The map in msg.obj is the same object stored in listItem, so changing it in
				// place and notifying the adapter updates the row. Once manjz is non-empty,
				// tapping the row no longer offers the collect or delete buttons.
				case 1:
					HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
					mapRow.put("manjz", strBh);
					mapRow.put("logo",R.drawable.sfdglogoyjz);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 3:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					// The list is refilled in place rather than replaced, because listItem is the
					// object the adapter reads. nListPage then records the page that actually
					// loaded.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					nListPage=nCurrentPage;
					// For example, page 2 of 5 makes the title end with "2/5" followed by the page
					// suffix.
					textTitle.setText("缴费通知     "
							+ Integer.toString(nCurrentPage) + "/"
							+ Integer.toString(nTotalPage) + "页");
					// 生成适配器，数组转换为list
					listItemAdapter = new SimpleAdapter(SfdgActivity.this,
							listItem,// 数据源
							R.layout.itemsfdg,
							new String[] { "title", "message", "author","logo"},
							new int[] { R.id.textViewItemTitle,
									R.id.textViewItemMessage,
									R.id.textViewItemAuthor ,
									R.id.imageLogo});
					// 添加并且显示
					listViewZl.setAdapter(listItemAdapter);
					// 停止刷新
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					// 每次都显示最新刷新时间
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 4:
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					// Rolls back the page change made by onRefresh or onLoadMore. For example,
					// load-more moves 2 to 3, the fetch fails, and the page returns to 2. The old
					// adapter is re-attached because those callbacks had set it to null; it is
					// still null if no load has succeeded yet.
					nCurrentPage=nListPage;
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(SfdgActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 5:
					// Removes the first entry equal to the deleted row's map, since HashMap
					// equality compares contents.
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					break;					
				case 6:
					Toast.makeText(SfdgActivity.this, "收款失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(SfdgActivity.this, "删除失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismisses any menu still open, so repeated taps do not stack popups.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.activity_popmenu, null, false);
				// Sizes are in dp scaled to pixels. At density 2.0 the popup is 200×200 px and
				// drops 14 px below the button.
				popupWindow = new PopupWindow(popupWindow_view,
						(int) (100 * scale), (int) (100 * scale),
						true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v, 0, (int) (7 * scale));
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
						intent.setClass(SfdgActivity.this,
								SetSfdgActivity.class);
						// Request code 101 makes onActivityResult reload the current page after a
						// notice is added.
						startActivityForResult(intent, 101);
					}
				});
				// A value of "0" for this permission hides the add entry.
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
						intent.setClass(SfdgActivity.this,
								SetSfdgFindActivity.class);
						// Request code 100 returns a filter clause under "SQL", which
						// onActivityResult applies.
						startActivityForResult(intent, 100);
					}
				});
			}
		});
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// 列表首行为下拉刷新头
				int i = position-1;
				if (i >= listItem.size()) {
					System.out.println("found index>size error");
				} else {
					final String  strTitle = listItem.get(i).get("title").toString();
					final String  strMessage = listItem.get(i).get("message").toString();
					final String  strManjz = listItem.get(i).get("manjz").toString();
					// These two fields are read later by Dgskjz and Dgdel, so they must be set
					// before either action runs.
					strId = listItem.get(i).get("id").toString();
					nCurrentRow = i; 
					AlertDialog.Builder builder = new AlertDialog.Builder(SfdgActivity.this);
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					// Collect and delete are offered only for rows with an empty manjz, and each
					// button also needs its permission value to be "1".
					if (strManjz.equals("") ) {
						if (strRight_T.equals("1")) {
							builder.setPositiveButton("收  款", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									AlertDialog.Builder builderCheck = new AlertDialog.Builder(SfdgActivity.this);
									builderCheck.setTitle("提示");
									builderCheck.setIcon(android.R.drawable.ic_dialog_info);
									builderCheck.setMessage("确认收款吗?");
									builderCheck.setPositiveButton("是",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Dgskjz();
										}
									});
									builderCheck.setNegativeButton("否", null);
									builderCheck.create().show();
									// The confirmation dialog is built on its own, so dismissing
									// the first dialog does not close it.
									dialog.dismiss();
								}
							});						
						}  
						if (strRight_D.equals("1")) {
							builder.setNeutralButton("删  除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									Dgdel();
								}
							});							
						}
					}					
					builder.setNegativeButton("关  闭", null);
					builder.create().show();
				}
			}
		});
		// Loads page 1 with the default filter as soon as the views are wired up.
		ListZl();
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				// 接收查询条件
				strSql = data.getExtras().getString("SQL");
				// A new filter restarts from page 1. After an add (code 101), the current page is
				// reloaded as it is.
				nCurrentPage = 1;
				// 然后获取数据
				ListZl();
			} else if (requestCode == 101) {
				// 新增收费单通知
				// 刷新
				ListZl();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	// 获取账单
	public void ListZl() {
		// 显示等待窗口
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The wait dialog is shown before the worker thread starts and is cancelled only when
		// message 3 or 4 arrives.
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();
		new Thread() {
			public void run() {
				try {
					// The default clause is written back into strSql, so later pages and refreshes
					// reuse it.
					if (strSql.equals("")) {
						strSql = "where datediff(day,rqzd,getdate())<=30";
					}
					// The text is encoded twice, so the server must decode it twice. For example,
					// a space becomes "+" after the first pass and "%2B" after the second, and "<"
					// becomes "%3C" and then "%253C".
					String strTmpSql = URLEncoder.encode(
							URLEncoder.encode(strSql, "UTF-8"), "UTF-8");
					String baseUrl = strServerIp
							+ "/sfdgAction!MobileListWy.action?plotbh="
							+ strPlotBh + "&sql=" + strTmpSql + "&pageindex="
							+ Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					// 以下开始JSON，解析数据
					JSONObject jsonResult = new JSONObject(resultString);
					// The server's values overwrite the local page state, so an out-of-range page
					// request is corrected to whatever page the server returned.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult
							.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					// Each array element becomes one row map with the keys id, title, message,
					// author, manjz and logo. A missing key throws, and the whole page then fails
					// with message 4.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("sfrb").trim();
						// Pattern "0" prints whole numbers using half-even rounding: 3.0 → "3",
						// 2.5 → "2", 3.5 → "4".
						DecimalFormat df = new DecimalFormat("0");
						String strMessage = "单号:"
								+ jsonobject.getString("bh").trim()
								+ "\r\n房号:"
								+ jsonobject.getString("khbh").trim()
								+ "\r\n姓名:"
								+ jsonobject.getString("name").trim() + "\r\n";
						// The message body depends on the title. Water and electricity show meter
						// readings, quantity and unit price. Two other types show a date range,
						// months, area and unit price. Repairs show the date and an order number.
						// Any other title shows the date range, months and unit price.
						if (strTitle.equals("水费")) {
							strMessage += "起止表数:"
									+ jsonobject.getString("rqstart").trim()
									+ " 至 "
									+ jsonobject.getString("rqend").trim()
									+ "\r\n数量:" + jsonobject.getString("sls")
									+ " 吨\r\n单价:"
									+ jsonobject.getString("djs") + " 元/吨\r\n金额:"
									+ jsonobject.getString("jes") + "元";
						} else if (strTitle.equals("电费")) {
							strMessage += "起止表数:"
									+ jsonobject.getString("rqstart").trim()
									+ " 至 "
									+ jsonobject.getString("rqend").trim()
									+ "\r\n数量:" + jsonobject.getString("sls")
									+ " 度\r\n单价:"
									+ jsonobject.getString("djs") + " 元/度\r\n金额:"
									+ jsonobject.getString("jes") + "元";
						} else if (strTitle.equals("物业费")
								|| strTitle.equals("能耗费")) {
							strMessage += "起止日期:"
									+ jsonobject.getString("rqstart") + " 至  "
									+ jsonobject.getString("rqend") + "\r\n月数:"
									+ df.format(jsonobject.getDouble("sl"))
									+ "\r\n面积:"
									+ jsonobject.getString("mzs")
									+ " 平方\r\n单价:"
									+ jsonobject.getString("djs")
									+ " 元/平方\r\n金额:"
									+ jsonobject.getString("jes") + "元";
						} else if (strTitle.equals("维修费")) {
							strMessage += "日期:"
									+ jsonobject.getString("rqzd") + "\r\n维修单号:"
									+ jsonobject.getString("ysdbh").trim()
									+ "\r\n金额:"
									+ jsonobject.getString("jes") + "元";
						} else {
							strMessage += "起止日期:"
									+ jsonobject.getString("rqstart") + " 至  "
									+ jsonobject.getString("rqend") + "\r\n月数:"
									+ df.format(jsonobject.getDouble("sl"))
									+ "\r\n单价:"
									+ jsonobject.getString("djs") + " 元"
									+ "\r\n金额:"
									+ jsonobject.getString("jes") + "元";
						}
						String strAuthor = "登记日期:"
								+ jsonobject.getString("rqzd").trim();
						String strManjz = jsonobject.getString("manjz")
								.trim();
						// 使用HashMap将数据添加到Item
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("manjz", strManjz);
						// A non-empty manjz marks the notice as already recorded, and the logo is
						// chosen to match.
						if (!strManjz.equals("")) {
							map.put("logo", R.drawable.sfdglogoyjz);
						} else {
							map.put("logo", R.drawable.sfdglogonjz);
						}
						listNew.add(map);
					}
					// 发送消息（生成适配器、列表显示）
					mHandler.obtainMessage(3, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// 发送获取失败消息
					mHandler.sendEmptyMessage(4);
				}
			}
		}.start();
	}
	// 收款记账
	public void Dgskjz() {
		// The row map is captured on the calling thread so the handler can update that exact row.
		// strId, however, is read inside the worker when the URL is built.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {
					// The login name is encoded twice, the same way as the filter in ListZl.
					String strTmpName = URLEncoder.encode(
							URLEncoder.encode(strName, "UTF-8"), "UTF-8");
					String baseUrl = strServerIp
							+ "/sfdgAction!MobileSkjz.action?id="
							+ strId + "&plotbh=" + strPlotBh + "&loginbh="
							+ strBh + "&loginname=" + strTmpName;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
					// Only HTTP 200 counts as success and sends message 1. Any other status, or an
					// exception, sends message 6.
					if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(1, mapRow).sendToTarget();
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
	// 通知单删除
	public void Dgdel() {
		// Follows the same pattern as Dgskjz: it captures the row, calls the server with strId,
		// then sends message 5 on HTTP 200 or message 7 otherwise.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {
					String baseUrl = strServerIp
							+ "/sfdgAction!MobileDelete.action?id="+ strId;
					HttpGet httpGet = new HttpGet(baseUrl);
					HttpClient httpClient = new DefaultHttpClient();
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
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Caches downloads under a fixed folder on external storage. An existing file is returned
	 * without any network access. Otherwise the file is downloaded on the calling thread with a
	 * 5-second connect timeout. Returns null when storage is not mounted (after showing a toast)
	 * or when an IOException occurs.
	 */
	public Uri getFileUri(String url, String filename) {
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File dirFile = new File(strDir + "/wuyequan/adtffj");
			// 如果目录不存在，创建这个目录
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
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies in 1 KB chunks until read returns -1 at end of stream.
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
			Toast.makeText(SfdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG)
					.show();
			uri = null;
		}
		return uri;
	}
	@Override
	public void onRefresh() {
		// Pull-down goes back one page. On page 1 it only ends the refresh animation. Clearing the
		// adapter empties the list while the fetch runs.
		if (nCurrentPage > 1) {
			listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage - 1;
			ListZl();
		} else {
			// 停止刷新
			listViewZl.stopRefresh();
		}
	}
	@Override
	public void onLoadMore() {
		// Load-more advances one page until nTotalPage is reached, after which it only ends the
		// footer animation.
		if (nCurrentPage < nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage + 1;
			ListZl();
		} else {
			listViewZl.stopLoadMore();
		}
	}
}
