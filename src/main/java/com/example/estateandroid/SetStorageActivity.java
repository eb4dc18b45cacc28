/*
 * Collects a storage entry from five text fields, checks that three of them are filled, and posts
 * every field plus the login values from the launching Intent as a UTF-8 form to the server's
 * storageAction!MobileSaveWy.action path on a background thread. The server's reply text is shown
 * in a dialog whose OK button closes the screen after RESULT_OK has been set for the caller. On
 * failure the OK button is enabled again and a toast is shown, so the user can retry with the
 * typed values intact. getFileUri separately returns a file URI for a named file under external
 * storage, downloading it from a URL when no copy exists yet.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SetStorageActivity extends Activity {
	/**
	 * Filled once in onCreate from the Intent extras and sent unchanged with every save request.
	 */
	String strServerIp,strLoginBh,strPlotBh,strLoginName;
	EditText editTextCfdw,editTextJsdw,editTextJsxm,editTextWzinfo,editTextPhone;
	private Handler mHandler;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_storage);
		// permitAll lets network and disk I/O run on the main thread, which getFileUri relies on
		// because it downloads synchronously on whatever thread calls it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		editTextCfdw=(EditText)findViewById(R.id.editTextCfdw);
		editTextJsdw=(EditText)findViewById(R.id.editTextJsdw);
		editTextJsxm=(EditText)findViewById(R.id.editTextJsxm);
		editTextWzinfo=(EditText)findViewById(R.id.editTextWzinfo);
		editTextPhone=(EditText)findViewById(R.id.editTextPhone);
		
		// The launching Intent must carry these four keys; with no extras at all getExtras() is
		// null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
    	strPlotBh = bundle.getString("Login_PlotBh");
    	strServerIp = bundle.getString("ServerIp");//访问服务器
	   
    	mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			}
    			super.handleMessage(msg);
    		}
    	};
    	Button buttonCancel=(Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				SetStorageActivity.this.finish();
			}
		});	
		final Button buttonOk=(Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				String strCfdw=editTextCfdw.getText().toString();
				String strJsdw=editTextJsdw.getText().toString();
				String strJsxm=editTextJsxm.getText().toString();
				String strWzinfo=editTextWzinfo.getText().toString();
				String strPhone=editTextPhone.getText().toString();
			    
				// Only cfdw, jsdw and wzinfo are required, while jsxm and phone may be blank; the
				// checks stop at the first empty field, and text is not trimmed, so a value of
				// only spaces counts as filled.
				if (strCfdw.equals("")){
					new AlertDialog.Builder(SetStorageActivity.this)
	        		.setTitle("提示")
	        		.setIcon(android.R.drawable.ic_dialog_info)
	        		.setMessage("寄放人不能为空")
	        		.setPositiveButton("确定", null)
	        		.create()//创建AlertDialog对象     
	        		.show();
				}
				else
				if (strJsdw.equals("")){
					new AlertDialog.Builder(SetStorageActivity.this)
	        		.setTitle("提示")
	        		.setIcon(android.R.drawable.ic_dialog_info)
	        		.setMessage("接收房号不能为空")
	        		.setPositiveButton("确定", null)
	        		.create()//创建AlertDialog对象     
	        		.show();
				}
				else
				if (strWzinfo.equals("")){
					new AlertDialog.Builder(SetStorageActivity.this)
	        		.setTitle("提示")
	        		.setIcon(android.R.drawable.ic_dialog_info)
	        		.setMessage("物品名称不能为空")
	        		.setPositiveButton("确定", null)
	        		.create()//创建AlertDialog对象     
	        		.show();
				}
				else{
		    	
		        	BasicNameValuePair pairCfdw = new BasicNameValuePair("cfdw", strCfdw);
		            BasicNameValuePair pairLoginBh = new BasicNameValuePair("loginbh", strLoginBh);
		            BasicNameValuePair pairPlotBh = new BasicNameValuePair("plotbh", strPlotBh);
		            BasicNameValuePair pairLoginName = new BasicNameValuePair("loginname", strLoginName);	
		            BasicNameValuePair pairJsdw = new BasicNameValuePair("jsdw", strJsdw);	
		            BasicNameValuePair pairJsxm = new BasicNameValuePair("jsxm", strJsxm);
		            BasicNameValuePair pairWzinfo = new BasicNameValuePair("wzinfo", strWzinfo);
		            BasicNameValuePair pairPhone = new BasicNameValuePair("phone", strPhone);
		                
		        	// List order is the order of the form fields in the body; final so the worker
		        	// thread below can read it.
		        	final List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		        	params.add(pairCfdw);
		        	params.add(pairLoginBh);
		        	params.add(pairPlotBh);
		        	params.add(pairLoginName);
		        	params.add(pairJsdw);
		        	params.add(pairJsxm);
		        	params.add(pairWzinfo);
		        	params.add(pairPhone);
				    final String url = strServerIp+"/storageAction!MobileSaveWy.action";
		        	// Blocks a second tap from posting the same entry while the request runs; it
		        	// is enabled again only in the failure path, since success ends by closing the
		        	// screen.
		        	buttonOk.setEnabled(false);
		        	new Thread() {
		        		public void run() {
		        			try
		        			{
		        				HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
		        				HttpPost httppost = new HttpPost(url);
		        				httppost.setEntity(requestHttpEntity);
		        				HttpClient client = new DefaultHttpClient();
		        				// The response body is shown whatever the HTTP status code, so a
		        				// server error page also reaches the success dialog.
		        				HttpResponse httpResponse = client.execute(httppost);
		        				final String strResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8); 
		        				// Dialogs must be built on the UI thread, so the result is handed
		        				// back from the worker thread here.
		        				runOnUiThread(new Runnable() {
		        					public void run() {
		        						if (isFinishing()) return;	//界面已关闭则不再显示对话框
		        						AlertDialog.Builder builder = new AlertDialog.Builder(SetStorageActivity.this);
		        						builder.setTitle("提示");
		        						builder.setIcon(android.R.drawable.ic_dialog_info);
		        						builder.setMessage(strResult);
		        						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        							public void onClick(DialogInterface dialog, int which) {
		        								dialog.dismiss();
		        								SetStorageActivity.this.finish(); 
		        							}
		        						});
		        						builder.create().show();
		        						// The result is set as soon as the dialog appears, before
		        						// OK is tapped, so the caller sees RESULT_OK even if the
		        						// screen is left another way.
		        						SetStorageActivity.this.setResult(RESULT_OK);
		        					}
		        				});
		        			}
		        			catch(Exception e)
		        			{
		        				// Any exception from encoding, connecting or reading the body
		        				// lands here.
		        				e.printStackTrace(); 
		        				runOnUiThread(new Runnable() {
		        					public void run() {
		        						buttonOk.setEnabled(true);
		        						Toast.makeText(SetStorageActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
		        					}
		        				});
		        			}
		        		}
		        	}.start();
		        	
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	//返回外面文件的路径
	public Uri getFileUri(String url,String filename) {  		
		// Stays null when storage is not mounted or the download throws, so callers must handle a
		// null result.
		Uri uri=null;
		File dirFile = null;
		String strDir=Environment.getExternalStorageDirectory().getPath();
	
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
		    dirFile= new File(strDir+"/wuyequan/adtffj");
		    if (!dirFile.exists()){ 
			    dirFile.mkdirs();
		    }		
		    File cacheFile = new File(strDir+"/wuyequan/adtffj/"+filename);
		    // An existing file with this name is returned without contacting the URL, so a cached
		    // copy is reused as is.
		    if (cacheFile.exists()){
		    	uri=Uri.fromFile(cacheFile);
		    }
		    else{
			    try { 
				    URL myFileUrl = new URL(url );
				    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				    // Connect timeout of 5000 ms; no read timeout is set.
				    conn.setConnectTimeout(5000);
				    conn.setDoInput(true);
				    conn.connect();
				    InputStream is = conn.getInputStream();
				    File file = new File(strDir+"/wuyequan/adtffj/"+filename);
				    FileOutputStream fos = new FileOutputStream(file);
				    // Copies in 1024-byte chunks until read returns -1 at end of stream.
				    byte[] buffer = new byte[1024];
				    int len;
				    while ((len = is.read(buffer)) != -1) {
				    	fos.write(buffer,0,len);
				    }
				    is.close();
				    fos.close();
				    uri=Uri.fromFile(file);
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
		    }		
		}
		else{
			// No download is tried in this branch and null is returned.
			Toast.makeText(SetStorageActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}	
		
		return uri;
	}	
}
