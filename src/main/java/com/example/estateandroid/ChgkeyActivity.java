/*
 * Lets a logged-in user set a new password. The old session values come from the launching
 * Intent's extras. The two entered passwords are checked, then posted as a UTF-8 form to the
 * server's change-key action on a background thread. The server's reply text is shown in a dialog
 * whose confirm button closes the screen. Any exception re-enables the OK button and shows a retry
 * toast.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class ChgkeyActivity extends Activity {
	/**
	 * Session values copied from the Intent extras in onCreate and read later when the form fields
	 * are built.
	 */
	String strLoginBh;
	String strLoginKey;
	String strPlotBh;
	String strLoginRb;
	String strWygsBh;
	String strServerIp;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chgkey);
		// On API 14 and above this installs a permit-all thread policy, which lifts StrictMode
		// thread checks for the UI thread.
		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// getExtras returns null when the Intent carried no extras, and the following getString
		// calls would then throw NullPointerException.
		Bundle bundle = this.getIntent().getExtras();
		strLoginBh  = bundle.getString("Login_Bh");
		strLoginKey = bundle.getString("Login_Key");
		strPlotBh   = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");
		strLoginRb  = bundle.getString("LoginRb");
		strWygsBh   = bundle.getString("Login_WygsBh");

		final EditText editTextKey1 = (EditText) findViewById(R.id.editTextKey1);
		final EditText editTextKey2 = (EditText) findViewById(R.id.editTextKey2);

		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order (new password empty, confirmation empty, mismatch), and
				// each shows a dialog and returns before any network work starts.
				String strKey1 = editTextKey1.getText().toString(); //新密码
				String strKey2 = editTextKey2.getText().toString();					

				if (strKey1.equals("")) 
				{
					new AlertDialog.Builder(ChgkeyActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("新密码不能为空!")
						.setPositiveButton("确定", null)
						.create().show();
					return;
				}
				if (strKey2.equals("")) 
				{
					new AlertDialog.Builder(ChgkeyActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("确认密码不能为空!")
						.setPositiveButton("确定", null)
						.create().show();
					return;
				}
				if (!strKey1.equals(strKey2)) 
				{
					new AlertDialog.Builder(ChgkeyActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("新密码与确认密码不一致！")
						.setPositiveButton("确定", null)
						.create().show();
					return;
				}
				String strTmpLoginRb;
				// Maps the login role to the code the server receives: "WY" sends "1" and any
				// other value sends "6"; a null strLoginRb throws here.
				if (strLoginRb.equals("WY"))
				{
					strTmpLoginRb = "1";
				}
				else
				{
					strTmpLoginRb = "6";
				}
				// 建立请求参数   
				BasicNameValuePair pairLoginKey = new BasicNameValuePair("loginkey", strKey1);   
				BasicNameValuePair pairLoginBh = new BasicNameValuePair("loginbh", strLoginBh);   
				BasicNameValuePair pairPlotBh = new BasicNameValuePair("plotbh", strPlotBh); 
				BasicNameValuePair pairLoginRb = new BasicNameValuePair("loginrb", strTmpLoginRb);   
				BasicNameValuePair pairWygsBh = new BasicNameValuePair("wygsbh", strWygsBh);   
				   
				// 将请求参数封装在List中   
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();   
				// The order of the add calls fixes the order of fields in the encoded request
				// body.
				nameValuePairs.add(pairLoginKey);   
				nameValuePairs.add(pairLoginBh);   
				nameValuePairs.add(pairPlotBh); 
				nameValuePairs.add(pairLoginRb);
				nameValuePairs.add(pairWygsBh); 

				// 指定使用POST请求方式   
				final String baseUrl = strServerIp+"/chgkeyAction!MobileChgKey.action";   
				// Disabling OK prevents a second tap from sending a duplicate request while one is
				// in flight; it is re-enabled only on failure, because success ends by finishing
				// the screen.
				buttonOk.setEnabled(false);
				// The blocking HTTP call runs on its own thread so the UI thread stays responsive
				// while it waits.
				new Thread() {
					public void run() {
						try {   
							// 实体化HttpEntity对象装载请求参数   
							HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");   
							// 实例化HttpPost对象   
							HttpPost httpPost = new HttpPost(baseUrl);   
							// 装配请求参数   
							httpPost.setEntity(httpEntity); 
							// 实例化请求客户端对象   
							HttpClient httpClient = new DefaultHttpClient();   
							// 发送请求，并接收服务器响应返回   
							HttpResponse httpResponse = httpClient.execute(httpPost);   
							// 获得响应的消息实体   
							HttpEntity resEntity = httpResponse.getEntity();
							// The whole response body is read as UTF-8 and later shown verbatim as
							// the dialog message, so the server's text is the only success or
							// error report.
							final String resultString = EntityUtils.toString(resEntity, "UTF-8");

							// Dialogs must be built on the UI thread, so the result is posted back
							// with runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									if (isFinishing()) return;	//界面已关闭则不再显示对话框
									AlertDialog.Builder builder=new AlertDialog.Builder(ChgkeyActivity.this); 
									builder.setTitle("提示");
									builder.setIcon(android.R.drawable.ic_dialog_info);
									builder.setMessage(resultString); 
									builder.setPositiveButton("确定",new DialogInterface.OnClickListener() { 
										public void onClick(DialogInterface dialog, int which) { 
											dialog.dismiss(); 
											finish();		//返回上一页
										} 
									}); 
									AlertDialog ad=builder.create(); 
									ad.show(); 
								}
							});
						} catch (Exception e) 
						{   
						// 打印异常信息   
							e.printStackTrace();			
							// Reached for any failure in encoding, connecting or reading the
							// response; the UI work is posted back to the UI thread as on the
							// success path.
							runOnUiThread(new Runnable() {
								public void run() {
									buttonOk.setEnabled(true);
									Toast.makeText(ChgkeyActivity.this, "修改失败，请重试!", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}.start();
			}
		});		
	}
}
