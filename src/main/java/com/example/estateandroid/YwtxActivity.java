/*
 * Shows a paged list of committee-member contacts for one plot, fetched from a server as JSON.
 * onCreate reads the server address, plot code and login values from the intent extras, wires the
 * close and search buttons, and starts the first load. ListZl shows a wait dialog and runs the
 * HTTP request on a worker thread, downloading each member's photo through getFileUri, then posts
 * message 2 with the new rows, or 3 on any failure, to mHandler, which updates the list on the UI
 * thread. onRefresh steps one page back and onLoadMore one page forward, both by changing
 * nCurrentPage and calling ListZl again.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class YwtxActivity extends Activity implements XListView.IXListViewListener {
	private Handler mHandler; 
	String strServerIp; 
	TextView textTitle; 
	String strBh; 
	String strKey;
	String strPlotBh;
	String strFind;
	/**
	 * Page to request next; after a successful parse it is overwritten with the server's
	 * iCurrentPage.
	 */
	int nCurrentPage;
	/**
	 * Page whose rows are in listItem, used to roll nCurrentPage back when a load fails.
	 */
	int nListPage = 1;
	/**
	 * Taken from iTotalPage; it stays 0 until a load succeeds, so onLoadMore does nothing before
	 * then.
	 */
	int nTotalPage; 
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
	XListView listViewZl;
	SimpleAdapter listItemAdapter;
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ywtx);
		 
		// permitAll turns off every StrictMode thread check for the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();    
		StrictMode.setThreadPolicy(policy);    
		}

		// If the intent carries no extras, bundle is null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		this.strServerIp = bundle.getString("ServerIp");
		this.strBh = bundle.getString("Login_Bh");
		this.strKey = bundle.getString("Login_Key");
		this.strPlotBh = bundle.getString("Login_PlotBh");
		this.nCurrentPage = 1;
		this.strFind = "";

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("业委通讯"); 

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 2 means success with the new rows in msg.obj; 3 means failure with no payload.
				switch (msg.what) {
				case 2:
					if (waitDialog != null)
						waitDialog.cancel();

					// Rows are replaced, not appended, so the list only ever holds one page.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					// Records the page now shown, so a later failed load can return to it.
					nListPage = nCurrentPage;

					// For page 2 of 5 the title reads "业委通讯     2/5页".
					textTitle.setText("业委通讯" + "     " + Integer.toString(nCurrentPage) + "/" + Integer.toString(nTotalPage) + "页");

					listItemAdapter = new SimpleAdapter(YwtxActivity.this, listItem,
							R.layout.itemywtx,
							new String[] { "name", "bh", "zw", "phone", "bz", "logo" },
							new int[] { R.id.textViewItemName, R.id.textViewItemBh, R.id.textViewItemZw,
									R.id.textViewItemPhone, R.id.textViewItemBz, R.id.imageLogo });
					listViewZl.setAdapter(listItemAdapter);

					// Only a Uri in "logo" is bound here; returning false for other data leaves
					// SimpleAdapter's default binding to set the texts and the drawable resource
					// id.
					listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
						@Override
						public boolean setViewValue(View view, Object data, String textRepresentation) {
							boolean bRtn = false;
							if ((view instanceof ImageView) && (data instanceof Uri)) {
								ImageView iv = (ImageView) view;
								Uri uri = (Uri) data;
								iv.setImageURI(uri);
								bRtn = true;
							}
							return bRtn;
						}
					});

					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();

					// A failed load keeps the page that is shown, and its page number.
					nCurrentPage = nListPage;
					// onRefresh and onLoadMore clear the adapter before loading, so the previous
					// one is set again to bring back the old rows.
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(YwtxActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YwtxActivity.this.finish();
			}
		});
		
		ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				// The id lets the positive button find this field through the dialog.
				final EditText editMc = new EditText(YwtxActivity.this);
				editMc.setId(R.id.editTextFind);

				AlertDialog.Builder builder = new AlertDialog.Builder(YwtxActivity.this);
				builder.setTitle("请输入名称");	
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(editMc);
				builder.setPositiveButton("确  定", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dg = (AlertDialog) dialog;
						EditText editFind = (EditText) dg.findViewById(R.id.editTextFind);
						YwtxActivity.this.strFind = editFind.getText().toString();
						dialog.dismiss();
						// A new search always starts again at page 1.
						YwtxActivity.this.nCurrentPage = 1;
						ListZl();
					}
				});
				builder.setNegativeButton("取  消", null);
				builder.create().show();
			}
		});
		
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		ListZl();
	}

	Dialog waitDialog;

	public void ListZl() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		// Kept in a field so the handler can cancel it; each call replaces the previous dialog.
		waitDialog = builder.create();
		waitDialog.show();

		new Thread() {
			@Override
			public void run() {
				try {
					// the search text is URL-encoded twice
					String strTmpFind = URLEncoder.encode(YwtxActivity.this.strFind, "UTF-8");
					strTmpFind = URLEncoder.encode(strTmpFind, "UTF-8");

					String url = YwtxActivity.this.strServerIp
							+ "/ywdaAction!MobileListPage.action?plotbh=" + YwtxActivity.this.strPlotBh
							+ "&find=" + strTmpFind
							+ "&pageindex=" + Integer.toString(YwtxActivity.this.nCurrentPage);

					HttpGet httpRequest = new HttpGet(url);

					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

					JSONObject jsonResult;

					jsonResult = new JSONObject(strResult);
					// Page numbers reported by the server replace the requested one; they are
					// written from this worker thread.
					YwtxActivity.this.nTotalPage = jsonResult.getInt("iTotalPage");
					YwtxActivity.this.nCurrentPage = jsonResult.getInt("iCurrentPage");

					JSONArray jsonArray = jsonResult.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>(); // 新页的数据
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);

						// getInt and getString throw on a missing key, which fails the whole page
						// through message 3.
						String strId = Integer.toString(jsonobject.getInt("id"));						
						String strName = jsonobject.getString("name");
						String strFileName = jsonobject.getString("photo");
						String strUrl = YwtxActivity.this.strServerIp + "/ywphoto/" + YwtxActivity.this.strPlotBh + "/"
								+ strFileName; // 下载地址

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);  
						map.put("name", strName);
						map.put("bh", "编号:" + jsonobject.getString("bh"));
						map.put("zw", "职务:" + jsonobject.getString("zw"));
						map.put("phone", "电话:" + jsonobject.getString("phone"));
						map.put("bz", "主管:" + jsonobject.getString("bz"));
						// An empty photo name uses a built-in drawable; otherwise each photo is
						// downloaded in turn on this thread before any row is shown.
						if (strFileName.equals("")) {
							map.put("logo", R.drawable.wuyequanicon);
						} else {
							map.put("logo", getFileUri(strUrl, strFileName));
						}

						listNew.add(map);
					}

					// Hands the finished page to mHandler on the UI thread.
					mHandler.obtainMessage(2, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, whether network, JSON or file, ends up here as message 3.
					mHandler.sendEmptyMessage(3);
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
	 * Downloads url into wuyequan/ywphoto/filename on external storage and returns its file Uri,
	 * overwriting any earlier copy; it returns null when storage is not mounted, the name leads
	 * outside that folder, or the download fails.
	 */
	public Uri getFileUri(String url, String filename) {
		String strDir = Environment.getExternalStorageDirectory().getPath();
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File dirFile = new File(strDir + "/wuyequan/ywphoto");
			if (!dirFile.exists())
				dirFile.mkdirs();

			file = new File(strDir + "/wuyequan/ywphoto/" + filename);

			try {
				// A name such as "../x.jpg" resolves outside dirFile, so the download is skipped
				// and the row gets a null logo.
				if (!file.getCanonicalPath().startsWith(dirFile.getCanonicalPath() + File.separator)) {
					return null;
				}
				URL myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				// Only connecting is limited to 5000 ms; no read timeout is set.
				conn.setConnectTimeout(5000);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();
				return Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file so a broken image is not left behind.
				file.delete();
			}
		} else {
			//在界面线程中显示提示，本方法在后台线程中调用
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(YwtxActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}
		return null;
	}
	
	@Override
	public void onRefresh() {
		// Pulling down goes back one page; on page 1 there is nothing before it, so only the
		// indicator is stopped.
		if (nCurrentPage > 1){
			// The list is emptied while loading; case 3 sets the old adapter back if the load
			// fails.
			this.listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage - 1;
			ListZl(); //刷新
		}else{
			this.listViewZl.stopRefresh();
			System.out.println("dddd");
		}
	}
	
	@Override
	public void onLoadMore() {
		// Going forward stops at the last page the server reported.
		if (nCurrentPage < nTotalPage){
			this.listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage + 1;
			ListZl(); 
		}else{
			this.listViewZl.stopLoadMore();			 
		}
	}
}
