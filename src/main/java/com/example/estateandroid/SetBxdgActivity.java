/*
 * Shows a two-field form, checks that both fields are filled, then POSTs them with the login
 * extras to the server on a worker thread. The server's reply text is shown in a dialog, RESULT_OK
 * is set, and confirming the dialog closes the screen. If the request throws, the submit button is
 * enabled again and a toast asks the user to retry. getFileUri is the same download-and-cache
 * helper as in SbxcActivity.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SetBxdgActivity extends Activity {
	private Handler mHandler;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_bxdg);

		// On API 14 and above, this removes all StrictMode thread-policy checks for the UI thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final EditText editTextKhbh = (EditText) findViewById(R.id.editTextKhbh);
		final EditText editTextBxinfo = (EditText) findViewById(R.id.editTextInfo);
		
		// The login and server extras are read once and captured by the submit listener for the
		// POST.
		Bundle bundle = this.getIntent().getExtras();
		final String strLoginBh = bundle.getString("Login_Bh");
		final String strLoginName = bundle.getString("Login_Name");
		final String strPlotBh = bundle.getString("Login_PlotBh");
		final String strServerIp = bundle.getString("ServerIp");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetBxdgActivity.this.finish();
			}
		});
		final Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strKhbh = editTextKhbh.getText().toString();
				String strBxinfo = editTextBxinfo.getText().toString();
				// The room field is checked before the info field, so only the first empty field
				// is reported.
				if (strKhbh.equals("")) {
					new AlertDialog.Builder(SetBxdgActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("房号不能为空")
							.setPositiveButton("确定", null).create().show();
				} 
				else if (strBxinfo.equals("")) {
					new AlertDialog.Builder(SetBxdgActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("报修情况不能为空")
							.setPositiveButton("确定", null).create().show();
				} 
				else {
					// Form fields sent to the save action: bxinfo, loginbh, plotbh, loginname and
					// khbh, encoded as UTF-8 below.
					final List<NameValuePair> listPair = new ArrayList<NameValuePair>();
					listPair.add(new BasicNameValuePair("bxinfo", strBxinfo));
					listPair.add(new BasicNameValuePair("loginbh", strLoginBh));
					listPair.add(new BasicNameValuePair("plotbh", strPlotBh));
					listPair.add(new BasicNameValuePair("loginname", strLoginName));
					listPair.add(new BasicNameValuePair("khbh", strKhbh));
					final String url = strServerIp + "/bxdgAction!MobileSaveWy.action";
					// The button stays disabled while the request runs, which blocks repeat
					// submits; only the failure path enables it again.
					buttonOk.setEnabled(false);
					new Thread() {
						public void run() {
							try {
								HttpEntity httpEntity = new UrlEncodedFormEntity(
										listPair, "UTF-8");
								HttpPost post = new HttpPost(url);
								post.setEntity(httpEntity);
								HttpClient httpClient = new DefaultHttpClient();
								HttpResponse response = httpClient.execute(post);
								final String resultString = EntityUtils.toString(
										response.getEntity(), "UTF-8");
								// The dialog is built on the UI thread, since this callback runs
								// on the worker thread.
								runOnUiThread(new Runnable() {
									public void run() {
										if (isFinishing()) return;	//界面已关闭则不再显示对话框
										AlertDialog.Builder builder = new AlertDialog.Builder(
												SetBxdgActivity.this);
										builder.setTitle("提示");
										builder.setIcon(android.R.drawable.ic_dialog_info);
										// The response body is shown whatever its HTTP status;
										// only an exception leads to the failure path.
										builder.setMessage(resultString);
										builder.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														dialog.dismiss();
														SetBxdgActivity.this.finish();
													}
												});
										builder.create().show();
										// The result is set as soon as the dialog appears, so it
										// is already in place when confirming the dialog finishes
										// the activity.
										SetBxdgActivity.this.setResult(RESULT_OK);
									}
								});
							} catch (Exception e) {
								// Network and encoding errors both enable the button again so the
								// user can retry.
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										buttonOk.setEnabled(true);
										Toast.makeText(SetBxdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}.start();
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns a cached or freshly downloaded file's URI, null on IOException, or null with a toast
	 * when storage is not mounted.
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
						// file's URI is returned.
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
}
