/*
 * Collects a form whose amount must parse as a number, checks its fields in a fixed order, and
 * posts it as UTF-8 form fields to the server's fkdgAction!MobileSave.action endpoint, showing the
 * server's reply. When the screen is created, two worker threads fetch the choices for editTextXm
 * and editTextMansp. Each fetch fills a shared array and count, sets a ready flag, and posts a
 * numbered message to mHandler. SelXm and SelZg show a single-choice dialog once their list is
 * ready. Otherwise they record a pending request that the handler honours when the fetch ends, and
 * after a failure the next tap starts a new fetch.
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

/**
 * The Apache HttpClient classes used below are deprecated on Android, which is why deprecation
 * warnings are suppressed.
 */
@SuppressWarnings("deprecation")
public class SetFkdgActivity extends Activity {
	
	/**
	 * Filled by the SelXm picker, and must be non-empty before saving.
	 */
	EditText editTextXm;
	
	/**
	 * Filled by the SelZg picker; on save it must be non-empty and must differ from strLoginName.
	 */
	EditText editTextMansp;
	
	/**
	 * These four values come from the launching intent's extras. strServerIp is the prefix of the
	 * save, staff and project URLs, and strPlotBh is sent with every request.
	 */
	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	
	/**
	 * True only after GetZg has parsed a full list; each new fetch resets it to false first.
	 */
	boolean bGetZg;
	/**
	 * Set by the handler on message 4, so the next SelZg call clears it and fetches again.
	 */
	boolean bGetZgFail = false;
	/**
	 * Number of valid entries in strZgList; the other slots among the first 100 hold empty
	 * strings.
	 */
	int     nZgCount;
    /**
     * Written by the GetZg worker thread and read on the UI thread; it is replaced by a larger
     * array when the server returns more names than it holds.
     */
    String[] strZgList = new String[100];
    
    /**
     * Same roles as the staff fields above, for the project list built by GetXm: ready flag, retry
     * flag, count and names.
     */
    boolean bGetXm;
    boolean bGetXmFail = false;
    int     nXmCount;
    String[] strXmList = new String[100];
    
	/**
	 * Selection holder shared by both pickers; each dialog resets it to its first item when it
	 * opens.
	 */
	String    strXzjg;
	
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there. Codes 1 and 2 mean the
	 * project or staff list is ready; 3 and 4 mean that fetch failed.
	 */
	private Handler mHandler;  // 定义Handler

	/**
	 * Set when the user taps a picker before its list has loaded; the handler opens the dialog
	 * once and clears the flag.
	 */
	boolean  bWaitShowSelZgDialog = false;
	boolean  bWaitShowSelXmDialog = false;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_fkdg);
		
        // On API 14 and later, this lifts the thread policy so network I/O on the main thread is
        // not rejected. The fetches and the save here use worker threads, but getFileUri does its
        // I/O on whichever thread calls it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
     	   StrictMode.ThreadPolicy policy = new
     	   StrictMode.ThreadPolicy.Builder().permitAll().build();
     	   StrictMode.setThreadPolicy(policy);
     	}

		editTextXm = (EditText)this.findViewById(R.id.editTextXm);
		// These locals are only read inside the OK listener below, so they need no fields.
		EditText editTextJe = (EditText)this.findViewById(R.id.editTextJe);
		EditText editTextSkdw = (EditText)this.findViewById(R.id.editTextSkdw);
		editTextMansp = (EditText)this.findViewById(R.id.editTextMansp);
		EditText editTextBz = (EditText)this.findViewById(R.id.editTextBz);
		
		bGetZg = false;
		nZgCount = 0;
		
		bGetXm = false;
		nXmCount = 0;
		
		// The launching intent must carry extras: getExtras returns null otherwise, and the next
		// line would throw.
		Bundle bundle = this.getIntent().getExtras();
	    strLoginBh = bundle.getString("Login_Bh");
	    strLoginName = bundle.getString("Login_Name");
	    strPlotBh    = bundle.getString("Login_PlotBh");
	    strServerIp  = bundle.getString("ServerIp");
	    
	    // The no-argument Handler binds to the looper of the thread constructing it, here the main
	    // thread.
	    mHandler = new Handler() {
	        public void handleMessage(Message msg) {   //处理信息
	            switch (msg.what) {   //获取消息
	            // Opens the project dialog only if a tap is waiting for it; a list that arrives
	            // with nobody waiting is just kept.
	            case 1:   //显示对话框
	              if(bWaitShowSelXmDialog)
	              {
	            	  bWaitShowSelXmDialog = false;
	            	  SelXm();
	              }
	             break;
	             
	            case 2:   //显示对话框
	              if(bWaitShowSelZgDialog)
	              {
	            	  bWaitShowSelZgDialog = false;
	            	  SelZg();
	              }
	             break;
	             
	            // Clearing the pending flag stops SelXm's guard from swallowing later taps, and
	            // the fail flag makes the next tap fetch again.
	            case 3:   //项目资料获取失败
	              bWaitShowSelXmDialog = false;
	              bGetXmFail = true;   //再点选择时重新获取
	              Toast.makeText(SetFkdgActivity.this, "获取项目资料失败，请重试!", Toast.LENGTH_LONG).show();
	             break;
	             
	            case 4:   //员工资料获取失败
	              bWaitShowSelZgDialog = false;
	              bGetZgFail = true;   //再点选择时重新获取
	              Toast.makeText(SetFkdgActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
	             break;
	            }
	            super.handleMessage(msg);
	        }
	     };
		
		 Button  buttonCancel = (Button)this.findViewById(R.id.buttonCancel);
		 buttonCancel.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick (View v)
		       { 
		    	   finish();  
		       }
		   });   
	        
		 // Final so the worker thread's callbacks can re-enable it after a failed save.
		 final Button  buttonOk = (Button)this.findViewById(R.id.buttonOk);
		 buttonOk.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick (View v)
		       { 
		    	  String strXm   = editTextXm.getText().toString();
		    	  String strJe   = editTextJe.getText().toString();
		    	  String strSkdw = editTextSkdw.getText().toString();
		    	  String strBz   = editTextBz.getText().toString();
		    	  String strMansp = editTextMansp.getText().toString();
		    	  

		    	  // Checks run in order: empty editTextXm, empty amount, non-numeric amount, empty
		    	  // payee, empty editTextMansp, then editTextMansp equal to the login name. The
		    	  // first failure shows a notice dialog and nothing is sent.
		    	  if (strXm.equals(""))
		    	  {
		    		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetFkdgActivity.this);
		     		  alertBuilder.setTitle("提示")
		     		          .setIcon(android.R.drawable.ic_dialog_info)
								  .setMessage("项目不能为空")
								  .setPositiveButton("确定",null)
								  .create()
								  .show();	    		  
		    	  }
		    	  else if (strJe.equals(""))
		    	  {
		    		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetFkdgActivity.this);
		     		  alertBuilder.setTitle("提示")
		     		          .setIcon(android.R.drawable.ic_dialog_info)
								  .setMessage("金额不能为空")
								  .setPositiveButton("确定",null)
								  .create()
								  .show();	 		    	  
		    	  }
		          else
		          {
		    		  try
		    		  {
		    		       // Parsed only to validate; the value is discarded and the raw text is
		    		       // sent. For example, "12.5" passes, while "abc" or "12,5" throws and
		    		       // stops the save.
		    		       Double.parseDouble(strJe);
		    		  } catch(Exception e) 
		    		  { 
			     		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetFkdgActivity.this);
			     		  alertBuilder.setTitle("提示")
			     		          .setIcon(android.R.drawable.ic_dialog_info)
									  .setMessage("金额必须是数值")
									  .setPositiveButton("确定",null)
									  .create()
									  .show();	 		    	  
		    			  // Needed because this check sits outside the if/else chain, so without
		    			  // it the code would fall through to the remaining checks and the save.
		    			  return;	 
		    		  }
		    		  
		    		  if (strSkdw.equals(""))
			    	  {
			    		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetFkdgActivity.this);
			    		  alertBuilder.setTitle("提示")
			     		          .setIcon(android.R.drawable.ic_dialog_info)
			     		             .setMessage("收款单位不能为空")
			     		             .setPositiveButton("确定",null)
			     		             .create()
			     		             .show();	    		  			    		  
			    	  }
		    		  else if (strMansp.equals(""))
			    	  {
			    		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetFkdgActivity.this);
			    		  alertBuilder.setTitle("提示")
			     		          .setIcon(android.R.drawable.ic_dialog_info)
			     		             .setMessage("审批人不能为空")
			     		             .setPositiveButton("确定",null)
			     		             .create()
			     		             .show();	    		  			    		  
			    	  }			    			    	  	    				    			          
			    	  else if(strMansp.equals(strLoginName))
		    		  {
			    		  // Exact string comparison: the approver may not be the person making the
			    		  // form, and names differing only in case or spacing count as different.
			    		  AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetFkdgActivity.this);
			    		  alertBuilder.setTitle("提示")
			     		          .setIcon(android.R.drawable.ic_dialog_info)
			     		             .setMessage("审批人与制单人不能为同一人")
			     		             .setPositiveButton("确定",null)
			     		             .create()
			     		             .show();			
			    		  
		    		  }		    	  
					  else
		    		  {
			    		  
			    		  // Eight fields are posted: the five form values plus the login number,
			    		  // login name and plot number from the intent.
			    		  BasicNameValuePair  xm = new BasicNameValuePair("xm",strXm);
			    		  BasicNameValuePair  je = new BasicNameValuePair("je",strJe);
			    		  BasicNameValuePair  loginbh = new BasicNameValuePair("loginbh",strLoginBh);
			    		  BasicNameValuePair  loginname = new BasicNameValuePair("loginname",strLoginName);
			    		  BasicNameValuePair  skdw = new BasicNameValuePair("skdw",strSkdw);
			    		  BasicNameValuePair  bz = new BasicNameValuePair("bz",strBz);
			    		  BasicNameValuePair  mansp = new BasicNameValuePair("mansp",strMansp);  
			    		  BasicNameValuePair  plotbh = new BasicNameValuePair("plotbh",strPlotBh);
			    		  
			    		  
			    		  
			    	      
			    		  final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						  nameValuePairs.add(xm);
						  nameValuePairs.add(je);
						  nameValuePairs.add(loginbh);
						  nameValuePairs.add(loginname);
						  nameValuePairs.add(skdw);
						  nameValuePairs.add(bz);
						  nameValuePairs.add(mansp);
						  nameValuePairs.add(plotbh);
						  
			    		  
			    		  
						  final String url=strServerIp+"/fkdgAction!MobileSave.action";
						  // Disabled for the duration of the request so repeated taps cannot post
						  // duplicates. Only the failure path re-enables it, because success ends
						  // with the screen closing.
						  buttonOk.setEnabled(false);
						  new Thread() {
						   public void run() {
			    		  
			    		   try {
			    		  					// The body is encoded as UTF-8 and the reply decoded
			    		  					// the same way. The HTTP status is not inspected, so
			    		  					// whatever text the server returns is shown as the
			    		  					// result.
			    		  					HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			    		  					HttpPost httpPost = new HttpPost(url);
			    		  					httpPost.setEntity(entity);
			    		  					HttpClient httpClient = new DefaultHttpClient();
			    		  					HttpResponse response=httpClient.execute(httpPost);
			    		  					final String strReply = EntityUtils.toString(response.getEntity(),"UTF-8");
			    		  
			    		  					// Dialogs must be built on the main thread, so the
			    		  					// reply is handed back through runOnUiThread.
			    		  					runOnUiThread(new Runnable() {
			    		  					 public void run() {
			    		  					// The user may have cancelled while the request was
			    		  					// running, and showing a dialog on a finishing
			    		  					// activity would fail.
			    		  					if (isFinishing()) return;	//界面已关闭则不再显示对话框
			    		  					AlertDialog.Builder builder = new AlertDialog.Builder(SetFkdgActivity.this);
			    		  					builder.setTitle("提示");
			    		  					builder.setIcon(android.R.drawable.ic_dialog_info);
			    		  					builder.setMessage(strReply);
			    		  					builder.setPositiveButton("确定",
			    		  					   new android.content.DialogInterface.OnClickListener() {
			    			       
			    		  					    @Override
			    		  							public void onClick(DialogInterface dialog,
			    		  									int which) {
			    		  							
			    		  								dialog.dismiss();
						    							// Closes the form only after the user has
						    							// acknowledged the server's reply.
						    							finish(); 
			    		  							}
			    		  					});
			    		  
			    		  					builder.create().show();		 
			    		  					// Set as soon as the reply dialog appears, so the
			    		  					// caller receives RESULT_OK when the later finish
			    		  					// happens.
			    		  					setResult(RESULT_OK);		  
			    		  					 }
			    		  					});
			    		  		    } catch (Exception e) {
			    		  				  // Reached on any encoding, network or read error. The
			    		  				  // button comes back so the user can retry with the same
			    		  				  // input.
			    		  				  e.printStackTrace(); 
			    		  				  runOnUiThread(new Runnable() {
			    		  					  public void run() {
			    		  						  buttonOk.setEnabled(true);
			    		  						  Toast.makeText(SetFkdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
			    		  					  }
			    		  				  });
			    		  			}
						   }
						  }.start();
		    		  
		    		  }
		    	  } 
		       }
		   });   		 
		 
		 Button  buttonXm = (Button)this.findViewById(R.id.buttonXm);
		 Button  buttonZg = (Button)this.findViewById(R.id.buttonZg);
		 
		 buttonZg.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick (View v)
		       { 
	        	     SelZg();
		       }
		   });   
        
		 buttonXm.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick (View v)
		       { 
	        	        SelXm();
		       }
		   });   
    
        // Both fetches start immediately, so the lists are usually ready by the time a picker is
        // tapped.
        GetXm();
        GetZg();
	}
    
    /**
     * Shows the staff list if it has loaded; otherwise it marks a pending request, restarting the
     * fetch if the last one failed.
     */
    public void SelZg()
    {
    	// A dialog is already promised through the handler, so a second tap does nothing instead
    	// of stacking toasts.
    	if(bWaitShowSelZgDialog)
        	return;
        
        if(bGetZg)
        {
        	AlertDialog.Builder  builder = new AlertDialog.Builder(this);
      	  builder.setTitle("请选择员工");
      	  builder.setIcon(android.R.drawable.ic_dialog_info);
      	  		  
      	  // Copies only the first nZgCount entries so the dialog shows no blank rows from the
      	  // 100-slot array.
      	  String[] strTmpList = new String[nZgCount]; 
      	  for(int i=0; i< nZgCount; i++)
      	  {
      		strTmpList[i] = strZgList[i];
      	  }

      	  // Mirrors the preselected row 0, so pressing OK without tapping fills in the first name.
      	  // With an empty list the field is set to "".
      	  strXzjg = ""; 
      	  if(nZgCount >= 1)
      		  strXzjg = strTmpList[0];
      	  
      	  builder.setSingleChoiceItems(strTmpList, 0, new DialogInterface.OnClickListener() {
      		  @Override
      		  public void onClick(DialogInterface dialog, int which) {
      			// which indexes strZgList directly; this matches strTmpList because the copy keeps
      			// the same order.
      			strXzjg= strZgList[which];
      		  }

      	  });

      	  builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

      		  @Override
      		  public void onClick(DialogInterface dialog, int which) {
      			  editTextMansp.setText(strXzjg);   
      				
      		  }

      	  });
      	  builder.setNegativeButton("取  消", null);	
      	  builder.create().show();	            	
        }
        else
        {
      	  // Retries only after a recorded failure; if a fetch is still running, it just waits for
      	  // that one.
      	  if(bGetZgFail)   //上次获取失败，重新获取
      	  {
      		  bGetZgFail = false;
      		  GetZg();
      	  }
      	  bWaitShowSelZgDialog = true;
    	  Toast  toast = Toast.makeText(this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
       	  toast.setGravity(Gravity.CENTER, 0, 0);
       	  toast.show();	
        }
        
    }
    
	/**
	 * Fetches the staff list on a new thread and reports through mHandler with message 2 on
	 * success or 4 on any exception.
	 */
	public void GetZg()
    {
    	final Thread  ThreadGetZg = new Thread(){
            @Override
            public void run() {
                //要执行的操作
            	try
            	{
            		// Resetting first makes SelZg treat the list as not ready while the refetch
            		// runs.
            		bGetZg = false;
            		nZgCount = 0;
            		
                    // plotbh is inserted into the query without URL encoding, alongside a fixed
                    // mkbh=4.
                    String url = strServerIp+"/zgdaAction!MobileListSp.action?plotbh="+strPlotBh+"&mkbh=4";
                    
      		        HttpGet httpGet = new HttpGet(url);
       		        HttpClient httpClient = new DefaultHttpClient();
       		        HttpResponse response = httpClient.execute(httpGet);
       		        String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
       		        
       		        // Expects a JSON array of objects, each with a "name" key. Malformed JSON or a
       		        // missing key throws and leads to message 4.
       		        JSONArray jsonArray = new JSONArray(strResult);
       		        
       		       // Grows the array to fit. For example, 150 names replace it with a 150-slot
       		       // array before the first 100 slots are cleared.
       		       if (jsonArray.length()>strZgList.length) strZgList=new String[jsonArray.length()];
       		       for(int  j=0; j< 100; j++)
        		   {
        			   strZgList[j] = "";
        		   }
       		       
       		       nZgCount = jsonArray.length();
        		   for ( int i = 0; i < jsonArray.length(); i++ ) { 
        			   
                        JSONObject jsonobject= jsonArray.getJSONObject(i);
                        strZgList[i] = jsonobject.getString("name").trim();  
                   }   
       		       
       		       // Set before the message is posted so that SelZg, called from the handler, sees
       		       // the list as ready.
       		       bGetZg = true; 	
       		       mHandler.sendEmptyMessage(2);
       		        
            		
            	}
            	catch(Exception e)
            	{
            	  e.printStackTrace();	
            	  mHandler.sendEmptyMessage(4);
            	}
            }
    	};
    	ThreadGetZg.start();	    	
    } 
    
    
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    
    // 下载服务器图片并作缓存
    public Uri  getFileUri(String url, String filename) {

		Uri  pUri = null;
    	
		
		 String   strDir = Environment.getExternalStorageDirectory().getPath();
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				// 验证文件夹是否存在
			    File  dirFile = new File(strDir+"/wuyequan/adtffj");
				// Creates the cache directory and any missing parents before the file is opened
				// for writing.
				if(!dirFile.exists())
				{
					dirFile.mkdirs();   
				}			    
				
				
				File file = new File(strDir + "/wuyequan/adtffj/"+filename);
				if (file.exists()) {
					// 有就直接拿过来
					pUri = Uri.fromFile(file);
				}
				else
				{
				
			
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				// Gives up connecting after 5000 ms; the resulting IOException leaves pUri null.
				conn.setConnectTimeout(5000);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				// 构造file文件
				FileOutputStream fos = new FileOutputStream(file);
				// Copies the response in 1024-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();

				// Reached only after the whole body has been written and both streams closed.
				pUri = Uri.fromFile(file);  
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		}else{
			// 也没有SD卡
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		
		return pUri;
	}
    
    
    /**
     * Same pattern as GetZg, but for the project list: it reads each object's "mc" key from
     * syszdAction!MobileList.action and reports with message 1 or 3.
     */
    public void GetXm()
    {
    	final Thread  ThreadGetXm = new Thread(){
            @Override
            public void run() {
                //要执行的操作
            	try
            	{
            		bGetXm = false;
            		nXmCount = 0;
            		
                    // plotbh goes in unencoded, with a fixed rbbh=4.
                    String url = strServerIp+"/syszdAction!MobileList.action?plotbh="+strPlotBh+"&rbbh=4";
                    
      		        HttpGet httpGet = new HttpGet(url);
       		        HttpClient httpClient = new DefaultHttpClient();
       		        HttpResponse response = httpClient.execute(httpGet);
       		        String strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
       		        
       		        JSONArray jsonArray = new JSONArray(strResult);
       		        
       		       // Grows the array when the server returns more than it holds, before the first
       		       // 100 slots are cleared.
       		       if (jsonArray.length()>strXmList.length) strXmList=new String[jsonArray.length()];
       		       for(int  j=0; j< 100; j++)
        		   {
        			   strXmList[j] = "";
        		   }
       		       
       		       nXmCount = jsonArray.length();
        		   for ( int i = 0; i < jsonArray.length(); i++ ) { 
        			   
                        JSONObject jsonobject= jsonArray.getJSONObject(i);
                        strXmList[i] = jsonobject.getString("mc").trim();  
                   }   
       		       
       		       // Must be set before message 1 so the handler's SelXm call finds the list
       		       // ready.
       		       bGetXm = true;
       		       
       		      // 向主线程发消息
       		       mHandler.sendEmptyMessage(1);
       		       
            		
            	}
            	catch(Exception e)
            	{
            	  e.printStackTrace();	
            	  mHandler.sendEmptyMessage(3);
            	}
            }
    	};
    	ThreadGetXm.start();	    	
    } 

    /**
     * Mirror of SelZg for editTextXm, using strXmList, nXmCount and the project fetch's flags.
     */
    public void SelXm()
    {
    	if(bWaitShowSelXmDialog)
    		return;
    	
        if(bGetXm)
        {
        	AlertDialog.Builder  builder = new AlertDialog.Builder(this);
      	  builder.setTitle("请选择项目");
      	  builder.setIcon(android.R.drawable.ic_dialog_info);
      	  		  
      	  String[] strTmpList = new String[nXmCount]; 
      	  for(int i=0; i< nXmCount; i++)
      	  {
      		strTmpList[i] = strXmList[i];
      	  }

      	  // Preselects the first project so that pressing OK without tapping still fills the
      	  // field; with no projects it stays "".
      	  strXzjg = ""; 
      	  if(nXmCount >= 1)
      		  strXzjg = strTmpList[0];
      	  
      	  builder.setSingleChoiceItems(strTmpList, 0, new DialogInterface.OnClickListener() {
      		  @Override
      		  public void onClick(DialogInterface dialog, int which) {
      			// The index maps straight into strXmList because strTmpList is an in-order copy of
      			// its first nXmCount entries.
      			strXzjg= strXmList[which];
      		  }

      	  });

      	  builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

      		  @Override
      		  public void onClick(DialogInterface dialog, int which) {
      			  editTextXm.setText(strXzjg);
      			  
      		  }

      	  });
      	  builder.setNegativeButton("取  消", null);	
      	  builder.create().show();	            	
        }
        else
        {
        	// Only a recorded failure triggers a refetch; a fetch still in progress is left to
        	// finish.
        	if(bGetXmFail)   //上次获取失败，重新获取
        	{
        		bGetXmFail = false;
        		GetXm();
        	}
        	// Makes the handler open this dialog once message 1 arrives, or drop the request on
        	// message 3.
        	bWaitShowSelXmDialog = true;
        	
        	Toast  toast = Toast.makeText(this, "正在获取项目资料，请稍候....!", Toast.LENGTH_LONG);
       	    toast.setGravity(Gravity.CENTER, 0, 0);
       	    toast.show();	
        }
        
    }

	
}
