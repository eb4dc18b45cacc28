/*
 * Collects a visitor record from six text fields, requires the first two to be non-empty, and
 * posts all six to the server as a UTF-8 form together with the login and plot values from the
 * launching intent. The post runs on a worker thread. Its reply text is shown in a dialog on the
 * UI thread, and confirming that dialog closes the screen; a failure instead re-enables the OK
 * button and shows a toast. getFileUri separately returns a local file Uri for a remote file,
 * downloading it into a fixed external storage folder only when no file of that name is there yet.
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

public class SetVisitorActivity extends Activity {

	private Handler mHandler;
	String strLoginName;
	String strLoginBh;
	String strPlotBh;
	String strServerIp;
	
	EditText editTextFkdx;
	EditText editTextFkdw;
	EditText editTextRs;
	EditText editTextZjbh;
	EditText editTextCpzh;
	EditText editTextCrzh;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_visitor);
		
		// Lifting the thread policy keeps StrictMode from rejecting network or disk calls made on
		// the main thread, such as the download in getFileUri if it is called there; the save
		// itself already runs on its own thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
		    StrictMode.setThreadPolicy(policy);   
		}

		editTextFkdx = (EditText)findViewById(R.id.editTextFkdx);
		editTextFkdw = (EditText)findViewById(R.id.editTextFkdw);
		editTextRs = (EditText)findViewById(R.id.editTextRs);
		editTextZjbh = (EditText)findViewById(R.id.editTextZjbh);
		editTextCpzh = (EditText)findViewById(R.id.editTextCpzh);
		editTextCrzh = (EditText)findViewById(R.id.editTextCrzh);
		
		Bundle bundle = this.getIntent().getExtras();//获取传值对象
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");

		mHandler = new Handler()   // 定义一个Handler
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				} 
				super.handleMessage(msg);
			}
		};

		// Button点击事件
		Button buttonCancel = (Button) this.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});   

		// Button点击事件
		final Button buttonOk = (Button) this.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strFkdx = editTextFkdx.getText().toString();
				String strFkdw = editTextFkdw.getText().toString();
				String strRs = editTextRs.getText().toString();
				String strZjbh = editTextZjbh.getText().toString();
				String strCpzh = editTextCpzh.getText().toString();
				String strCrzh = editTextCrzh.getText().toString();
				
				// Only the first two fields are required. The check is on the raw text, so a value
				// of only spaces passes, while an empty one shows a dialog and stops before
				// anything is sent.
				if (strFkdx.equals("")) {
					new AlertDialog.Builder(SetVisitorActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("访问房号不能为空")
					.setPositiveButton("确定", null)
					.create().show();
					return; 
				}
				
				if (strFkdw.equals("")) {
					new AlertDialog.Builder(SetVisitorActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("访客姓名不能为空")
					.setPositiveButton("确定", null)
					.create().show();
					return; 
				}
				
				// 建立要传送的数据
				BasicNameValuePair vFkdx = new BasicNameValuePair("fkdx",strFkdx);  
				BasicNameValuePair vLoginbh = new BasicNameValuePair("loginbh",strLoginBh);   
				BasicNameValuePair vLoginplotbh = new BasicNameValuePair("plotbh",strPlotBh); 
				BasicNameValuePair vLoginname = new BasicNameValuePair("loginname",strLoginName);   
				BasicNameValuePair vFkdw = new BasicNameValuePair("fkdw",strFkdw); 
				BasicNameValuePair vRs = new BasicNameValuePair("rs",strRs); 
				BasicNameValuePair vZjbh = new BasicNameValuePair("zjbh",strZjbh); 
				BasicNameValuePair vCpzh = new BasicNameValuePair("cpzh",strCpzh); 
				BasicNameValuePair vCrzh = new BasicNameValuePair("crzh",strCrzh); 
			    
				// Keys are the form parameter names the server reads; the four optional fields are
				// still sent as empty strings when left blank.
				final List<NameValuePair> PostParamList= new ArrayList<NameValuePair>();   
				PostParamList.add(vFkdx);     
				PostParamList.add(vLoginbh);     
				PostParamList.add(vLoginplotbh); 
				PostParamList.add(vLoginname);     
				PostParamList.add(vFkdw); 
				PostParamList.add(vRs); 
				PostParamList.add(vZjbh); 
				PostParamList.add(vCpzh); 
				PostParamList.add(vCrzh); 
			     
				final String strUrl = strServerIp+"/visitorAction!MobileSave.action";  
				
				// 提交到服务器
				buttonOk.setEnabled(false);
				// OK was disabled just before this thread starts, so a second tap cannot send a
				// duplicate record; only the failure path turns it back on, since success ends
				// with the screen closing.
				new Thread() {
					public void run() {
						try { 
							HttpEntity requestHttpEntity = new UrlEncodedFormEntity(PostParamList, "UTF-8");  //URL实体  
							HttpPost httpPost = new HttpPost(strUrl); //URL  
							httpPost.setEntity(requestHttpEntity); 
							HttpClient httpClient = new DefaultHttpClient(); 
							HttpResponse response = httpClient.execute(httpPost); 
							
							
							// The body is read whatever the HTTP status, so any reply text,
							// including an error page, goes into the dialog as the result message.
							final String strReturn = EntityUtils.toString(response.getEntity(), "UTF-8");  
					 
							runOnUiThread(new Runnable() {
								public void run() {
									if (isFinishing()) return;	//界面已关闭则不再显示对话框
									// 弹出提示框显示返回信息
									AlertDialog.Builder builder = new AlertDialog.Builder(SetVisitorActivity.this); 
									builder.setTitle("提示"); 
									builder.setIcon(android.R.drawable.ic_dialog_info); 
									builder.setMessage(strReturn); 
									builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
									{ 
										public void onClick(DialogInterface dialog, int which) 
										{ 
											dialog.dismiss(); 
											finish();
										} 
									}); 
									builder.create().show();
									
									// The OK result is set as soon as the reply is shown, so the
									// caller receives it however the screen is later closed.
									setResult(RESULT_OK);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception from encoding, connecting or reading lands here;
							// enabling the button again is what lets the user retry.
							runOnUiThread(new Runnable() {
								public void run() {
									buttonOk.setEnabled(true);
									Toast.makeText(SetVisitorActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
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
  
	/**
	 * The cache key is the filename alone: url is used only when no file of that name exists yet
	 * under wuyequan/adtffj on external storage, in which case the file is downloaded there and
	 * its Uri returned.
	 */
	public Uri getFileUri(String url, String filename) {    
		int nCur = 0;
		
		String strDir = Environment.getExternalStorageDirectory().getPath(); 
		// Without mounted external storage nothing is read or written; the user gets a toast and
		// the caller gets null.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){ 
			File dirFile = new File(strDir+"/wuyequan/adtffj");
			if(!dirFile.exists()) {
				dirFile.mkdirs();
			}
			
			File file = new File(strDir+"/wuyequan/adtffj/"+filename);
			if (file.exists()) {
				return Uri.fromFile(file);
			}
			
			Uri uri = null;
			try {     
				URL myFileUrl = new URL(url);      
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();      
				// The connection attempt is abandoned after 5000 ms, which surfaces as an
				// IOException below.
				conn.setConnectTimeout(5000);      
				conn.setDoInput(true);      
				conn.connect();      
				
				InputStream is = conn.getInputStream();      
				FileOutputStream fos = new FileOutputStream(file);      
				   
				byte[] buf = new byte[1024];      
				   
				// read returns the number of bytes placed in buf, up to 1024, or -1 at end of
				// stream; only that count is written on each pass.
				while((nCur=is.read(buf))!=-1) {   
					fos.write(buf, 0, nCur);   
				}      
				is.close();      
				fos.close();      
				uri = Uri.fromFile(file);   
			} catch (IOException e) {        
				e.printStackTrace();     
			}     
			// uri is still null here when an IOException occurred, so null means the download did
			// not complete.
			return uri;
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show(); 
			return null;
		}
	}
	
}
