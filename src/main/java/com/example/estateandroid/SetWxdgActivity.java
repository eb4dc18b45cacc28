/*
 * Records a repair job and posts it to the server; the job holds a house number, an optional
 * repair-order number, a description, an amount and a repairer. Two lookups fill fields on
 * background threads and report to mHandler. GetZg runs once at start to fetch staff names, and
 * GetBxd runs on each press to fetch open repair orders for the typed house number. mHandler runs
 * on the UI thread and opens the matching chooser through SelZg or SelBxd. bGetZg and bGetBxd mark
 * finished lookups, and the wait flags make a chooser requested before its data arrives open later
 * from the handler. A successful save sets RESULT_OK for the caller.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class SetWxdgActivity extends Activity {
	/**
	 * The handler is created on the main thread in onCreate, so handleMessage runs there. Its
	 * codes are: 0x01 orders loaded, 0x02 staff loaded, 0x03 staff failed, 0x04 orders failed.
	 */
	private Handler mHandler;
	EditText editTextKhbh;
	EditText editTextBxdbh;
	EditText editTextWxinfo;
	EditText editTextJe;
	EditText editTextManwx;

	/**
	 * Each row holds an order number and its house number, and the view array holds that order's
	 * three-line label at the same index. Only the first nBxdCount entries are current. Both
	 * arrays start at 500 and are replaced together when a reply is longer.
	 */
	String[][] strBxdXmList = new String[500][2];
	String[] strBxdXmListView = new String[500];
	int nBxdCount;
	/**
	 * Staff names, of which only the first nZgCount are current; the array starts at 100 and is
	 * replaced when a reply is longer.
	 */
	String[] strZgXmList = new String[100];
	int nZgCount;

	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	/**
	 * These three hold the pick made in an open chooser until its OK button copies them into the
	 * fields.
	 */
	String strXzBxd;
	String strXzKhbh;
	String strXzZg;
	/**
	 * Each flag is cleared when a fetch starts and set only after the whole reply has been parsed,
	 * so a chooser never reads a half-filled list.
	 */
	boolean bGetBxd;	
	boolean bGetZg;
	/**
	 * A wait flag is set when the user asks for a chooser before its data is loaded. While it is
	 * set, the select methods return at once, and the handler clears it before opening the
	 * chooser.
	 */
	boolean bWaitShowSelBxdDialog = false;
	boolean bWaitShowSelZgDialog = false;
	boolean bGetZgFail = false; // 获取员工失败，再次选择时重新获取

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_wxdg);

		// 解决4.0以后的网络问题
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ThreadPolicy policy = new ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		editTextKhbh = (EditText) findViewById(R.id.editTextKhbh);
		editTextBxdbh = (EditText) findViewById(R.id.editTextBxdbh);
		editTextWxinfo = (EditText) findViewById(R.id.editTextWxinfo);
		editTextJe = (EditText) findViewById(R.id.editTextJe);
		editTextManwx = (EditText) findViewById(R.id.editTextManwx);
		
		Bundle bd = this.getIntent().getExtras();
		strLoginBh = bd.getString("Login_Bh");
		strLoginName = bd.getString("Login_Name");
		strPlotBh = bd.getString("Login_PlotBh");
		strServerIp = bd.getString("ServerIp");

		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// A loaded order list always opens its chooser, because orders are fetched only
				// when the user asks. The flag is cleared first because SelBxd returns early while
				// it is set.
				case 0x01:
					if (bWaitShowSelBxdDialog) {
						bWaitShowSelBxdDialog = false;
					}
					SelBxd();
					break;
				// Staff are fetched at startup without being asked for, so the chooser opens only
				// if the user pressed select while the fetch was still running.
				case 0x02:
					if (bWaitShowSelZgDialog) {
						bWaitShowSelZgDialog = false;
						SelZg();
					}
					break;
				case 0x03:
					// Marking the failure makes the next SelZg call start a new fetch instead of
					// waiting for one that will never report.
					bWaitShowSelZgDialog = false;
					bGetZgFail = true;
					Toast.makeText(SetWxdgActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				case 0x04:
					Toast.makeText(SetWxdgActivity.this, "获取报修单资料失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every field is trimmed, so blank-only input counts as empty; the repair-order
				// number may stay empty and is not checked.
				String strKhbh = editTextKhbh.getText().toString().trim();
				String strBxdbh = editTextBxdbh.getText().toString().trim();
				String strWxinfo = editTextWxinfo.getText().toString().trim();
				String strJe = editTextJe.getText().toString().trim();
				String strManwx = editTextManwx.getText().toString().trim();

				if (strKhbh.equals("")) {
					new AlertDialog.Builder(SetWxdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("房号不能为空").setPositiveButton("确定", null).create().show();
					return;
				}
				if (strWxinfo.equals("")) {
					new AlertDialog.Builder(SetWxdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("维修情况不能为空").setPositiveButton("确定", null).create().show();
					return;
				}
				if (strManwx.equals("")) {
					new AlertDialog.Builder(SetWxdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("维修员不能为空").setPositiveButton("确定", null).create().show();
					return;
				}
				// An empty amount is sent as "0.00". Otherwise the text must parse as a Double:
				// "12.5" passes and "abc" shows a dialog and returns. The parsed value is
				// discarded, and the trimmed text is sent as typed.
				if (strJe.equals("")) {
					strJe = "0.00";
				} else {
					try {
						Double.valueOf(strJe);
					} catch (Exception e) {
						new AlertDialog.Builder(SetWxdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
								.setMessage("金额必须是数字").setPositiveButton("确定", null).create().show();
						return;
					}
				}

				BasicNameValuePair khbh = new BasicNameValuePair("khbh", strKhbh);
				BasicNameValuePair bxdbh = new BasicNameValuePair("bxdbh", strBxdbh);
				BasicNameValuePair loginbh = new BasicNameValuePair("loginbh", strLoginBh);
				BasicNameValuePair plotbh = new BasicNameValuePair("plotbh", strPlotBh);
				BasicNameValuePair wxinfo = new BasicNameValuePair("wxinfo", strWxinfo);
				BasicNameValuePair je = new BasicNameValuePair("je", strJe);
				BasicNameValuePair manwx = new BasicNameValuePair("manwx", strManwx);
				
                BasicNameValuePair loginname = new BasicNameValuePair("loginname", strLoginName);

				final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(khbh);
				pairs.add(bxdbh);
				pairs.add(loginbh);
				pairs.add(plotbh);
				pairs.add(wxinfo);
				pairs.add(je);
				pairs.add(manwx);
				pairs.add(loginname);
				
				// The server address extra is a plain prefix, so it must already hold scheme and
				// host.
				final String strUrl = strServerIp + "/wxdgAction!MobileSave.action";
				// The button is disabled so that a second tap cannot save the same job twice; only
				// the unknown-receiver reply or a failure re-enables it.
				buttonOk.setEnabled(false);
				new Thread() {
					public void run() {
						final HttpEntity requestHttpEntity;
						try {
							requestHttpEntity = new UrlEncodedFormEntity(pairs, "UTF-8");

							HttpPost httpPost = new HttpPost(strUrl);
							// 将请求实体设置到httpPost对象中
							httpPost.setEntity(requestHttpEntity);

							HttpClient client = new DefaultHttpClient();
							HttpResponse response = client.execute(httpPost);
							// 普通HTTP流
							HttpEntity responseHttpEntity = response.getEntity();
							final String retSrc = EntityUtils.toString(responseHttpEntity, "UTF-8");
							
							runOnUiThread(new Runnable() {
								public void run() {
									if (isFinishing()) return;	//界面已关闭则不再显示对话框
									// As on the message screen, NO_FOUND_JSBH keeps the screen
									// open and lets the user retry; every other body is shown as
									// the final message.
									if (retSrc.equals("NO_FOUND_JSBH")) {
										buttonOk.setEnabled(true);
										new AlertDialog.Builder(SetWxdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
												.setMessage("接收人不存在，请检查").setPositiveButton("确定", null).create().show();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(SetWxdgActivity.this);
										builder.setTitle("提示");
										builder.setIcon(android.R.drawable.ic_dialog_info);
										builder.setMessage(retSrc);
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												finish();
											}
										});
										builder.create().show();
										// The result is recorded as soon as a final reply arrives,
										// so the caller gets RESULT_OK however the screen closes
										// afterwards.
										setResult(RESULT_OK); 
									}
								}
							});
						} catch (Exception e) {
							// Network, encoding or read failures re-enable the button on the UI
							// thread so the save can be retried.
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									buttonOk.setEnabled(true);
									Toast.makeText(SetWxdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}.start();
			}
		});

		Button buttonSelZg = (Button) findViewById(R.id.buttonSelZg);
		buttonSelZg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The chooser opens at once if staff are loaded; otherwise SelZg waits for the
				// startup fetch.
				SelZg();
			}
		});
		
		Button buttonSelBxd = (Button) findViewById(R.id.buttonSelBxd);
		buttonSelBxd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				System.out.println("bxd");
				// The press only starts the fetch; the chooser is opened by the handler when
				// message 0x01 arrives, using the house number typed at that moment.
				GetBxd();
			}
		});

		// Staff are prefetched here so the chooser is usually ready by the time it is needed.
		GetZg();
	}

	/**
	 * The flag and count are reset at the start of the thread, so a SelZg call made during the
	 * fetch takes the waiting path. The reply must be a JSON array of objects with a name field;
	 * e.g. [{"name":" A "}] leaves "A" at index 0 and nZgCount 1.
	 */
	public void GetZg() {
		new Thread() {
			public void run() {
				try {
					bGetZg = false;
					nZgCount = 0;
					String strUrl = strServerIp + "/zgdaAction!MobileList.action?plotbh=" + strPlotBh;
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

					JSONArray jsonArray = new JSONArray(strResult);

					// The array is replaced only when the reply outgrows it, and the first 50
					// slots are then blanked before the names are written.
					if (jsonArray.length() > strZgXmList.length) strZgXmList = new String[jsonArray.length()];
					for (int i = 0; i < 50; i++) {
						strZgXmList[i] = "";
					}
					// The count is set before the fill loop, but bGetZg stays false if any element
					// fails to parse, and that case reports 0x03 instead.
					nZgCount = jsonArray.length();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);

						strZgXmList[i] = jsonobject.getString("name").trim();
					}
					bGetZg = true;
					mHandler.sendEmptyMessage(0x02);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0x03);
				}
			}
		}.start();
	}
	
	/**
	 * The current house number is URL-encoded into the query, so spaces and Chinese text survive.
	 * Each reply object must carry bh, bxdw and rq; for example bh "B1", bxdw "3-101" and rq "d"
	 * give the label "单号:B1\r\n房号:3-101\r\n日期:d".
	 */
	public void GetBxd() {
		new Thread() {
			public void run() {
				try {
					bGetBxd = false;
					nBxdCount = 0;
					String strKhbh = editTextKhbh.getText().toString().trim();					
					String strUrl = strServerIp + "/bxdgAction!MobileListWclBxd.action?plotbh=" + strPlotBh + "&khbh=" + URLEncoder.encode(strKhbh, "UTF-8");
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

					JSONArray jsonArray = new JSONArray(strResult);
					
					// The length check uses the view array, and both arrays are replaced together
					// so their indexes stay aligned.
					if (jsonArray.length() > strBxdXmListView.length) {
						strBxdXmList = new String[jsonArray.length()][2];
						strBxdXmListView = new String[jsonArray.length()];
					}
					for (int i = 0; i < 500; i++) {
						strBxdXmList[i][0] = "";
						strBxdXmList[i][1] = "";
						strBxdXmListView[i] = "";
					}					
					nBxdCount = jsonArray.length();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);

						strBxdXmList[i][0] = jsonobject.getString("bh").trim();
						strBxdXmList[i][1] = jsonobject.getString("bxdw").trim();
						strBxdXmListView[i] = "单号:" + jsonobject.getString("bh").trim() + "\r\n房号:" + jsonobject.getString("bxdw").trim() + "\r\n日期:" + jsonobject.getString("rq").trim();						
					}
					bGetBxd = true;
					// Code 0x01 is sent only after the lists are complete, and the handler then
					// opens the chooser.
					mHandler.sendEmptyMessage(0x01);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(0x04);
				}
			}
		}.start();
	}

	/**
	 * The early return keeps repeated presses from stacking toasts or fetches while a load is
	 * pending. With data ready, the first entry is preselected and seeded into strXzZg, so
	 * pressing OK without tapping picks it. An empty list leaves "" and clears the repairer field.
	 */
	public void SelZg() {
		if (bWaitShowSelZgDialog) {
			return;
		}
		if (bGetZg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择员工");
			builder.setIcon(android.R.drawable.ic_dialog_info);

			final String[] strTmpList = new String[nZgCount];
			for (int i = 0; i < nZgCount; i++) {
				strTmpList[i] = strZgXmList[i];
			}
			strXzZg = "";
			if (nZgCount >= 1) {
				strXzZg = strTmpList[0];
			}

			builder.setSingleChoiceItems(strTmpList, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// which indexes the list shown in the dialog, and that list was copied in the
					// same order from strZgXmList.
					strXzZg = strZgXmList[which];
				}
			});

			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editTextManwx.setText(strXzZg);
				}
			});

			builder.setNegativeButton("取  消", null);

			builder.create().show();
		} else {
			bWaitShowSelZgDialog = true;
			// A refetch starts only after a failed load; otherwise the running startup fetch will
			// report 0x02 and open the chooser.
			if (bGetZgFail) { bGetZgFail = false; GetZg(); }
			final Toast toast = Toast.makeText(SetWxdgActivity.this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * The chooser mirrors the staff chooser but fills two fields. With data ready, the first order
	 * is preselected and seeded into strXzBxd and strXzKhbh.
	 */
	public void SelBxd() {
		if (bWaitShowSelBxdDialog) {
			return;
		}
		if (bGetBxd) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择报修单");
			builder.setIcon(android.R.drawable.ic_dialog_info);

			final String[] strTmpList = new String[nBxdCount];
			for (int i = 0; i < nBxdCount; i++) {
				strTmpList[i] = strBxdXmListView[i];
			}
			strXzBxd = "";
			// Seeding with the typed house number means that pressing OK on an empty list keeps
			// the house number and only clears the order number.
			strXzKhbh = editTextKhbh.getText().toString();
			if (nBxdCount >= 1) {
				strXzBxd = strBxdXmList[0][0];
				strXzKhbh = strBxdXmList[0][1];
			}

			builder.setSingleChoiceItems(strTmpList, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					strXzBxd = strBxdXmList[which][0];
					strXzKhbh = strBxdXmList[which][1];
				}
			});

			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The house number is overwritten with the one stored for the chosen order, so
					// the two fields always match after a pick.
					editTextBxdbh.setText(strXzBxd);
					editTextKhbh.setText(strXzKhbh);
				}
			});

			builder.setNegativeButton("取  消", null);

			builder.create().show();
		} else {
			// This path is taken only when SelBxd runs before a load has finished; a later 0x01
			// message clears the flag and opens the chooser.
			bWaitShowSelBxdDialog = true;
			final Toast toast = Toast.makeText(SetWxdgActivity.this, "正在获取报修单资料，请稍候....!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated main menu appear.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
