/*
 * Records an entry with a time, a required text field and an optional one, sends it to the server
 * and closes once the user confirms the server's reply. onCreate fills the time field, reads the
 * login extras into final locals that the click listener and its thread capture, checks the two
 * required fields in order, then posts the form data from a background thread. Results reach the
 * screen through runOnUiThread, which also restores the save button after a not-found reply or an
 * exception. getFileUri separately copies a remote file into a fixed folder on external storage
 * and returns a file Uri, reusing a file that already exists under the same name.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class SetZbdjActivity extends Activity {
	private Handler mHandler;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zbdj);
		
		//解决android.os.NetworkOnMainThreadException
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
		    StrictMode.setThreadPolicy(policy);  
		} 
				
		final EditText editTextSj = (EditText)findViewById(R.id.editTextSj);
		final EditText editTextZbinfo = (EditText)findViewById(R.id.editTextZbinfo);
		final EditText editTextClinfo = (EditText)findViewById(R.id.editTextClinfo);
		
		// The time field starts with the text jc.getTime() returns and can be edited before
		// saving.
		JspCalendar jc=new JspCalendar();
		editTextSj.setText(jc.getTime());
		
	    // 获得Intent对象
        Intent intent=getIntent();
        //获得Bundle对象
        Bundle bundle=intent.getExtras();
        // Declared final so the click listener and the network thread can capture them; the intent
        // must carry these extras.
        final String strLoginBh=bundle.getString("Login_Bh");
        final String strLoginName =bundle.getString("Login_Name");
        final String strPlotBh =bundle.getString("Login_PlotBh");
        final String strServerIp=bundle.getString("ServerIp");
        		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:		
					break;				
				}
				super.handleMessage(msg);
			}
		};	
		
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();						
			}
		});
		
		final Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				//取得控件上的值
				String strSj=editTextSj.getText().toString();
				String strZbinfo=editTextZbinfo.getText().toString();
				String strClinfo=editTextClinfo.getText().toString();
				
				// The time is checked first and the zbinfo text second, so only one message shows
				// at a time; the clinfo text may stay empty.
				if (strSj.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SetZbdjActivity.this);
					builder
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("时间不能为空")
							.setPositiveButton("确定", null)
							.create().show();
				}
				else
					if (strZbinfo.equals("")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SetZbdjActivity.this);
						builder
								.setTitle("提示")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage("发现情况不能为空")
								.setPositiveButton("确定", null)
								.create().show();
					}
					else
					{		
						 //创建POST数据
				        BasicNameValuePair paramSj = new BasicNameValuePair("sj", strSj);
				        BasicNameValuePair paramLoginBh = new BasicNameValuePair("loginbh", strLoginBh);
				        BasicNameValuePair paramPlotBh = new BasicNameValuePair("plotbh", strPlotBh);
				        BasicNameValuePair paramLoginName = new BasicNameValuePair("loginname", strLoginName);
				        BasicNameValuePair paramZbinfo= new BasicNameValuePair("zbinfo", strZbinfo);
				        BasicNameValuePair paramClinfo= new BasicNameValuePair("clinfo", strClinfo);
				        // The six fields are sent form-encoded under the names sj, loginbh,
				        // plotbh, loginname, zbinfo and clinfo.
				        final List<NameValuePair> params = new ArrayList<NameValuePair>();
				        params.add(paramSj);
				        params.add(paramLoginBh);
				        params.add(paramPlotBh);
				        params.add(paramLoginName);
				        params.add(paramZbinfo);
				        params.add(paramClinfo);
					    //生成WEBSERVICE服务URL
	                    final String strUrl=strServerIp+"/zbdjAction!MobileSave.action";        				            				
	                    // The button is disabled before the thread starts, blocking a second
	                    // submit; it is enabled again only after a not-found reply or an
	                    // exception, since a success ends the activity.
	                    buttonOk.setEnabled(false);
	                    new Thread() {
	                    	public void run() {
	                    		try {
	                    			//发出HTTP request 
	                    			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "UTF-8"); 
	                    			HttpPost httpPost = new HttpPost(strUrl);
	                    			httpPost.setEntity(requestHttpEntity);
	                    			HttpClient httpClient = new DefaultHttpClient();
	                    			//取得HTTP response 
	                    			HttpResponse response = httpClient.execute(httpPost);
	                    			final String result = EntityUtils.toString(response.getEntity(),"UTF-8");
	                    			// Dialogs and the button are touched only on the main thread,
	                    			// so the result is posted there.
	                    			runOnUiThread(new Runnable() {
	                    				public void run() {
	                    					// When the activity is already finishing, the reply is
	                    					// dropped and no dialog is shown.
	                    					if (isFinishing()) return;	//界面已关闭则不再显示对话框
	                    					// The exact reply "NoFoundSb" leaves the form open
	                    					// with the button enabled so the user can correct the
	                    					// input and send again.
	                    					if (result.equals("NoFoundSb")== true)
	                    					{
	                    						buttonOk.setEnabled(true);
	                    						new AlertDialog.Builder(SetZbdjActivity.this)
	                    						.setTitle("提示")
	                    						.setIcon(android.R.drawable.ic_dialog_info)
	                    						.setMessage("此编号设备不存在，请检查！")
	                    						.setPositiveButton("确定", null)
	                    						.create().show();
	                    					}
	                    					else 
	                    					{
	                    						// Any other reply text is shown as it came;
	                    						// confirming it sets RESULT_OK and closes the
	                    						// activity.
	                    						AlertDialog.Builder builder = new AlertDialog.Builder(SetZbdjActivity.this);
	                    						builder.setTitle("提示");
	                    						builder.setIcon(android.R.drawable.ic_dialog_info);		
	                    						//设置提示信息
	                    						builder.setMessage(result);
	                    						builder.setPositiveButton("确定",
	                    								new DialogInterface.OnClickListener() {
	                    							@Override
	                    							public void onClick(DialogInterface dialog,int which) {
	                    								setResult(RESULT_OK);
	                    								dialog.dismiss();
	                    								finish();
	                    							}
	                    						});
	                    						//产生对话框
	                    						builder.create().show();		
	                    					}
	                    				}
	                    			});
	                    		}  catch (Exception e) {
	                    			// Any failure while sending or reading re-enables the button
	                    			// and shows a retry toast.
	                    			e.printStackTrace();
	                    			runOnUiThread(new Runnable() {
	                    				public void run() {
	                    					buttonOk.setEnabled(true);
	                    					Toast.makeText(SetZbdjActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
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
	
    //将传入地址的文件下载到本地存储卡并返回其Uri
    public Uri getFileUri(final String url,final String filename) {

        URL myFileUrl = null;
        String strDir=Environment.getExternalStorageDirectory().getPath();
        
        // Works only while external storage is mounted; otherwise it shows a toast and returns
        // null.
        if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
	        File dirFile = new File(strDir+"/wuyequan/adtffj");   
			if (!dirFile.exists()) {   
			    dirFile.mkdirs();   
			} 
			// The file name alone decides reuse: an existing file is returned without contacting
			// the URL.
			File file = new File(strDir+"/wuyequan/adtffj/"+filename);
			//如果文件已经存在，不重复下载
			if (file.exists())
			{
				return Uri.fromFile(file);
			}	        
	        else{
	        try {
	            myFileUrl = new URL(url);
	            HttpURLConnection conn = (HttpURLConnection) myFileUrl
	                    .openConnection();
	            //连接服务器访问时间超时时间
	            conn.setConnectTimeout(5000);
	            //取得返回结果
	            conn.setDoInput(true);
	            //打开服务器连接
	            conn.connect();
	            InputStream is = conn.getInputStream();
	                 //将文件保存到本地存储卡
        	         FileOutputStream fos=new FileOutputStream(file);
        	         byte [] buffer=new byte[1024];
        	         int len;
        	         while((len=is.read(buffer))!=-1)
        	        {
        	             fos.write(buffer,0,len);
        	        }
        	         is.close();
        	         fos.close();
	            return Uri.fromFile(file);        	      
	        } catch (IOException e) {
	            e.printStackTrace();
	            // An IOException while connecting or copying yields null instead of a Uri.
	            return null;
	        }
	        }
        }
        else {
        	//SD卡不存在
        	Toast.makeText(this, "请先安装好SD卡",Toast.LENGTH_LONG).show();
        	return null;
        }
       
    }
}
