/*
 * Sends a filled-in form to the server as a UTF-8 URL-encoded POST and shows the server's reply.
 * onCreate reads the login number, plot number and server base URL from the intent extras. The OK
 * handler checks that phone, start date and info are non-empty and maps the two check boxes to "是"
 * or "否". It then posts nine name/value pairs on a background thread. The reply text appears in a
 * dialog whose button closes the activity; on any exception the OK button is re-enabled and a
 * toast asks the user to retry.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SetZxdgActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zxdg);
		
		// From API 14 on, the main thread's StrictMode policy is replaced with one that permits
		// everything.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder() 
					.permitAll().build(); 
			android.os.StrictMode.setThreadPolicy(policy); 
			}
		
		final EditText editTextPhone = (EditText) findViewById (R.id.editTextPhone);
		final EditText editTextZxgs = (EditText) findViewById (R.id.editTextZxgs);
		final EditText editTextXkzh = (EditText) findViewById (R.id.editTextXkzh);
		final CheckBox checkBoxZxht = (CheckBox) findViewById (R.id.checkBoxZxht);
		final CheckBox checkBoxZxtz = (CheckBox) findViewById (R.id.checkBoxZxtz);
		final EditText editTextRqstart = (EditText) findViewById (R.id.editTextRqstart);
		final EditText editTextZxinfo = (EditText) findViewById (R.id.editTextInfo);

		// 取出bundle里的数据
		Bundle bundle = getIntent().getExtras();
		// These are final so the click listener can capture them; getExtras must be non-null or
		// the first getString call throws.
		final String strLoginBh = bundle.getString("Login_Bh");
		final String strPlotBh = bundle.getString("Login_PlotBh");
		final String strServerIp = bundle.getString("ServerIp");
		
		// 取消按钮
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// 确定按钮
		final Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Values are sent as typed, without trimming, so a phone field holding only spaces
				// passes the empty check below.
				String strPhone = editTextPhone.getText().toString();
				String strZxgs = editTextZxgs.getText().toString();
				String strXkzh = editTextXkzh.getText().toString();
				String strZxht;
				if (checkBoxZxht.isChecked()) {
					strZxht = "是";
				} else {
					strZxht = "否";
				}
				String strZxtz;
				if (checkBoxZxtz.isChecked()) {
					strZxtz = "是";
				} else {
					strZxtz = "否";
				}
				String strRqstart = editTextRqstart.getText().toString();
				String strZxinfo = editTextZxinfo.getText().toString();

				// Checks run in order: phone, start date, info. The first empty one shows its own
				// dialog and returns before any request is built. zxgs and xkzh may be left empty.
				if (strPhone.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SetZxdgActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("联系电话不能为空")
					.setPositiveButton("确定", null);
					builder.create().show();
					return;
				}
				
				if (strRqstart.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SetZxdgActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("进场日期不能为空")
					.setPositiveButton("确定", null);
					builder.create().show();
					return;
				}

				if (strZxinfo.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SetZxdgActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("装修情况不能为空")
					.setPositiveButton("确定", null);
					builder.create().show();
					return;
				}

				// 发送内容
				BasicNameValuePair phoneListValuePair = new BasicNameValuePair(
						"phone", strPhone);
				BasicNameValuePair zxgsListValuePair = new BasicNameValuePair(
						"zxgs", strZxgs);
				BasicNameValuePair xkzhListValuePair = new BasicNameValuePair(
						"xkzh", strXkzh);
				BasicNameValuePair zxhtListValuePair = new BasicNameValuePair(
						"zxht", strZxht);
				BasicNameValuePair zxtzListValuePair = new BasicNameValuePair(
						"zxtz", strZxtz);
				BasicNameValuePair rqstartListValuePair = new BasicNameValuePair(
						"rqstart", strRqstart);
				BasicNameValuePair zxinfoListValuePair = new BasicNameValuePair(
						"zxinfo", strZxinfo);
				BasicNameValuePair loginbhListValuePair = new BasicNameValuePair(
						"loginbh", strLoginBh);
				BasicNameValuePair plotbhListValuePair = new BasicNameValuePair(
						"plotbh", strPlotBh);
				// The list is final so the thread started below can still read it after onClick
				// returns.
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(phoneListValuePair);
				nameValuePairs.add(zxgsListValuePair);
				nameValuePairs.add(xkzhListValuePair);
				nameValuePairs.add(zxhtListValuePair);
				nameValuePairs.add(zxtzListValuePair);
				nameValuePairs.add(rqstartListValuePair);
				nameValuePairs.add(zxinfoListValuePair);
				nameValuePairs.add(loginbhListValuePair);
				nameValuePairs.add(plotbhListValuePair);

				final String urlServer = strServerIp + "/zxdgAction!MobileSave.action";
				// Disabling before the request blocks a second tap from posting again while one is
				// in flight. Only the failure path re-enables it; on success the dialog closes the
				// activity instead.
				buttonOk.setEnabled(false);
				new Thread() {
					public void run() {
						try {
							// Each request uses a new DefaultHttpClient. The response body is read
							// whatever the HTTP status, so an error page's text is shown just like
							// a normal reply.
							HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
							HttpPost httpPost = new HttpPost(urlServer);
							httpPost.setEntity(httpEntity);
							HttpResponse httpResponse = new DefaultHttpClient()
									.execute(httpPost);

							// 获得回复的resultVal
							final String resultVal = EntityUtils.toString(
									httpResponse.getEntity(), "UTF-8");

							// The dialog must be built on the UI thread, so the reply is handed
							// over with runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									if (isFinishing()) return;	//界面已关闭则不再显示对话框
									AlertDialog.Builder builder = new AlertDialog.Builder(SetZxdgActivity.this)
											.setTitle("提示")
											.setIcon(android.R.drawable.ic_dialog_info)
											.setMessage(resultVal)
											.setPositiveButton("确定",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															// Dismissing and then finishing returns to the
															// caller with no result set, so it sees
															// RESULT_CANCELED.
															finish();
														}

													});
									builder.create().show();
								}
							});
						} catch (Exception e) {
							// Encoding, connection and read failures all land here. The request is
							// not retried automatically; the user retries by tapping OK again.
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									// Re-enabling the button is the only way to submit again after
									// a failed attempt.
									buttonOk.setEnabled(true);
									Toast.makeText(SetZxdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}.start();
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
