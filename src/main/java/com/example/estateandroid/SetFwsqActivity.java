/*
 * Sends a request made of a khbh and free text to the server and shows the server's reply. The OK
 * handler checks that both fields are non-empty, then posts five UTF-8 form fields to
 * fwsqAction!MobileSaveWy.action on a background thread. The reply body appears in a dialog whose
 * button closes the activity. On an exception the button is enabled again and a toast appears.
 * getFileUri returns a file Uri from a directory on external storage, downloading the file first
 * when it is not there yet.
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

public class SetFwsqActivity extends Activity {
	private Handler mHandler;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_fwsq);
		// On API level 14 and above the thread policy is relaxed to permit all operations,
		// including network access on the main thread.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);	
		}
		final EditText  editTextKhbh =(EditText)findViewById(R.id.editTextKhbh);
		final EditText  editTextSqinfo =(EditText)findViewById(R.id.editTextInfo);
	    // The launching Intent must carry these extras; ServerIp is the prefix of the post URL.
	    Bundle bundle=this.getIntent().getExtras();
        final String strLoginBh=bundle.getString("Login_Bh");
	    final String strLoginName=bundle.getString("Login_Name");
	    final String strPlotBh=bundle.getString("Login_PlotBh");
	
		final String  strServerIp=bundle.getString("ServerIp");
		// The Handler handles no messages; replies reach the UI through runOnUiThread instead.
		mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
            super.handleMessage(msg);
            }
        };
        
        
   	    Button buttonCancel =(Button)findViewById(R.id.buttonCancel);
      	buttonCancel.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				finish();
  			}}
  		);
          
      	final Button  buttonOk=(Button)findViewById(R.id.buttonOk);
      	buttonOk.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				String strKhbh = editTextKhbh.getText().toString();
  				String strSqinfo = editTextSqinfo.getText().toString();

  				// Only exactly empty text is rejected; the text is not trimmed, so input made only
  				// of spaces passes.
  				if ( strKhbh.equals("") ) {
					new AlertDialog.Builder(SetFwsqActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("房号不能为空")
					.setPositiveButton("确定", null).create().show();
				} else if ( strSqinfo.equals("") ) {
					new AlertDialog.Builder(SetFwsqActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("请求情况不能为空")
					.setPositiveButton("确定", null).create().show();
				} else {
				    // The first argument of each pair is the form parameter name sent to the
				    // server.
				    BasicNameValuePair pairsqinfo = new BasicNameValuePair("sqinfo", strSqinfo);
				    BasicNameValuePair pairloginbh = new BasicNameValuePair("loginbh", strLoginBh);
				    BasicNameValuePair pairplotbh = new BasicNameValuePair("plotbh", strPlotBh);
				    BasicNameValuePair pairloginname = new BasicNameValuePair("loginname", strLoginName);
				    BasicNameValuePair pairkhbh = new BasicNameValuePair("khbh", strKhbh);
                
				    final List<NameValuePair> lstValue = new ArrayList<NameValuePair>();
				    lstValue.add(pairsqinfo);
                	lstValue.add(pairloginbh);
                	lstValue.add(pairplotbh);
                   	lstValue.add(pairloginname);
                   	lstValue.add(pairkhbh);
                                	
                   	final String url=strServerIp+"/fwsqAction!MobileSaveWy.action";    
                   	// The button is disabled before posting so repeated taps cannot send the
                   	// request twice. It is enabled again only on failure, because success ends in
                   	// finish.
                   	buttonOk.setEnabled(false);
                   	new Thread() {
                   		public void run() {
                   			try {
                   				HttpEntity requestHttpEntity = new UrlEncodedFormEntity(lstValue, "UTF-8");
                   				HttpPost httpPost = new HttpPost(url);
                   				httpPost.setEntity(requestHttpEntity);
                   				HttpClient httpclient = new DefaultHttpClient();
                   				HttpResponse response = httpclient.execute(httpPost);
                   				// Any response that arrives without an exception, whatever its
                   				// status code, is shown verbatim as the dialog message.
                   				final String resultString = EntityUtils.toString(response.getEntity(), "UTF-8");
                   				runOnUiThread(new Runnable() {
                   					public void run() {
                   						if (isFinishing()) return;	//界面已关闭则不再显示对话框
                   						//提示
                   						android.app.AlertDialog.Builder builder;
                   						builder = new AlertDialog.Builder(SetFwsqActivity.this);
                   						builder.setTitle("提示");
                   						builder.setIcon(android.R.drawable.ic_dialog_info);
                   						builder.setMessage(resultString);
               
                   						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                   						public void onClick(DialogInterface dialog, int whichButton) {
                   							dialog.dismiss();
                   							finish();
                   						}});
                   						builder.create().show(); 
                   						// RESULT_OK is set as soon as the reply is shown, so the
                   						// caller gets it even if the dialog is left by the back
                   						// key.
                   						setResult(RESULT_OK); 
                   					}
                   				});
                   			} catch (Exception e) {
                   				// Any exception from encoding, the network or reading the body
                   				// ends here.
                   				e.printStackTrace();
                   				runOnUiThread(new Runnable() {
                   					public void run() {
                   						buttonOk.setEnabled(true);
                   						Toast.makeText(SetFwsqActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
                   					}
                   				});
                   			}
                   		}
                   	}.start();
  				}
  			}}
  		);
    	
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	/**
	 * The file is cached at <external storage>/wuyequan/adtffj/filename, and an existing file is
	 * returned without downloading. The method returns null when storage is not mounted or the
	 * download throws IOException.
	 */
	public Uri getFileUri(String url,String filename) { 
		Uri mUri = null;
        String strDir	= Environment.getExternalStorageDirectory().getPath();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){  
             
        	File dirFile = new File(strDir+"/wuyequan/adtffj"); 
        	// mkdirs also creates the missing parent directory wuyequan.
        	if(!dirFile.exists()){//父目录文件夹不存在则创建  
            	dirFile.mkdirs();         
        	} 
        	
        	File file = new File(strDir+"/wuyequan/adtffj/"+filename);  
			if (file.exists()) {
				mUri = Uri.fromFile(file);
			} else {
        		try {
        			URL myFileUrl;
        			myFileUrl = new URL(url);

        			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
        			// The connect timeout is 5000 ms. No read timeout is set, so reading waits for
        			// as long as the stream stays open.
        			conn.setConnectTimeout(5000);
        			conn.setDoInput(true);
        			conn.connect();
        			InputStream is = conn.getInputStream();
					//InputStream --> File       		
					File xFile = new File(strDir+"/wuyequan/adtffj/"+filename);  
					FileOutputStream fos = new FileOutputStream(xFile);
                 
					// The body is copied in chunks of up to 1024 bytes until read returns -1 at
					// the end of the stream.
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
                 
					is.close();
					fos.close();
                 
					
				//File -->Uri
					mUri = Uri.fromFile( xFile);     			
        			
        		} catch (IOException e) {
        			e.printStackTrace();
                    mUri = null;
        		}
				
			}         
        } else {
	        // When no storage is mounted, the user is told and null is returned.
	        Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
	        mUri = null;
	    }
		return mUri;
	}
}
