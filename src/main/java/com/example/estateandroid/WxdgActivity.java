/*
 * Shows a paged list of repair orders fetched from a server and lets the user add, filter and
 * delete them. onCreate reads the login, plot and permission extras, sets up a Handler, the popup
 * menu and the list, then calls ListZl. ListZl fetches one page on a worker thread and posts
 * message 2 with the rows, or 3 on failure; the Handler then rebuilds the adapter and title on the
 * UI thread. Pull-down and load-more step nCurrentPage and call ListZl again, and results from the
 * add and find screens also reload. Dgdel deletes the row picked in the item dialog using strId
 * and nCurrentRow, which the click sets, and posts 5 or 6.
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

public class WxdgActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Rows bound to the list; each map holds id, title, message, author, manjz and flag. A
	 * successful load clears and refills it in place, and a successful delete removes one entry.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;
	XListView listViewZl;
	private Handler mHandler;
	/**
	 * Taken from the server's iTotalPage and 0 until the first load succeeds, so onLoadMore does
	 * nothing before then.
	 */
	int nTotalPage;
	/**
	 * Page to request next; ListZl overwrites it with the server's iCurrentPage, and message 3
	 * rolls it back to nListPage.
	 */
	int nCurrentPage;
	/**
	 * Page actually on screen, kept so a failed fetch can restore nCurrentPage.
	 */
	int nListPage = 1; // 列表当前显示的页
	/**
	 * Index into listItem of the last tapped row, which Dgdel reads.
	 */
	int nCurrentRow;
	PopupWindow popupWindow;
	/**
	 * Server id of the last tapped row, sent in the delete URL.
	 */
	String strId;
	
	String strServerIp;
	String strBh; // 所有者编号
	String strName; // 所有者名称
	String strKey; // 组合值
	String strPlotBh;
	/**
	 * In this class, Right_N "0" hides the add menu entry and Right_D "1" allows delete; both are
	 * compared with equals, so a missing extra throws NullPointerException.
	 */
	String strRight_N;
	String strRight_D;
	String strRight_T;
	Dialog waitDialog; // 等待对话框
	TextView textTitle;
	/**
	 * Filter clause returned by the find screen; ListZl replaces an empty value with a 30-day
	 * default and stores it back, so later pages keep the same filter.
	 */
	String strSql;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxdg);
		this.listItem = new ArrayList<HashMap<String, Object>>();

		// 允许在主线程访问网络
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// 获取传递的参数
		Bundle bundle = this.getIntent().getExtras();
		// getExtras is used without a null check, so the activity must be started with these
		// extras.
		this.strServerIp = bundle.getString("ServerIp");
		this.strBh = bundle.getString("Login_Bh");
		this.strName = bundle.getString("Login_Name");
		this.strKey = bundle.getString("Login_Key");
		this.strPlotBh = bundle.getString("Login_PlotBh"); // 小区编号
		this.strRight_N = bundle.getString("Right_N"); // 新增权限
		this.strRight_D = bundle.getString("Right_D"); // 删除权限
		this.strRight_T = bundle.getString("Right_T");
		this.nCurrentPage = 1; // 初始化当前页号
		this.strSql = ""; // 查询条件

		// 主题
		textTitle = (TextView) this.findViewById(R.id.textTitle);
		textTitle.setText("维修管理");

		// 定义Handler
		this.mHandler = new Handler() {
			// Runs on the UI thread because the Handler is built in onCreate. Codes: 2 = page
			// loaded (obj is the row list), 3 = load failed, 4 and 5 = remove the row in obj, 6 =
			// delete failed.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					if (waitDialog != null)
						waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					// Records the page now shown, which is the value message 3 restores.
					nListPage = nCurrentPage;
					textTitle.setText("维修管理     "
							+ Integer.toString(nCurrentPage) + "/"
							+ Integer.toString(nTotalPage) + "页");
					// A new adapter is built on each load; the four keys bind in order to the
					// three TextViews and the ImageView, and flag holds a drawable resource id.
					listItemAdapter = new SimpleAdapter(WxdgActivity.this,
							listItem, // 数据源
							R.layout.itemwxdg, // ListItem的XML布局实现
							new String[] { "title", "message", "author", "flag" },
							// 动态数组与ImageItem对应的子项
							new int[] { R.id.textViewItemTitle,
									R.id.textViewItemMessage,
									R.id.textViewItemAuthor, R.id.imageViewFlag }
					// ImageItem的XML文件里面的一个ImageView,三个TextView ID
					);
					// 添加并且显示
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					// Ends the pull indicators and stamps the refresh time only when a load
					// succeeds.
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					// 恢复显示原有页
					nCurrentPage = nListPage;
					// onRefresh and onLoadMore set the adapter to null before fetching, so the
					// previous adapter and rows are put back here.
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(WxdgActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 4:
				case 5:
					// HashMap.remove by value uses equals, so the first map with the same contents
					// as the deleted row goes.
					WxdgActivity.this.listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 6:
					Toast.makeText(WxdgActivity.this, "删除失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};

		// 弹出菜单
		ImageButton buttonRight = (ImageButton) this
				.findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses any popup still showing, so that only one exists per tap.
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				// 得到屏幕信息
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Sizes are in dp times density; for example, at density 2.0 the popup is 200x200
				// px and sits 14 px below the button.
				float scale = dm.density;
				// 加载布局
				View popupWindow_view = getLayoutInflater().inflate(
						R.layout.activity_popmenu, null, false);
				popupWindow = new PopupWindow(popupWindow_view,
						(int) (100 * scale), (int) (100 * scale), true);
				// 设置背景
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				// 设置菜单显示的位置
				popupWindow.showAsDropDown(v, 0, (int) (7 * scale));
				// 设置可以获得焦点
				popupWindow.setFocusable(true);
				// 设置可以触摸弹出框以外的区域
				popupWindow.setOutsideTouchable(true);
				// 更新popupWindow的状态
				popupWindow.update();

				// 添加
				LinearLayout menuButtonAdd = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuAdd);
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 销毁弹出框
						popupWindow.dismiss();

						// 打开新增页面
						Intent intent = new Intent();
						Bundle bundle = new Bundle();// 创建Bundle对象
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_Name", strName);
						intent.putExtras(bundle);
						intent.setClass(WxdgActivity.this, SetWxdgActivity.class);
						// Request 101: a RESULT_OK return reloads the current page with the same
						// filter.
						startActivityForResult(intent, 101);

					}
				});
				if (strRight_N.equals("0"))
					menuButtonAdd.setVisibility(android.widget.LinearLayout.GONE);

				// 查询
				LinearLayout menuButtonFind = (LinearLayout) popupWindow_view
						.findViewById(R.id.menuFind);
				menuButtonFind.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 销毁弹出框
						popupWindow.dismiss();

						// 打开查询页面
						Intent intent = new Intent();
						Bundle bundle = new Bundle();// 创建Bundle对象
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_Name", strName);
						intent.putExtras(bundle);
						intent.setClass(WxdgActivity.this,
								SetWxdgFindActivity.class);
						// Request 100: the result carries a new SQL filter and restarts at page 1.
						startActivityForResult(intent, 100);
					}
				});

			}
		});

		// 返回
		ImageButton buttonClose = (ImageButton) this
				.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WxdgActivity.this.finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true); // 允许加载
		listViewZl.setXListViewListener(this);
		// 添加监听器
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, // The AdapterView where
															// the click
															// happened.
					View view, // The view within the AdapterView that was
								// clicked
					int position, // The position of the view in the adapter.
					long id // The row id of the item that was clicked.
			) {
				// 第一行为列表头
				int index = position-1;
				// Also rejects footer positions past the last row.
				if (index < 0 || index >= listItem.size()) {
					System.out.println("found index>size error");
					return;
				}
				String strTitle = listItem.get(index).get("title").toString();
				String strMessage = listItem.get(index).get("message").toString();
				strId = listItem.get(index).get("id").toString();
				String strManjz=listItem.get(index).get("manjz").toString();
				nCurrentRow = index;
				// 弹出
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WxdgActivity.this);
				builder.setTitle(strTitle);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(strMessage);
				// Delete is offered only when manjz is empty (the row shows jftzwf) and the user
				// holds Right_D "1".
				if (strManjz.equals("")&&(strRight_D.equals("1"))) {
					builder.setPositiveButton("删  除",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// 删除服务器数据
									Dgdel();
								}
							});
				}
				builder.setNegativeButton("关  闭", null);
				builder.create().show();
			}
		});

		// 列表
		this.ListZl();
	}

	// 重写onActivityResult方法
	// 接收传回的参数
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled returns leave the list as it is.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				Bundle bundle = data.getExtras(); // 获得传过来的bundle
				strSql = bundle.getString("SQL");
				nCurrentPage = 1;
				this.ListZl();
			} else if (requestCode == 101) {
				this.ListZl();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 维修单列表
	public void ListZl() {
		// 显示等待框
		AlertDialog.Builder builder = new AlertDialog.Builder(WxdgActivity.this);
		builder.setMessage("正在获取数据，请稍候....!");
		// Kept in a field so the Handler can cancel it on message 2 or 3.
		waitDialog = builder.create();
		waitDialog.show();

		// The request and JSON parsing run off the UI thread, and results go back only through
		// mHandler; nTotalPage and nCurrentPage are written from this thread.
		new Thread() {
			@Override
			public void run() {
				try {

					// 默认查询条件
					if (strSql.equals("")) {
						// Default filter: rows whose rq is within the last 30 days.
						strSql = "where datediff(day,rq,getdate())<=30";
					}
					// 两次编码
					String encodeSql = URLEncoder.encode(URLEncoder.encode(
							strSql, "UTF-8"), "UTF-8");

					// 两次编码
					String encodename = URLEncoder.encode(strName, "UTF-8");
					encodename = URLEncoder.encode(encodename, "UTF-8");
					// 构造json链接
					String strJsonUrl = strServerIp
							+ "/wxdgAction!MobileListWy.action?plotbh="
							+ strPlotBh + "&loginbh=" + strBh + "&loginname="
							+ encodename + "&sql=" + encodeSql
							+ "&pageindex=" + Integer.toString(nCurrentPage);
					// HttpGet连接对象
					HttpGet httpRequest = new HttpGet(strJsonUrl);
					// A new client is built for each request.
					HttpClient httpClient = new DefaultHttpClient();
					// 取得HttpResponse
					HttpResponse httpResponse = httpClient
							.execute(httpRequest);
					// 取得返回的字符串
					String strResult = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					JSONObject jsonResult = new JSONObject(strResult);
					// The server's page numbers replace the requested ones, so the title and
					// paging bounds follow the server.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult
							.getJSONArray("aaData");
					JSONObject jsonobject;
					// 生成动态数组，加入数据
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonobject = jsonArray.getJSONObject(i);
						// Each field is read with get*, so one missing key throws JSONException
						// and the whole page fails with message 3.
						String id = Integer.toString(jsonobject
								.getInt("id"));
						String title = jsonobject
								.getString("wxdw").trim();
						String message = "单号:"
								+ jsonobject.getString("bh")
								+ "\r\n报修单号:"
								+ jsonobject.getString("bxdbh").trim()
								+ "\r\n维修情况:"
								+ jsonobject.getString("wxinfo").trim()
								+ "\r\n费用:"
								+ jsonobject.getString("jes")
								+ "\r\n维修员:"
								+ jsonobject.getString("manwx");
						String author="登记日期:"+ jsonobject.getString("rqzd");
						String manjz=jsonobject.getString("manjz").trim();
						// 生成动态数组，加入数据
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", id);
						map.put("title", title);
						map.put("message", message);
						map.put("author", author);
						map.put("manjz", manjz);
						// flag picks one of two drawables depending on whether manjz is empty.
						if (!manjz.equals(""))
							map.put("flag", R.drawable.jftzyf);
						else
							map.put("flag", R.drawable.jftzwf);
						listNew.add(map);
					}
					mHandler.obtainMessage(2, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in building the URL, the request, reading the body or parsing
					// ends here, and the Handler keeps the old page.
					mHandler.sendEmptyMessage(3);
				}

			}
		}.start();
	}

	// 信息删除
	public void Dgdel() {
		// 删除服务器数据
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			@Override
			public void run() {
				try {
					String strJsonUrl = strServerIp
							+ "/wxdgAction!MobileDelete.action?id="
							+ strId;
					// HttpGet连接对象
					HttpGet httpRequest = new HttpGet(strJsonUrl);
					HttpClient httpClient = new DefaultHttpClient();
					// Only HTTP 200 counts as success, and the response body is not read.
					if (httpClient.execute(httpRequest).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 删除成功，更新界面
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// 下载文件到SD卡，已存在则直接返回
	public Uri getFileUri(String url, String filename) {
		// Returns null when external storage isn't mounted or the download throws IOException;
		// otherwise it returns a file Uri.
		Uri flUri=null;
		String strDir = android.os.Environment.getExternalStorageDirectory()
				.getPath();

		if (android.os.Environment.MEDIA_MOUNTED
				.equals(android.os.Environment.getExternalStorageState())) {
			// Files are cached in wuyequan/adtffj under external storage, and the folder is
			// created on demand.
			File dirFile = new File(strDir + "/wuyequan/adtffj");

			if (!dirFile.exists())
				dirFile.mkdirs();
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
			return null;
		}
		// 构造文件对象。
		File file=new File(strDir+"/wuyequan/adtffj/"+filename);
		// An existing file of that name is returned without any download.
		if (file.exists())
			flUri = Uri.fromFile(file);
		else
		{
			try {
				URL myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				// Connect timeout is 5000 ms.
				conn.setConnectTimeout(5000);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				// 写入到文件
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				// Copies the stream in 1024-byte chunks until read returns -1.
				while ((len = is.read(buffer)) != -1) 
					fos.write(buffer, 0, len);
				is.close();
				fos.close();
				flUri = Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
		return flUri;
	}

	@Override
	public void onRefresh() {
		// Pull-down goes to the previous page, and page 1 just ends the indicator. For example,
		// from page 3 it requests page 2, and if that fails message 3 restores page 3.
		if (nCurrentPage > 1) {
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		} else
			listViewZl.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// Load-more goes to the next page until nTotalPage. With nTotalPage still 0, or on the
		// last page, it only stops the indicator.
		if (nCurrentPage < nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		} else
			listViewZl.stopLoadMore();
	}

}
