/*
 * Collects up to three filter values (a number, a date and a staff name) and returns them to the
 * caller as a SQL where-clause in the "SQL" extra with RESULT_OK. On creation it reads login and
 * server values from the intent extras and starts GetZg, which loads the plot's staff names on a
 * background thread into strZgXmList and nZgCount. GetZg then posts message 2 on success or 3 on
 * failure to mHandler. SelZg shows a single-choice dialog when the list is ready. Otherwise it
 * sets bWaitShowSelZgDialog so that message 2 opens the dialog once data arrives, and after a
 * failure it restarts the fetch.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetZbdjFindActivity extends Activity {

	/**
	 * Kept as a field rather than a local because the positive button of SelZg's dialog writes the
	 * chosen name into it.
	 */
	EditText editTextManzd;
	/**
	 * Name currently highlighted in the staff dialog; reset to the first entry each time the
	 * dialog opens.
	 */
	String strXzjg;
	
	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	
	/**
	 * Set true only after every name has been parsed; SelZg treats false as "still loading".
	 */
	boolean bGetZg;
	/**
	 * Number of leading slots of strZgXmList that hold names from the last successful fetch.
	 */
	int nZgCount;	
	/**
	 * Starts with 100 slots; GetZg swaps in a larger array when the server returns more names.
	 */
	String[] strZgXmList=new String[100];
	
	private Handler mHandler;
	
	/**
	 * Set by SelZg when the user asks before the list is loaded, so the handler knows to open the
	 * dialog on arrival.
	 */
	boolean bWaitShowSelZgDialog=false;
	boolean bGetZgFail=false;	//员工资料获取失败
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zbdj_find);		
        // permitAll lifts StrictMode's thread-policy checks, including the network-on-main-thread
        // check, for this thread.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
		final EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
		editTextManzd=(EditText)findViewById(R.id.editTextManzd);
		
		// Assumes the starting intent carries extras; the plot number and server address are used
		// to build GetZg's URL.
		Bundle bundle = this.getIntent().getExtras();
		strLoginBh=bundle.getString("Login_Bh");	
		strLoginName=bundle.getString("Login_Name");
		strPlotBh=bundle.getString("Login_PlotBh");
		strServerIp=bundle.getString("ServerIp");
		
		// Created on the main thread, so handleMessage runs there and the background fetch can
		// safely trigger dialogs and toasts through it.
		mHandler = new Handler() 
		{
			public void handleMessage(Message msg) 
			{	
				switch(msg.what)  
				{  											
					case 2:				
						// The dialog opens only if a request is pending; a fetch that finishes
						// unasked just leaves the list ready for the next tap.
						if (bWaitShowSelZgDialog==true)
						{
							bWaitShowSelZgDialog=false;
							if (!isFinishing())	//界面已关闭则不再显示对话框
							{
								SelZg();
							}
						}
						break;
					case 3:	//员工资料获取失败，下次点击时重新获取
						// Clearing the wait flag lets the next SelZg call reach the branch that
						// sees bGetZgFail and starts GetZg again.
						bWaitShowSelZgDialog=false;
						bGetZgFail=true;
						Toast.makeText(SetZbdjFindActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
						break;
				}
				
				super.handleMessage(msg);
			}
		};
		
		Button buttonRq=(Button)findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {			  
			   Calendar calendar = Calendar.getInstance();
			   // DatePicker months are zero-based, so month 2 becomes nmonth 3; the month and day
			   // are padded to two digits, e.g. "03" and "05".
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
			    	
			       editTextRq.setText(String.valueOf(year) + "-"
			    	 +strmonth+"-"
			         + strdayOfMonth);    
			    	
			    }
			   };
	
			   // The picker opens on today's date; Calendar.MONTH is also zero-based, matching
			   // what DatePickerDialog expects.
			   DatePickerDialog dialog = new DatePickerDialog(SetZbdjFindActivity.this,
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
		
		Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {	
				  
					// Each trimmed, non-empty field adds one condition: the first starts "where",
					// later ones join with " and ". With only the date and staff filled: "where
					// rqzd='…' and manzd='…'". All empty yields "".
					String strBh=editTextBh.getText().toString().trim();
					String strRq=editTextRq.getText().toString().trim();
					String strManzd=editTextManzd.getText().toString().trim();
					
					// 转义单引号，避免破坏查询条件
					strBh=strBh.replace("'", "''");
					strRq=strRq.replace("'", "''");
					strManzd=strManzd.replace("'", "''");
					
					String strSql="";	
				
					if (!strBh.equals(""))
					{
						if (strSql.equals(""))
						{
							strSql="where bh='"+strBh+"'";
						}
						else
						{
							strSql=strSql+" and bh='"+strBh+"'" ;
						}
						
					}
					
					if (!strRq.equals(""))
					{
						if (strSql.equals(""))
						{
							strSql="where rqzd='"+strRq+"'";
						}
						else
						{
							strSql=strSql+" and rqzd='"+strRq+"'" ;
						}
						
					}
					
					if (!strManzd.equals(""))
					{
						if (strSql.equals(""))
						{
							strSql="where manzd='"+strManzd+"'";
						}
						else
						{
							strSql=strSql+" and manzd='"+strManzd+"'" ;
						}
						
					}
					
				    // The caller receives the clause, possibly empty, under the "SQL" key.
				    Intent data=new Intent();		  
				    data.putExtra("SQL", strSql);		
				    setResult(RESULT_OK, data);		
				    finish();
			  }
        });
		
		Button buttonSel=(Button)findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new OnClickListener()
        {
			  @Override
			  public void onClick(View v) {			   
				  SelZg();				  
			  }
        });		
		
		// Starts loading immediately so the list is usually ready before the user presses the
		// select button.
		GetZg();
	}
	
	//获取当前小区的员工资料
    public void GetZg()   
    {
    	new Thread(){     		
    		@Override     	
    		public void run()  {  
    			
  	          try  {
  	        	 
  	        	  // Resetting first makes SelZg treat the list as not ready for the whole duration
  	        	  // of a refetch.
  	        	  bGetZg=false;
  	        	  nZgCount=0;
  	        	  
  	        	  // The response is parsed as a JSON array of objects, each read for its "name"
  	        	  // field.
  	        	  String strUrl=strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;	
  	        	  HttpGet httpGet = new HttpGet(strUrl);  	        	        	
  		          HttpClient httpClient = new DefaultHttpClient();  
  		          HttpResponse httpResponse = httpClient.execute(httpGet);  		          
  		          String strResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);  
  		          JSONArray jsonArray=new JSONArray(strResult);
  		          if (jsonArray.length()>strZgXmList.length) strZgXmList=new String[jsonArray.length()];	//超过100人时扩大数组
					
			   	  for(int i = 0; i < 50; i++)
			   	  {   
					strZgXmList[i]="";  					   
		          }
  		          
  		          // The count is set before the copy loop, but bGetZg only turns true after it, so
  		          // SelZg never reads a partly filled list.
  		          nZgCount=jsonArray.length();
				  for(int i = 0; i < jsonArray.length(); i++)
				  {	

					  JSONObject jsonobject = jsonArray.getJSONObject(i);	
					  // getString throws when "name" is absent, which sends the whole fetch to the
					  // failure path (message 3).
					  strZgXmList[i]=jsonobject.getString("name").trim();
				  }	
				  
				  bGetZg=true;
		
				  // Message 2 is handled on the main thread and opens the dialog only if one is
				  // pending.
				  mHandler.sendEmptyMessage(2);
  		                 
			} 
  	        catch (Exception e)
  	        {  
  	        	e.printStackTrace();  
  	        	mHandler.sendEmptyMessage(3);	//通知员工资料获取失败
  	        }	             
  			
    		}  
    	}.start();    		
    }
    
    //弹出员工选择对话框；资料未取到时先提示并等待
    public void SelZg()
    {
    	   // While a load is pending, further taps do nothing; the handler clears the flag before
    	   // calling SelZg, so that call passes this check.
    	   if (bWaitShowSelZgDialog==false)
 		  {
			   if (bGetZg==true)
			   {
				   AlertDialog.Builder builder=new AlertDialog.Builder(this);  
					
				    builder.setTitle("请选择员工");  
				    builder.setIcon(android.R.drawable.ic_dialog_info);
				    
				    // Copies only the valid entries so the dialog lists exactly nZgCount names
				    // rather than every array slot.
				    String[] strTmpList=new String[nZgCount];
				    for (int i=0;i<nZgCount;i++)
				    {
				    	strTmpList[i]=strZgXmList[i];
				    }
				    
				    strXzjg="";
	        		// Matches the preselected index 0 below, so pressing OK without touching the
	        		// list picks the first name; with no names strXzjg stays "".
	        		if (nZgCount>=1)
	        		{
	        				strXzjg=strTmpList[0];  
	        		}	        		

				    builder.setSingleChoiceItems(strTmpList,0, new DialogInterface.OnClickListener()
				    {  
				    		public void onClick(DialogInterface dialog, int which) {
				    			strXzjg=strZgXmList[which];
				    		}  
				    	}
				     );  
				
				    builder.setPositiveButton("确  定", new DialogInterface.OnClickListener()
				    {  
				    	public void onClick(DialogInterface dialog, int which) {  				    	   
				    		// Only the OK button writes the selection; cancel leaves the field
				    		// unchanged.
				    		editTextManzd.setText(strXzjg);	    		        	
				    	}  
				    });  
				
				    builder.setNegativeButton("取  消", null);
				    builder.create().show();
				   
			   }
			   else
			   {
 				    // The handler's message 2 will call SelZg again once GetZg succeeds.
 				    bWaitShowSelZgDialog=true;
 				    
         		   	Toast toast = Toast.makeText(SetZbdjFindActivity.this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
			 		toast.setGravity(Gravity.CENTER, 0, 0);
			 		toast.show();	
			 		if (bGetZgFail)	//上次获取失败，重新获取
			 		{
			 			bGetZgFail=false;
			 			GetZg();
			 		}
			 		
			 		
			   }  		       		
		}
    }	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
