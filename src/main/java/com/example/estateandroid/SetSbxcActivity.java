/*
 * A form for recording an entry tied to a device number, with inspection text and optional
 * handling text. It checks that the first two fields are not empty. It then posts the values, with
 * the login extras, as a URL-encoded form from a background thread. A "NoFoundSb" reply keeps the
 * form open for correction. Any other reply is shown, and confirming it returns RESULT_OK to the
 * caller and closes. getFileUri is a separate helper that downloads a file into a cache folder on
 * external storage once and returns its Uri.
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SetSbxcActivity extends Activity {
	private Handler mHandler;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sbxc);
		
		// Permits all operations on the main thread, so file and network calls made on it, such as
		// those in getFileUri, are not flagged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			 .permitAll().build();
			 StrictMode.setThreadPolicy(policy);
			 }
		
		final EditText editTextSbbh=(EditText)findViewById(R.id.editTextSbbh);
		final EditText editTextXcinfo=(EditText)findViewById(R.id.editTextXcinfo);
		final EditText editTextClinfo=(EditText)findViewById(R.id.editTextClinfo);
		// The extras must be present. All four values are sent with every save.
		Bundle b = this.getIntent().getExtras(); 
		final String strLoginBh=b.getString("Login_Bh");
		final String strLoginName=b.getString("Login_Name");
		final String strPlotBh=b.getString("Login_PlotBh"); 
		final String strServerIp=b.getString("ServerIp"); 
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
		}};
		
		final Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	finish();
            } 
        });
		final Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	String strSbbh=editTextSbbh.getText().toString();
        		String strXcinfo=editTextXcinfo.getText().toString();
        		String strClinfo=editTextClinfo.getText().toString();
        		if(strSbbh.equals("")){
        			new  AlertDialog.Builder(SetSbxcActivity.this) 
        			.setTitle("提示")
        			.setIcon(android.R.drawable.ic_dialog_info)
        			.setMessage("设备编号不能为空") 
        			.setPositiveButton("确定", null) 
        			.create().show();
        			return;
        		}
        		if(strXcinfo.equals("")){
        			new  AlertDialog.Builder(SetSbxcActivity.this) 
        			.setTitle("提示")
        			.setIcon(android.R.drawable.ic_dialog_info)
        			.setMessage("巡查情况不能为空") 
        			.setPositiveButton("确定", null) 
        			.create().show();
        			return;
        		}
        		// Only sbbh and xcinfo are checked, so clinfo may be sent as an empty string.
        		final List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
        		nameValuePairs.add(new BasicNameValuePair("xcinfo",strXcinfo));
        		nameValuePairs.add(new BasicNameValuePair("loginbh",strLoginBh));
        		nameValuePairs.add(new BasicNameValuePair("plotbh",strPlotBh));
        		nameValuePairs.add(new BasicNameValuePair("loginname",strLoginName));
        		nameValuePairs.add(new BasicNameValuePair("sbbh",strSbbh));
        		nameValuePairs.add(new BasicNameValuePair("clinfo",strClinfo));
        		// ServerIp is a raw prefix and must include the scheme.
        		final String baseUrl = strServerIp+"/sbxcAction!MobileSave.action";
        		// Disabled until the server answers, to stop duplicate saves.
        		buttonOk.setEnabled(false);
        		new Thread() {
        			public void run() {
        				try {
        					HttpEntity httpEntity=new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
        					HttpPost httpPost=new HttpPost(baseUrl);
        					httpPost.setEntity(httpEntity);
        					org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
        					// Blocks the worker thread. An HTTP error status does not throw, so
        					// its body goes through the same handling as success.
        					HttpResponse httpResponse=httpClient.execute(httpPost);
        					final String resultString=EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        					runOnUiThread(new Runnable() {
        						public void run() {
        							if (isFinishing()) return;	//界面已关闭则不再显示对话框
        							// An exact match on this reply means the device number is
        							// unknown. The button is re-enabled so the user can fix the
        							// number and resend.
        							if(resultString.equals("NoFoundSb")){
        								buttonOk.setEnabled(true);
        								new  AlertDialog.Builder(SetSbxcActivity.this) 
            							.setTitle("提示")
            							.setIcon(android.R.drawable.ic_dialog_info)
            							.setMessage("此编号设备不存在，请检查！") 
            							.setPositiveButton("确定", null) 
            							.create().show();
            							return;
        							}
        							AlertDialog.Builder builder = new AlertDialog.Builder(SetSbxcActivity.this); 
        							builder.setTitle("提示");
        							builder.setIcon(android.R.drawable.ic_dialog_info);
        							builder.setMessage(resultString);
        							builder.setPositiveButton("确定", 
        									new DialogInterface.OnClickListener() {  
        								public void onClick(DialogInterface dialog, int whichButton) {
        									// The caller gets RESULT_OK only after the user
        									// confirms a saved reply. Cancel or back leaves the
        									// default RESULT_CANCELED.
        									setResult(Activity.RESULT_OK);
        									dialog.dismiss();
        									finish();
        								}
        							});
        							builder.create().show(); 
        						}
        					});
        				} catch (Exception e) {
        					e.printStackTrace();
        					// Network, encoding or read failures re-enable the button and keep the
        					// input for a retry.
        					runOnUiThread(new Runnable() {
        						public void run() {
        							buttonOk.setEnabled(true);
        							Toast.makeText(SetSbxcActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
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
		// Returning true makes the inflated menu visible.
		return true;
	}
	
	 /**
	  * Returns a file Uri for filename under /wuyequan/adtffj. The file is downloaded from url
	  * only if it does not exist yet; an existing file is reused without contacting the server.
	  * Returns null when storage is not mounted or the download throws an IOException.
	  */
	 public Uri getFileUri(String url,final String filename){  
        URL myFileUrl = null;   
        String strDir=Environment.getExternalStorageDirectory().getPath();
        Uri uri=null;
        File file =null;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
   			File dirFile = new File(strDir+"/wuyequan/adtffj");
	        if(!dirFile.exists()){
	             dirFile.mkdirs();
	        }
	        file = new File(strDir+"/wuyequan/adtffj/"+filename);
    	    if(!file.exists()){
                try {   
		            myFileUrl = new URL(url);   
	                HttpURLConnection conn=(HttpURLConnection)myFileUrl.openConnection();   
	                // The 5000 ms limit covers connecting only; no read timeout is set.
	                conn.setConnectTimeout(5000);   
	                conn.setDoInput(true);   
	                conn.connect(); 
	                InputStream is = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(file);
                    // Copies the stream in 1024-byte chunks until read returns -1, writing only
                    // the len bytes actually read each time.
                    byte[] buffer = new byte[1024]; int len; 
	            	while ((len = is.read(buffer))!=-1) {
	 	            	fos.write(buffer, 0, len);
	 	            }
                    is.close(); 
	            	fos.close();
	                uri=Uri.fromFile(file);
                } catch (IOException e) {   
                	e.printStackTrace(); 
                }   
    	    }
    	    else{
    	    	uri=Uri.fromFile(file);
    	    }
   		}
   		else
   		{
   			Toast.makeText(SetSbxcActivity.this,
   					"请先安装好SD卡", Toast.LENGTH_LONG)
   					.show();
   		}
        return uri;
	}
}
