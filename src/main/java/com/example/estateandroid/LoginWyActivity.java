/*
 * Runs a login screen for a property-management account: it restores saved form values from shared
 * preferences, checks the inputs, and posts them to the server on a background thread. The
 * server's JSON reply fills the profile fields and carries the latest version number. Worker
 * threads never touch the UI directly; they send numeric codes to mHandler, which on the main
 * thread shows errors, offers an upgrade, downloads and installs a newer package, or opens
 * MainWyActivity. The login fields, progress and interceptFlag are shared between those threads
 * and the handler.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class LoginWyActivity extends Activity {
	EditText editTextPlotBh, editTextBh, editTextKey;
	CheckBox checkBoxSaveKey, checkBoxAutoLogin;
	/**
	 * Base address for both the login action and the package download, taken from the system
	 * property when set and otherwise the default shown.
	 */
	final String strServerIp = System.getProperty("estate.server", "http://www.estate-portal.example");

	/**
	 * These fields are filled by checkLogin's worker thread from the JSON reply and read later on
	 * the main thread by showMainActivity.
	 */
	String strPlotBh, strPlotMc, strBh, strName, strKey, strProvince, strCity,
			strArea, strWebmsg, strBxdg, strTsdg, strFwsq, strFkdg, strCgdg,
			strSaveKey, strAutoLogin, strShowHelp, strSqjgBh;

	/**
	 * Version of this build, compared as a double against the server's sVer to decide whether to
	 * offer an upgrade.
	 */
	String strVer = "2.04";
	/**
	 * Stays "0" until a successful login supplies sVer; an empty sVer is also turned into "0".
	 */
	String strNewVer = "0";
	Dialog downloadDialog;

	/**
	 * Bound only when the download dialog is built, so message code 1 must not arrive before
	 * showDownloadDialog has run.
	 */
	ProgressBar mProgress;
	private Handler mHandler;
	/**
	 * Set by the download dialog's cancel button and polled by the download loop after each read.
	 */
	boolean interceptFlag = false;
	/**
	 * Percentage written by the download thread and applied to mProgress by the handler on message
	 * code 1.
	 */
	int progress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginwy);
		// Relaxes the main-thread StrictMode policy on API 14 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		final ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
		// Created on the UI thread in onCreate, so handleMessage runs there and can touch views
		// and dialogs that the worker threads cannot.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes 1, 2 and 7 come from downloadApk, codes 3 to 6 from checkLogin; any other
				// code is ignored.
				switch (msg.what) {
				case 1: // 正在下载
					mProgress.setProgress(progress);
					break;

				case 2: // 下载成功
					downloadDialog.cancel();
					installApk();
					break;

				case 3: // 检查升级
					showNoticeDialog();
					break;

				case 4: // 登录成功
					showMainActivity();
					break;
				case 5:
					progressBarWait.setVisibility(View.INVISIBLE);
					new AlertDialog.Builder(LoginWyActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("用户名或密码不正确\r\n请重试！")
							.setPositiveButton("确定", null).create().show();
					break;
				case 6:
					progressBarWait.setVisibility(View.INVISIBLE);
					new AlertDialog.Builder(LoginWyActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("检查用户名或密码时出现错误\r\n请重试！")
							.setPositiveButton("确定", null).create().show();
					break;
				case 7: // 下载失败，以当前版本进入系统
					downloadDialog.cancel();
					Toast.makeText(LoginWyActivity.this, "下载升级失败!", Toast.LENGTH_LONG).show();
					showMainActivity();
					break;
				}
				super.handleMessage(msg);
			}
		};

		strShowHelp = "1";
		// Missing keys fall back to empty strings, or to "1" for the help flag and "0" for the two
		// check boxes, so a first launch shows the help screen with everything else blank.
		SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);
		strPlotBh = share.getString("plotbh", "");
		strBh = share.getString("wyloginbh", "");
		strKey = share.getString("wyloginkey", "");
		strShowHelp = share.getString("showhelp", "1");
		strSaveKey = share.getString("wysavekey", "0");
		strAutoLogin = share.getString("wyautologin", "0");
		editTextPlotBh = (EditText) findViewById(R.id.editTextPlotBh);
		editTextBh = (EditText) findViewById(R.id.editTextBh);
		editTextKey = (EditText) findViewById(R.id.editTextKey);
		checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
		checkBoxSaveKey = (CheckBox) findViewById(R.id.checkBoxSaveKey);

		editTextPlotBh.setText(strPlotBh);
		editTextBh.setText(strBh);
		// The stored key is put back into the form only when the save-key box was ticked at the
		// last successful login.
		if (strSaveKey.equals("1")) {
			checkBoxSaveKey.setChecked(true);
			editTextKey.setText(strKey);
		} else {
			checkBoxSaveKey.setChecked(false);
		}

		if (strAutoLogin.equals("1")) {
			checkBoxAutoLogin.setChecked(true);
		} else {
			checkBoxAutoLogin.setChecked(false);
		}

		TextView buttonLogin = (TextView) findViewById(R.id.buttonLoginOk);
		TextView buttonCancel = (TextView) findViewById(R.id.buttonLoginCancel);
		progressBarWait.setVisibility(View.INVISIBLE);

		buttonLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Form values are copied into the shared fields before the thread starts, since
				// checkLogin reads those fields rather than the views.
				strBh = editTextBh.getText().toString().trim();
				strKey = editTextKey.getText().toString().trim();
				strPlotBh = editTextPlotBh.getText().toString().trim();
				strSaveKey = checkBoxSaveKey.isChecked() ? "1" : "0";
				strAutoLogin = checkBoxAutoLogin.isChecked() ? "1" : "0";
				// Checks run in order: network, plot number, user number, key; only the first
				// failing check shows a dialog.
				if (!isOpenNetwork()) {
					new AlertDialog.Builder(LoginWyActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("网络连接失败，请确认网络连接!")
							.setPositiveButton("确定", null).create().show();
				} else if (strPlotBh.equals("")) {
					new AlertDialog.Builder(LoginWyActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("小区编号不能为空")
							.setPositiveButton("确定", null).create().show();
				} else if (strBh.equals("")) {
					new AlertDialog.Builder(LoginWyActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("用户编号不能为空")
							.setPositiveButton("确定", null).create().show();
				} else if (strKey.equals("")) {
					new AlertDialog.Builder(LoginWyActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("密码不能为空")
							.setPositiveButton("确定", null).create().show();
				} else {
					Toast toast = Toast.makeText(LoginWyActivity.this,
							"正在登录，请稍候....!", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					progressBarWait.setVisibility(View.VISIBLE);
					checkLogin();// 核对登录

				}
			}
		});
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// FirstActivity is started on top of this screen until a successful login writes showhelp
		// as "0".
		if (strShowHelp.equals("1")) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("LoginRb", "WY");
			intent.putExtras(bundle);
			intent.setClass(this, FirstActivity.class);
			startActivity(intent);
		}

		// Auto-login reuses the form values restored above, so with save-key off the key field is
		// empty and the key-empty dialog is shown instead of a request.
		if (strAutoLogin.endsWith("1")) {
			strBh = editTextBh.getText().toString().trim();
			strKey = editTextKey.getText().toString().trim();
			strPlotBh = editTextPlotBh.getText().toString().trim();
			if (!isOpenNetwork()) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("网络连接失败，请确认网络连接!")
						.setPositiveButton("确定", null).create().show();
			} else if (strPlotBh.equals("")) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("小区编号不能为空")
						.setPositiveButton("确定", null).create().show();
			} else if (strBh.equals("")) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("用户编号不能为空")
						.setPositiveButton("确定", null).create().show();
			} else if (strKey.equals("")) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("密码不能为空")
						.setPositiveButton("确定", null).create().show();
			} else {
				Toast toast = Toast.makeText(this, "正在登录，请稍候....!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				progressBarWait.setVisibility(View.VISIBLE);
				checkLogin();// 核对登录

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// 判断网络是否连接
	public boolean isOpenNetwork() {
		// Returns true only when an active network exists and reports connected; a null manager,
		// no active network or any exception gives false.
		try {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo info = connManager.getActiveNetworkInfo();
				if (info != null && info.isConnected()
						&& info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Shown for message code 3; "download" starts showDownloadDialog, while the other button goes
	 * straight to the main screen with the current version.
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件版本更新");
		builder.setMessage("检测到软件有最新版本V" + strNewVer + "\r\n请下载升级安装！");
		builder.setPositiveButton("下载升级",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		builder.setNegativeButton("以后再说",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showMainActivity();
					}
				});
		builder.create().show();
	}

	/**
	 * The dialog is shown before downloadApk starts its thread, so mProgress and downloadDialog
	 * are set before any handler message can use them.
	 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("软件升级下载进度");

		final LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.progress, null);
		builder.setView(v);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		builder.setPositiveButton("取消", new  android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The flag is only read by the running loop; the thread then still closes the
				// streams and sends code 2.
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		downloadApk();
	}

	private void downloadApk() {
		new Thread() {
			public void run() {
				try {
					String strDir = Environment.getExternalStorageDirectory()
							.getPath();
					// The package is written to a fixed path under external storage, the same path
					// installApk reads back.
					File dirFile = new File(strDir + "/wuyequan");
					if (!dirFile.exists()) {
						dirFile.mkdirs();
					}
					File file = new File(strDir + "/wuyequan/estateAndroid.apk");

					URL myFileUrl = new URL(strServerIp
							+ "/download/estateAndroid.apk");
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect timeout is set to five seconds; reads have no timeout here.
					conn.setConnectTimeout(5 * 1000);
					conn.setDoInput(true);
					conn.connect();
					// Taken from the Content-Length header and used as the denominator for the
					// percentage.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					FileOutputStream fos = new FileOutputStream(file);
					int count = 0;
					byte[] buffer = new byte[1024];
					while (true) {
						int numread = is.read(buffer);
						if (numread == -1 || interceptFlag) {
							break;
						}
						count += numread;
						// For example 512000 of 1024000 bytes gives 0.5 times 100, so 50; the
						// handler then moves the bar to 50.
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(1);
						fos.write(buffer, 0, numread);
					}

					is.close();
					fos.close();
					// Code 2 makes the handler cancel the dialog and call installApk.
					mHandler.sendEmptyMessage(2);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// Code 7 closes the dialog, shows a toast and opens the main screen with the
					// current version.
					mHandler.sendEmptyMessage(7);
				}
			}

		}.start();
	}

	/**
	 * If the file is missing or the signature check fails, nothing happens: the download dialog is
	 * already cancelled and this screen stays open.
	 */
	private void installApk() {
		String strDir = Environment.getExternalStorageDirectory().getPath();
		File apkfile = new File(strDir + "/wuyequan/estateAndroid.apk");
		if (apkfile.exists() && isSignedLikeThisApp(apkfile)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apkfile),
					"application/vnd.android.package-archive");
			startActivity(i);
			finish();
		}
	}

	// 校验安装包与当前应用的包名和签名一致
	private boolean isSignedLikeThisApp(File apkfile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Requires the archive to parse, to carry this app's package name and at least one
			// signature, and to have a signature array equal element by element, in order, to the
			// installed app's; any exception counts as a mismatch.
			return archive != null
					&& getPackageName().equals(archive.packageName)
					&& archive.signatures != null
					&& archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Every caller runs after a successful login reply, so the profile fields are already filled
	 * from the JSON.
	 */
	private void showMainActivity() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("ServerIp", strServerIp);
		bundle.putString("Login_PlotBh", strPlotBh);
		bundle.putString("Login_PlotMc", strPlotMc);
		bundle.putString("Login_Bh", strBh);
		bundle.putString("Login_Name", strName);
		bundle.putString("Login_Key", strKey);
		bundle.putString("Province", strProvince);
		bundle.putString("City", strCity);
		bundle.putString("Area", strArea);
		bundle.putString("Webmsg", strWebmsg);
		bundle.putString("Bxdg", strBxdg);
		bundle.putString("Tsdg", strTsdg);
		bundle.putString("Fwsq", strFwsq);
		bundle.putString("Fkdg", strFkdg);
		bundle.putString("Cgdg", strCgdg);
		bundle.putString("LoginRb", "WY");
		// The receiving screen gets an empty value under this key from this login path.
		bundle.putString("Login_WygsBh", "");
		bundle.putString("AutoLogin", strAutoLogin);
		intent.putExtras(bundle);
		intent.setClass(this, MainWyActivity.class);
		startActivity(intent);
		// Finishing removes the login screen so back does not return to it.
		finish();
	}

	/**
	 * Runs the request off the main thread and reports its outcome only through handler codes 3 to
	 * 6.
	 */
	private void checkLogin() {
		new Thread() {
			@Override
			public void run() {
				try {
					String strTmpNewVer;
					String baseUrl = strServerIp
							+ "/loginAction!MobileLoginWy.action";
					// 用户编号和密码放在表单中提交，不出现在网址里
					List<NameValuePair> listPair = new ArrayList<NameValuePair>();
					// The values are sent as a UTF-8 form body, so a key such as "a&b" is encoded
					// and not split into two fields.
					listPair.add(new BasicNameValuePair("rb", "1"));
					listPair.add(new BasicNameValuePair("plotbh", strPlotBh));
					listPair.add(new BasicNameValuePair("loginbh", strBh));
					listPair.add(new BasicNameValuePair("loginkey", strKey));
					HttpPost httpPost = new HttpPost(baseUrl);
					httpPost.setEntity(new UrlEncodedFormEntity(listPair, "UTF-8"));
					HttpClient httpClient = new DefaultHttpClient();
					// postInvalidate is the view call that may be made from a non-UI thread; it
					// only queues a redraw.
					LoginWyActivity.this.findViewById(android.R.id.content)
							.postInvalidate();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String resultString = EntityUtils
							.toString(httpResponse.getEntity(), "UTF-8");
					// Only the exact body "login_fail" counts as rejected; any other body is
					// treated as success and parsed as JSON.
					if (!resultString.equals("login_fail")) {

						// Preferences are committed before the JSON is parsed, so they are stored
						// even if parsing later throws and code 6 is sent.
						SharedPreferences share = getSharedPreferences(
								"wuyequan", MODE_PRIVATE);
						SharedPreferences.Editor editor = share.edit();
						editor.putString("plotbh", strPlotBh);
						editor.putString("wyloginbh", strBh);
						if (strSaveKey.equals("1")) {
							editor.putString("wyloginkey", strKey);
						} else {
							editor.putString("wyloginkey", "");
						}
						// Turning the help flag off stops FirstActivity from opening on later
						// launches.
						editor.putString("showhelp", "0");
						editor.putString("wysavekey", strSaveKey);
						editor.putString("wyautologin", strAutoLogin);
						editor.commit();

						// getString throws when a key is absent, which ends in the catch block and
						// code 6.
						JSONObject jsonResult = new JSONObject(resultString);
						strProvince = jsonResult.getString("sProvince");
						strCity = jsonResult.getString("sCity");
						strArea = jsonResult.getString("sArea");
						strName = jsonResult.getString("sName");
						strWebmsg = jsonResult.getString("iWebmsg");
						strBxdg = jsonResult.getString("iBxdg");
						strTsdg = jsonResult.getString("iTsdg");
						strFwsq = jsonResult.getString("iFwsq");
						strFkdg = jsonResult.getString("iFkdg");
						strCgdg = jsonResult.getString("iCgdg");
						strNewVer = jsonResult.getString("sVer").trim();
						strSqjgBh = jsonResult.getString("sSqjgbh").trim();
						strPlotMc = jsonResult.getString("sPlotmc").trim();

						if (strNewVer.equals("")) {
							strNewVer = "0";
						}

						// Subtracting 0.001 keeps an equal version from counting as newer: server
						// "2.05" gives 2.049, above 2.04, so code 3; server "2.04" gives 2.039, so
						// code 4.
						strTmpNewVer = Double.toString(Double
								.valueOf(strNewVer) - 0.001d);
						// A non-numeric sVer makes valueOf throw, which lands in the catch block
						// and sends code 6.
						if (Double.parseDouble(strVer) < Double
								.parseDouble(strTmpNewVer)) {
							mHandler.sendEmptyMessage(3);
						} else {
							mHandler.sendEmptyMessage(4);
						}
					} else {
						mHandler.sendEmptyMessage(5);
					}
				} catch (Exception e) {
					// Any failure, including network, HTTP or JSON errors, is reported the same
					// way through code 6.
					e.printStackTrace();

					mHandler.sendEmptyMessage(6);
				}
			}
		}.start();
	}
}
