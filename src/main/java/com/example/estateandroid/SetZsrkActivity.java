/*
 * Form for entering a person's record (name, sex, birth date, phone, ID number, address, room
 * number and start date) and posting it to the server's save action. Login and server values come
 * from the intent extras. Two date buttons fill their fields through DatePickerDialog. OK checks
 * the required fields in a fixed order, then disables itself and posts a UTF-8 form on a
 * background thread, with the reply handled on the UI thread through runOnUiThread. getFileUri is
 * a separate helper that returns a local Uri for a file, downloading it into external storage
 * first when it is not already stored.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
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

public class SetZsrkActivity extends Activity {

	/**
	 * handleMessage handles no message codes; network results reach the UI through runOnUiThread
	 * instead.
	 */
	private Handler mHandler;

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zsrk);
        // permitAll lifts StrictMode's thread-policy checks, including the network-on-main-thread
        // check, for this thread.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        final EditText editTextName=(EditText)findViewById(R.id.editTextName);
        final RadioGroup groupSex=(RadioGroup)findViewById(R.id.radioGroupSex);
        final EditText editTextBorn=(EditText)findViewById(R.id.editTextBorn);
        final EditText editTextPhone=(EditText)findViewById(R.id.editTextPhone);
        final EditText editTextSfzh=(EditText)findViewById(R.id.editTextSfzh);
        final EditText editTextAddress=(EditText)findViewById(R.id.editTextAddress);
        final EditText editTextYzbh=(EditText)findViewById(R.id.editTextYzbh);
        final EditText editTextRqstart=(EditText)findViewById(R.id.editTextRqstart);
        
		// Read once and declared final so the anonymous listeners and the upload thread can
		// capture them.
		final Bundle bundle = this.getIntent().getExtras();
		final String strLoginBh=bundle.getString("Login_Bh");	
		final String strLoginName=bundle.getString("Login_Name");
		final String strPlotBh=bundle.getString("Login_PlotBh");
		final String strServerIp=bundle.getString("ServerIp");
		
		mHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{	
				switch(msg.what)  
				{  
						
				}
				
				super.handleMessage(msg);
			}
		};
		
		Button buttonBorn=(Button)findViewById(R.id.buttonBorn);
		buttonBorn.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {			  
			   Calendar calendar = Calendar.getInstance();
			   // Zero-based month plus one, then both parts padded to two digits: month 8 gives
			   // nmonth 9, written "09"; day 12 stays "12".
			   DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			    @Override
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			     // 在TextView上显示日期
			    	
			    	int nmonth=month+1;
			    	String strmonth="00";
			    	if (nmonth<10)
			    	{
			    		strmonth="0"+String.valueOf(nmonth);
			    	}
			    	else
			    	{
			    		strmonth=String.valueOf(nmonth);
			    	}
			    	
			    	String strdayOfMonth="00";
			    	if (dayOfMonth<10)
			    	{
			    		strdayOfMonth="0"+String.valueOf(dayOfMonth);
			    	}
			    	else
			    	{
			    		strdayOfMonth=String.valueOf(dayOfMonth);
			    	}
			    	
			       editTextBorn.setText(String.valueOf(year) + "-"
			    	 +strmonth+"-"
			         + strdayOfMonth);    
			    	
			    }
			   };
	
			   DatePickerDialog dialog = new DatePickerDialog(SetZsrkActivity.this,
			     dateListener, 
			     calendar.get(Calendar.YEAR),
			     calendar.get(Calendar.MONTH), 
			     calendar.get(Calendar.DAY_OF_MONTH));
			   dialog.show();
			  }
        });
		
		Button buttonRqstart=(Button)findViewById(R.id.buttonRqstart);
		buttonRqstart.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {			  
			   Calendar calendar = Calendar.getInstance();
			   // Same formatting as the birth-date picker, written to the start-date field
			   // instead.
			   DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			    @Override
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			     // 在TextView上显示日期
			    	
			    	
			    	int nmonth=month+1;
			    	String strmonth="00";
			    	if (nmonth<10)
			    	{
			    		strmonth="0"+String.valueOf(nmonth);
			    	}
			    	else
			    	{
			    		strmonth=String.valueOf(nmonth);
			    	}
			    	
			    	String strdayOfMonth="00";
			    	if (dayOfMonth<10)
			    	{
			    		strdayOfMonth="0"+String.valueOf(dayOfMonth);
			    	}
			    	else
			    	{
			    		strdayOfMonth=String.valueOf(dayOfMonth);
			    	}
			    	
			    	
			       editTextRqstart.setText(String.valueOf(year) + "-"
			    	 +strmonth+"-"
			         + strdayOfMonth);    
			    	
			    }
			   };
	
			   DatePickerDialog dialog = new DatePickerDialog(SetZsrkActivity.this,
			     dateListener, 
			     calendar.get(Calendar.YEAR),
			     calendar.get(Calendar.MONTH), 
			     calendar.get(Calendar.DAY_OF_MONTH));
			   dialog.show();
			  }
        });
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {			   	
				  finish();
			  }
        });
		
		final Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {	
					// Values are not trimmed, so a field holding only spaces passes the empty
					// checks and is sent as typed.
					String strName=editTextName.getText().toString();
					String strBorn=editTextBorn.getText().toString();
					String strPhone=editTextPhone.getText().toString();
					String strSfzh=editTextSfzh.getText().toString();
					String strAddress=editTextAddress.getText().toString();
					String strYzbh=editTextYzbh.getText().toString();
					String strRqstart=editTextRqstart.getText().toString();			

					// Expects one button in the group to be checked; the checked button's label,
					// trimmed, becomes the "sex" value.
					int selectID=groupSex.getCheckedRadioButtonId(); 
					RadioButton rb=(RadioButton)findViewById(selectID); 
					String strSex=rb.getText().toString().trim();
				
					// Checks run in a fixed order and only the first empty field is reported;
					// address and start date may be left empty.
					if (strName.equals(""))
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this); 
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("姓名不能为空");	    		   
						builder.setPositiveButton("确定",null); 
		    		   
						builder.create().show();	
					}
					else if (strBorn.equals(""))
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this); 
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("出生日期不能为空");	    		   
						builder.setPositiveButton("确定",null); 
		    		   
						builder.create().show();	
					}
					else if (strPhone.equals(""))
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this); 
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("电话不能为空");	    		   
						builder.setPositiveButton("确定",null); 
		    		   
						builder.create().show();	
					}
					else if (strSfzh.equals(""))
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this); 
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("身份证号不能为空");	    		   
						builder.setPositiveButton("确定",null); 
		    		   
						builder.create().show();	
					}
					else if (strYzbh.equals(""))
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this); 
						builder.setTitle("提示");
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setMessage("房号不能为空");	    		   
						builder.setPositiveButton("确定",null); 
		    		   
						builder.create().show();	
					}
					else
					{			
						// Form keys the save action reads; the login number, name and plot number
						// are sent with the entered fields.
						final List<NameValuePair> params = new ArrayList<>();

						params.add(new BasicNameValuePair("name",strName));  
			    		params.add(new BasicNameValuePair("loginbh",strLoginBh));
			    		params.add(new BasicNameValuePair("plotbh",strPlotBh));
			    		
			    		params.add(new BasicNameValuePair("loginname",strLoginName));		    					    		
						
			    		params.add(new BasicNameValuePair("sex",strSex));		    					    		
			    		params.add(new BasicNameValuePair("born",strBorn));
			    		params.add(new BasicNameValuePair("phone",strPhone));		    					    		
			    		params.add(new BasicNameValuePair("sfzh",strSfzh));
			    		params.add(new BasicNameValuePair("address",strAddress));
			    		params.add(new BasicNameValuePair("yzbh",strYzbh));
			    		params.add(new BasicNameValuePair("rqstart",strRqstart));		 
			    		
			    		final String strUrl=strServerIp+"/zsrkAction!MobileSave.action";
			    		
			    		// Disabled while the request is in flight so repeated taps cannot submit
			    		// twice; it is enabled again on "NoFoundSb" or on an exception.
			    		buttonOk.setEnabled(false);
			    		new Thread()
			    		{
			    			public void run()
			    			{
			    				try{
			    					// The pairs are sent as an URL-encoded form body in UTF-8.
			    					HttpEntity httpentity = new UrlEncodedFormEntity(params,HTTP.UTF_8); 
			    					HttpPost httpPost = new HttpPost(strUrl); 
			    					httpPost.setEntity(httpentity); 
			    					   
			    					HttpClient httpClient = new DefaultHttpClient(); 
			    					HttpResponse httpResponse = httpClient.execute(httpPost); 
			    					HttpEntity entity = httpResponse.getEntity(); 
			    					final String strResult = EntityUtils.toString(entity, HTTP.UTF_8); 
			    					// Dialogs and view changes must run on the main thread, so the
			    					// reply is handled through runOnUiThread.
			    					runOnUiThread(new Runnable()
			    					{
			    						public void run()
			    						{
			    							if (isFinishing()) return;	//界面已关闭则不再显示对话框
			    							// "NoFoundSb" is the one reply that keeps the form
			    							// open with the button enabled so the user can correct
			    							// the entry.
			    							if (strResult.equals("NoFoundSb"))
			    							{
			    								buttonOk.setEnabled(true);
			    								AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this);  
			    								  
			    								builder.setTitle("提示");  
			    								builder.setIcon(android.R.drawable.ic_dialog_info);  					    
			    								builder.setMessage("此编号设备不存在，请检查！");  
			    					    
			    								builder.setPositiveButton("确定",null);  
			    								builder.create().show();  
			    							}
			    							else
			    							{
			    								// Any other reply text is shown as the message;
			    								// confirming it returns RESULT_OK to the caller and
			    								// closes the screen.
			    								AlertDialog.Builder builder=new AlertDialog.Builder(SetZsrkActivity.this);
			    								builder.setTitle("提示");  
			    								builder.setIcon(android.R.drawable.ic_dialog_info);   
			    								
			    								builder.setMessage(strResult);  
			    								
			    							
			    								builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			    								{  
			    						    		public void onClick(DialogInterface dialog, int which) 
			    						    		{  						    			 
			    						    			setResult(RESULT_OK);		
			    						    			dialog.dismiss();		    			
			    						    			finish();
			    						    		}  
			    				    	    	} );  
			    								
			    								builder.create().show();					    
			    							}
			    						}
			    					});
			    				}
			    				catch(Exception e){
			    					e.printStackTrace();  
			    					// Any failure, whether in the request or in reading the reply,
			    					// re-enables OK on the UI thread so the user can try again.
			    					runOnUiThread(new Runnable()
			    					{
			    						public void run()
			    						{
			    							buttonOk.setEnabled(true);
			    							Toast.makeText(SetZsrkActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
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

	
	
	//函数功能：根据传入的网络图片地址，判断在本地SD卡adtffj目录下是否已经保存，
	//				如果已经保存则返回该图片的本地Uri路径，否则从网络上下载后再返回本地SD卡上的Uri
	//参数说明：strUrl是网络图片地址，strFileName是文件名称
	public Uri getFileUri(String strUrl, String strFileName)
	{
		// Returns null when external storage is not mounted or the download throws an IOException.
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri = null;
		          
		//如果有SD卡插入
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			File dirFile = new File( strDir + "/wuyequan/adtffj" );
			
			// mkdirs also creates the missing parent "wuyequan" directory.
			if( !dirFile.exists() )
			{
				dirFile.mkdirs();
			}
			        
			File file = new File(strDir + "/wuyequan/adtffj/" + strFileName);
		
			// A stored file is matched by name alone; strUrl is not compared, so a cached file
			// with that name is returned as is.
			if (file.exists())
			{
				uri = Uri.fromFile(file);
			}
			else
			{  
				try {  
					
					URL myFileUrl = new URL(strUrl);
					
					HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
					
					// Waits up to 5000 ms to connect.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);  
					conn.connect();  
					
					InputStream is  = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					
			        int len=0;
			        byte[] buffer = new byte[1024];
			        
			        // Copies in 1024-byte chunks until read returns -1 at end of stream.
			        while((len=is.read(buffer))!=-1){
			        	fos.write(buffer, 0, len);
			        }
	            
			        is.close();
			        fos.close();  
			        
			        // Set only after the full copy; when an IOException is caught, uri stays null.
			        uri = Uri.fromFile(file);
	            
				} catch (IOException e) 
				{  
					e.printStackTrace();
				}
            
            
			}
		}
		else
		{
			// The missing-storage branch shows this toast and leaves uri null.
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}  
		
		return uri;
	}
	
}
