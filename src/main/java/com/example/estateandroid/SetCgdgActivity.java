/*
 * Collects a purchase record and posts it to the server. The record holds a supplier, an amount,
 * purchase details and an approver. onCreate reads login and server extras and starts GetZg, which
 * loads staff names on a worker thread into strZgList and nZgCount. GetZg sets bGetZg on success
 * and posts message 2 to mHandler, or message 3 on failure. If SelZg was tapped before the data
 * arrived, it set a wait flag, and the handler opens the staff picker once message 2 comes. OK
 * validates the form, disables itself, and posts the fields on a worker thread, showing the
 * server's reply on the UI thread. GetXm and SelXm follow the same load-then-pick pattern for
 * projects using message 1, and getFileUri returns a local copy of a remote file, downloading it
 * once into external storage.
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
import android.view.Gravity;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetCgdgActivity extends Activity {
	private Handler mHandler;  
	EditText editTextMansp;
	EditText editTextXm;
	String strServerIp,strPlotBh;
	String strLoginName;
	String strLoginBh;
	/**
	 * Holds staff names; only the first nZgCount entries are valid, and GetZg replaces the array
	 * with a larger one when the server returns more names than it can hold.
	 */
	String[] strZgList=new String[100];
	/**
	 * Current selection of whichever picker is open; SelZg and SelXm share it, and each resets it
	 * when it opens its dialog.
	 */
	String  strXzjg;
	int     nZgCount;
	/**
	 * Written by the GetZg worker thread and read by SelZg on the UI thread; true only after a
	 * full list has been parsed.
	 */
	boolean bGetZg;
	/**
	 * Set when a load fails so the next SelZg call starts a fresh GetZg.
	 */
	boolean bGetZgFail=false;
	String[] strXmList=new String[100];
	int     nXmCount;
	boolean bGetXm;
    /**
     * Each wait flag records that the user asked for a picker before its data was ready; the
     * handler clears the flag and opens the picker when loading finishes.
     */
    boolean bWaitShowSelZgDialog=false;
    boolean bWaitShowSelXmDialog=false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_cgdg);
    	 // 解决Android4.0版本后的网络String error
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    
	    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();    
	    	    StrictMode.setThreadPolicy(policy); 
	       }
	       editTextMansp=(EditText)findViewById(R.id.editTextMansp);
	       final EditText editTextJe=(EditText)findViewById(R.id.editTextJe);
	       final EditText editTextGsmc=(EditText)findViewById(R.id.editTextGsmc);
	       final EditText editTextCginfo=(EditText)findViewById(R.id.editTextCginfo);
		    bGetZg=false;
		    nZgCount=0;
		    bGetXm=false;
		    nXmCount=0;
	       //获取主界面传递来的服务器 地址
	       Bundle bundle = this.getIntent().getExtras();
		   strLoginBh  = bundle.getString("Login_Bh");
		   strLoginName  = bundle.getString("Login_Name");
		   strPlotBh  = bundle.getString("Login_PlotBh");
		   
		   strServerIp=bundle.getString("ServerIp");
		   
	    	//建立消息处理函数  	
			mHandler = new Handler() {  
			        @Override  
			        public void handleMessage(Message msg) {  
			            // The no-argument Handler binds to the main thread's looper, because it is
			            // created in onCreate. Messages posted from worker threads therefore run
			            // here on the UI thread, where dialogs may be shown.
			            switch (msg.what) {   
							case 1: //项目资料获取完成
								if (bWaitShowSelXmDialog){ //如果是等待显示选择项目资料对话框
									bWaitShowSelXmDialog=false;
									SelXm();    	// 选择项目
								}
								break;
							case 2: //员工资料获取完成
								if (bWaitShowSelZgDialog){ //如果是等待显示选择员工对话框
									bWaitShowSelZgDialog=false;
									SelZg();    	// 选择员工
								}
								break;
							case 3: //员工资料获取失败
								// Clearing the wait flag lets the next tap on the staff button
								// call SelZg again instead of being ignored.
								bWaitShowSelZgDialog=false;
								bGetZgFail=true;	//再点选择时重新获取
								Toast.makeText(SetCgdgActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
								break;
			              default:  
			            }  
			            super.handleMessage(msg);  
			        }  
			  };  
	
			//设置取消按钮处理
	       final Button buttonCancel= (Button)findViewById(R.id.buttonCancel);
	       buttonCancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}
		     	});
	       
		       
	       final Button buttonOk= (Button)findViewById(R.id.buttonOk);
	       buttonOk.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
 				   String strGsmc=editTextGsmc.getText().toString();
 				   String strJe=editTextJe.getText().toString();
  				    String strCginfo=editTextCginfo.getText().toString();
 					String strMansp=editTextMansp.getText().toString();
  				    // The checks run in a fixed order; the first failure shows one dialog and
  				    // returns, so nothing is sent.
  				    if (strGsmc.equals("")){
		 				 new AlertDialog.Builder(SetCgdgActivity.this)
				           .setTitle("提示")
				           .setIcon(android.R.drawable.ic_dialog_info)
				           .setMessage("供应商不能为空") 
				           .setPositiveButton("确定", null)  //添加按钮   
				           .create().show(); 
		 				 return;
		 			}
		 			if (strCginfo.equals("")){
				 				 new AlertDialog.Builder(SetCgdgActivity.this)
						           .setTitle("提示")
						           .setIcon(android.R.drawable.ic_dialog_info)
						           .setMessage("采购信息不能为空") 
						           .setPositiveButton("确定", null)  //添加按钮   
						           .create().show(); 
				 				 return;
				 			}
		 			if (strJe.equals("")){
				 				 new AlertDialog.Builder(SetCgdgActivity.this)
						           .setTitle("提示")
						           .setIcon(android.R.drawable.ic_dialog_info)
						           .setMessage("金额不能为空") 
						           .setPositiveButton("确定", null)  //添加按钮   
						           .create().show(); 
				 				 return;
				 				}
				 			else{
				 			    try{
								    // The parse only validates the text, and the raw string strJe
								    // is what gets sent; "12.50" passes while "12a" shows the
								    // numeric error.
								    Double.parseDouble(strJe);	 			    	   
				 			    }catch(Exception err){
					 				 new AlertDialog.Builder(SetCgdgActivity.this)
							           .setTitle("提示")
							           .setIcon(android.R.drawable.ic_dialog_info)
							           .setMessage("金额必须是数值") 
							           .setPositiveButton("确定", null)  //添加按钮   
							           .create().show(); 
					 				 return;
				 			    }
				 			}
				 			if (strMansp.equals("")){
					 				 new AlertDialog.Builder(SetCgdgActivity.this)
							           .setTitle("提示")
							           .setIcon(android.R.drawable.ic_dialog_info)
							           .setMessage("审批人不能为空") 
							           .setPositiveButton("确定", null)  //添加按钮   
							           .create().show(); 
					 				 return;
					 			}
		 			// Compared as exact strings, so the approver name must differ from the
		 			// logged-in name by at least one character.
		 			if (strMansp.equals(strLoginName)){
 				 new AlertDialog.Builder(SetCgdgActivity.this)
		           .setTitle("提示")
		           .setIcon(android.R.drawable.ic_dialog_info)
		           .setMessage("审批人与制单人不能为同一人") 
		           .setPositiveButton("确定", null)  //添加按钮   
		           .create().show(); 
				 return;
 			}
		 			else{
		 				     BasicNameValuePair pairGsmc=new BasicNameValuePair("gsmc",strGsmc);
		 				     BasicNameValuePair pairJe=new BasicNameValuePair("je",strJe);
		 				     BasicNameValuePair pairLoginbh=new BasicNameValuePair("loginbh", strLoginBh);
		 				     BasicNameValuePair pairLoginname=new BasicNameValuePair("loginname", strLoginName);
		 				     BasicNameValuePair pairCginfo=new BasicNameValuePair("cginfo", strCginfo);
		 				     BasicNameValuePair pairMansp=new BasicNameValuePair("mansp", strMansp);
		 				     BasicNameValuePair pairPlotbh=new BasicNameValuePair("plotbh", strPlotBh);
		 				     // The remark field is always sent empty.
		 				     BasicNameValuePair pairBz=new BasicNameValuePair("bz", "");
		 			   
		 				//插入数据项
		 			    final List<NameValuePair> params = new ArrayList<NameValuePair>();
		 			    params.add(pairGsmc);
		 			    params.add(pairJe);
		 			    params.add(pairLoginbh);
		 			    params.add(pairLoginname);
		 			    params.add(pairCginfo);
		 			    params.add(pairMansp);
		 			    params.add(pairPlotbh);
		 			    params.add(pairBz);
		 			  
		 			  
		 			final String path=strServerIp+"/cgdgAction!MobileSave.action";
		 			// Disabled before the thread starts so repeated taps cannot post twice. It is
		 			// re-enabled only in the failure path, because success ends with finish.
		 			buttonOk.setEnabled(false);
		 			new Thread() {
		 				public void run() {
		 		      	try {
		 		    		// Fields are form-encoded as UTF-8, and the reply is decoded as UTF-8
		 		    		// below.
		 		    		HttpEntity entity =new UrlEncodedFormEntity(params, "UTF-8"); 
		 		    		HttpPost httpPost = new HttpPost(path);
		 		                 httpPost.setEntity(entity);
		 		                 HttpClient httpClient = new DefaultHttpClient();
		 		                 HttpResponse httpResponse = httpClient.execute(httpPost);
		 		                 // DefaultHttpClient does not throw on an error HTTP status, so
		 		                 // any response body, including an error page, is shown to the
		 		                 // user as the result.
		 		                 final String strResult=EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 
								runOnUiThread(new Runnable() {
									public void run() {
								if (isFinishing()) return;	//界面已关闭则不再显示对话框
								AlertDialog.Builder builder=new AlertDialog.Builder(SetCgdgActivity.this);
								builder.setTitle("提示");
								builder.setIcon(android.R.drawable.ic_dialog_info);
								builder.setMessage(strResult);
								
			    				builder.setPositiveButton("确定", 
					 				    	   new DialogInterface.OnClickListener() {
			    					               @Override
			    			                          public void onClick(DialogInterface dialog, int which) { 
			    				                 dialog.dismiss();      
			    						          // The screen closes only after the user confirms the
			    						          // reply dialog.
			    						          finish();
			    					  	           }
						                          });  
			    		                 builder.create().show();  
	    		    						// The result is set as soon as the reply dialog is
	    		    						// shown, so the caller gets RESULT_OK however the
	    		    						// screen is then closed.
	    		    						setResult(RESULT_OK);  
									}
								});
						                            
						} catch (Exception e) {
			            	e.printStackTrace();
							// Views may only be touched on the UI thread, so the button reset and
							// toast are posted back there.
							runOnUiThread(new Runnable() {
								public void run() {
									buttonOk.setEnabled(true);
									Toast.makeText(SetCgdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
								}
							});
						}	
							}
						}.start();
		            }
					
				}
		     	});
	       
	       final Button buttonZg= (Button)findViewById(R.id.buttonZg);
	       buttonZg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					SelZg();
				}
		     	});
	       // Loading starts at creation, so the list is usually ready by the time the approver
	       // button is tapped.
	       GetZg();  	//读取员工信息

		
	}
	
    /**
     * Acts on one of three states. If a load is already awaited, it does nothing. If staff data is
     * loaded, it shows a single-choice dialog with the first name checked. Otherwise it restarts a
     * failed load if needed, sets the wait flag and shows a toast, and handler message 2 later
     * calls this method again.
     */
    public void SelZg(){
		   //如果尚未获取到员工信息,则等待..显示请稍候...
			if (bWaitShowSelZgDialog==false){
				if (bGetZg==true){
					AlertDialog.Builder builder=new AlertDialog.Builder(SetCgdgActivity.this);
					builder.setTitle("请选择员工");
					builder.setIcon(android.R.drawable.ic_dialog_info);
		 			
		 			// Copies only the valid names so the dialog does not list the blank padding
		 			// slots.
		 			String[] strTmpList=new String[nZgCount];
		 			for(int n=0;n<nZgCount;n++){
		 				strTmpList[n]=strZgList[n];
		 			}
		 			 strXzjg="";
		 			// Matches the item checked by default (index 0), so pressing OK without
		 			// tapping picks the first name; an empty list leaves the selection empty.
		 			if (nZgCount>=1){
		 			strXzjg=strTmpList[0];
		 			}
					builder.setSingleChoiceItems(strTmpList,0,new DialogInterface.OnClickListener() {
					       @Override
					   		public void onClick(DialogInterface dialog, int which) {
					   				 strXzjg=strZgList[which];
								}
							});
					builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {                  
					                    @Override                  
					                    public void onClick(DialogInterface dialog, int which) { 
							  				// Only OK writes the choice into the approver field;
							  				// cancel leaves the field unchanged.
							  				editTextMansp.setText(strXzjg);	
					                    }          
						             });  
					builder.setNegativeButton("取  消", null);
					builder.create().show();
				}
				else{
					if (bGetZgFail){ //上次获取失败，重新获取
						bGetZgFail=false;
						GetZg();
					}
					bWaitShowSelZgDialog=true;
					Toast toast = Toast.makeText(SetCgdgActivity.this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
	   }
    
    /**
     * Runs on a worker thread. The flags are reset first, so SelZg defers while the load is in
     * flight. On success the method posts message 2. A network, JSON or missing "name" failure
     * posts message 3 instead.
     */
    public void GetZg(){
	       //启动线程，获取员工列表
	       new Thread(){
	            @Override
	    		public void run() {
		            try{
					       bGetZg=false;
					       nZgCount=0;
			      	       String path=strServerIp+"/zgdaAction!MobileListSp.action?plotbh="+strPlotBh+"&mkbh=70";
			  		       HttpGet httpGet = new HttpGet(path);

			      	       HttpClient httpClient = new DefaultHttpClient();
			                 HttpResponse httpResponse = httpClient.execute(httpGet);
			                   
			                 String strResult=EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 
							   JSONArray array=new JSONArray(strResult);		
	                           // Grows the buffer to fit the reply; 150 names give a 150-slot
	                           // array, while 40 names keep the existing 100 slots.
	                           if (array.length()>strZgList.length) strZgList=new String[array.length()];
	                           // Blanks the first 100 slots so names from an earlier load do not
	                           // linger.
	                           for (int i=0;i<100;i++){
	      	  	                  strZgList[i]="";
	                           }
	  	                     nZgCount=array.length();
	      	  	             for (int i=0;i<array.length();i++){
	      	  	                   JSONObject  object=array.getJSONObject(i);	
	      	  	                   strZgList[i]=object.getString("name").trim();
	      	  	              }
	      	  	              // Set only after every name is stored, so SelZg never sees a
	      	  	              // half-filled list.
	      	  	              bGetZg=true;
	      	  	              
					    	  mHandler.sendEmptyMessage(2);

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
	    		}
	    	}.start();

       }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; 
		// this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Returns a file URI for filename under the app folder in external storage. The file is
	 * downloaded from url on the calling thread only if it is not already there. An IOException
	 * leaves the result null, and an unmounted card shows a toast and also returns null.
	 */
	public  Uri getFileUri(String url,String filename) {

		 Uri fileUri = null;
		 String strDir;
		 strDir=Environment.getExternalStorageDirectory().getPath(); 

		      //1.已经安装好sd卡  

		      //2.判断文件夹是否存在  

		      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  

		         File dirFile = new File(strDir+"/wuyequan/adtffj"); 
		         if (!dirFile.exists()) {  

		        	 dirFile.mkdirs(); //创建路径  

		          }  

		         //3.判断文件是否已存在  

		         File file = new File(strDir+"/wuyequan/adtffj/"+filename);  

		         // An existing file is reused without contacting the server, so the filename alone
		         // identifies the cached copy.
		         if (file.exists()) {  

		        	 fileUri = Uri.fromFile(file);  

		         } else {  

		          try {  
		          URL myFileUrl = new URL(url);  
		          HttpURLConnection conn = (HttpURLConnection) myFileUrl. openConnection();  
		          // The 5000 ms limit covers only connecting, not reading the body.
		          conn.setConnectTimeout(5000);  
		          conn.setDoInput(true);  
		          conn.connect();  
		          InputStream  is = conn.getInputStream(); 
		          FileOutputStream fos=new FileOutputStream(file);
		          byte[] buffer=new byte[1024];
		          int len=0;
		          // Copies in 1 KB chunks until read returns -1 at end of stream.
		          while((len=is.read(buffer))!=-1){
		        	  fos.write(buffer,0,len);
		          }
		          is.close();
		          fos.close();

	        	  fileUri = Uri.fromFile(file);  

		          } catch (IOException e) {  
		          e.printStackTrace(); 
		          
		          }   
		         }  

		       } else {  

		         Toast.makeText(SetCgdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG) .show();  
		          } 

		 return fileUri;  

		   } 
	

    /**
     * Works like GetZg but reads the "mc" key into strXmList and posts message 1. On failure it
     * only prints the stack trace and posts no message.
     */
    public void GetXm(){
	       //启动线程，获取项目列表
	       new Thread(){
	            @Override
	    		public void run() {
		            try{
					       bGetXm=false;
					       nXmCount=0;
			      	       String path=strServerIp+"/syszdAction!MobileList.action?plotbh="+strPlotBh+"&rbbh=4";
			  		       HttpGet httpGet = new HttpGet(path);

			      	       HttpClient httpClient = new DefaultHttpClient();
			                 HttpResponse httpResponse = httpClient.execute(httpGet);
			                   
			                 String strResult=EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 
							   JSONArray array=new JSONArray(strResult);		
	                           for (int i=0;i<100;i++){
	      	  	                  strXmList[i]="";
	                           }
	  	                     nXmCount=array.length();
	      	  	             for (int i=0;i<array.length();i++){
	      	  	                   JSONObject  object=array.getJSONObject(i);	
	      	  	                   strXmList[i]=object.getString("mc").trim();
	      	  	              }
	      	  	              bGetXm=true;
				    	      mHandler.sendEmptyMessage(1);

				} catch (Exception e) {
					e.printStackTrace();
				}
	    		}
	    	}.start();

       }

    public void SelXm(){
		   //如果尚未获取到项目信息,则等待..显示请稍候...
			if (bWaitShowSelXmDialog==false){
				if (bGetXm==true){
					AlertDialog.Builder builder=new AlertDialog.Builder(SetCgdgActivity.this);
					builder.setTitle("请选择项目");
					builder.setIcon(android.R.drawable.ic_dialog_info);
		 			
		 			String[] strTmpList=new String[nXmCount];
		 			for(int n=0;n<nXmCount;n++){
		 				strTmpList[n]=strXmList[n];
		 			}
		 			 // Shares strXzjg with the staff picker, so opening this dialog discards any
		 			 // unconfirmed staff choice.
		 			 strXzjg="";
		 			if (nXmCount>=1){
		 			strXzjg=strTmpList[0];
		 			}
					builder.setSingleChoiceItems(strTmpList,0,new DialogInterface.OnClickListener() {
					       @Override
					   		public void onClick(DialogInterface dialog, int which) {
					   				 strXzjg=strXmList[which];
								}
							});
					builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {  
					                    @Override                  
					                    public void onClick(DialogInterface dialog, int which) { 
							   		// OK writes the chosen project name into the project field.
							   		editTextXm.setText(strXzjg);	
					                    }          
						             });  
					builder.setNegativeButton("取  消", null);
					builder.create().show();
				}
				else{
					// Unlike SelZg, this path does not restart a failed load; it only waits for
					// message 1.
					bWaitShowSelXmDialog=true;
					Toast toast = Toast.makeText(SetCgdgActivity.this, "正在获取项目资料，请稍候....!", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
	   }

	
}
