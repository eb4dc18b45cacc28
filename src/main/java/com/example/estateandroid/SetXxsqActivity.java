/*
 * Form for posting a news item. It reads the user code, plot code and server address from the
 * intent extras and refuses an empty title or message. It then posts all four as a UTF-8 form to
 * the server's save action on a worker thread. The server's reply text is shown in a dialog whose
 * OK closes the screen; any exception re-enables OK and shows a failure toast so the same form can
 * be resent.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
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

public class SetXxsqActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_xxsq);

		// 解决4.0以后的网络问题
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ThreadPolicy policy = new ThreadPolicy.Builder()
					.permitAll()
					.build();
					StrictMode.setThreadPolicy(policy);
		}
		
		final EditText editTextTitle = (EditText) findViewById(R.id.editTextTitle);
		
		final EditText editTextMessage = (EditText) findViewById(R.id.editTextMessage);
		// The extras must be present; the three values are captured as finals so the click handler
		// and the worker thread can use them.
		Bundle bd = this.getIntent().getExtras();

		final String strLoginBh = bd.getString("Login_Bh");
		final String strPlotBh = bd.getString("Login_PlotBh");
		final String strServerIp = bd.getString("ServerIp");
		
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
				String strTitle = editTextTitle.getText().toString();
				String strMessage = editTextMessage.getText().toString();
				
				// Only an exactly empty field is refused; text of spaces passes both checks and is
				// sent as typed.
				if (strTitle.equals("")) {
					new AlertDialog.Builder(SetXxsqActivity.this).setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("标题不能为空")
							.setPositiveButton("确定", null).create().show();
					return;
				}
				
				if (strMessage.equals("")) {
					new AlertDialog.Builder(SetXxsqActivity.this).setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("信息内容不能为空")
							.setPositiveButton("确定", null).create().show();
					return;
				}
				
				// The field names title, message, loginbh and plotbh are what the save action
				// receives. The list is final so that the worker thread can read it.
				final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("title", strTitle));
				pairs.add(new BasicNameValuePair("message", strMessage));
				pairs.add(new BasicNameValuePair("loginbh", strLoginBh));
				pairs.add(new BasicNameValuePair("plotbh", strPlotBh));
				
				// ServerIp is prefixed as given, so it must carry the scheme, host and any context
				// path, with no trailing slash.
				final String strUrl = strServerIp + "/xxsqAction!MobileSave.action";
				// OK is disabled before the thread starts so that a second tap can't send another
				// post. Only the failure path turns it back on, because success ends the screen.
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
							HttpEntity responseHttpEntity =  response.getEntity(); 
						    // The whole reply body, decoded as UTF-8, becomes the dialog message.
						    // No HTTP status is checked here, so any body that arrives is shown as
						    // text rather than treated as a failure.
						    final String retSrc = EntityUtils.toString(responseHttpEntity,"UTF-8");
						    
						    runOnUiThread(new Runnable() {
						    	public void run() {
								    // The isFinishing check keeps a reply that arrives after the
								    // user left from opening a dialog on a closing window.
								    if (isFinishing()) return;	//界面已关闭则不再显示对话框
								    AlertDialog.Builder builder = new AlertDialog.Builder(SetXxsqActivity.this);
									builder.setTitle("提示");
									builder.setIcon(android.R.drawable.ic_dialog_info);
									builder.setMessage(retSrc);
					                builder.setPositiveButton("确定", 
					                  new DialogInterface.OnClickListener()
					                  {
					                    public void onClick(DialogInterface dialog, int which)
					                    {
					                      dialog.dismiss();
					  				      finish();
					                    }
					                  });
									builder.create().show();				    	
						    	}
						    });
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									buttonOk.setEnabled(true);
									Toast.makeText(SetXxsqActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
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
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
