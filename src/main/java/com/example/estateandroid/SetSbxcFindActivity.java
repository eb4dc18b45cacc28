/*
 * Builds a filter clause for a record search from up to four text inputs and returns it to the
 * calling activity, while a background thread downloads a list of staff names the user can pick
 * from. onCreate reads login and server values from the starting intent, wires the buttons and
 * starts GetZg. GetZg fills strZgXmList and nZgCount, then posts message 2 or 3 to mHandler on the
 * main thread. SelZg either shows the picker at once or sets bWaitShowSelZgDialog so that message
 * 2 opens it after the download. After a failure, the next SelZg call starts the download again.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetSbxcFindActivity extends Activity {
	
	/**
	 * Copied from the starting intent's extras; strServerIp is the URL prefix and strPlotBh the
	 * plotbh query value used by GetZg.
	 */
	String strLoginBh,strLoginName,strPlotBh,strServerIp;
    EditText editTextManzd;
    
    //员工资料
    String strXzjg;
    /**
     * Only the first nZgCount entries are valid; GetZg replaces the array with a larger one when
     * the server returns more names than it holds.
     */
    String[] strZgXmList = new String[100];
    int nZgCount;
    boolean bGetZg;//员工资料获取完成
    boolean bGetZgFail=false;//员工资料获取失败
    
	boolean bWaitShowSelZgDialog=false;  //等待员工资料数据下载完后就显示选择界面
	
	private Handler mHandler;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sbxc_find);
			
        //关闭Android线程策略检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            	.permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
        final EditText editTextBh = (EditText) findViewById(R.id.editTextBh);
        final EditText editTextRq = (EditText) findViewById(R.id.editTextRq);
        final EditText editTextSbbh = (EditText) findViewById(R.id.editTextSbbh);
        editTextManzd = (EditText) findViewById(R.id.editTextManzd);
        
        // The activity expects to be started with these extras; getExtras returns null when none
        // were given, and the calls below would then fail.
        Bundle bundle = this.getIntent().getExtras();
        strLoginBh=bundle.getString("Login_Bh");
        strLoginName=bundle.getString("Login_Name");
        strPlotBh=bundle.getString("Login_PlotBh");
        strServerIp=bundle.getString("ServerIp");
        
        
		// Created on the main thread, so messages posted by the GetZg worker are handled here,
		// where views and dialogs may be touched.
		this.mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{				case 2:  //员工资料获取完成
					if (bWaitShowSelZgDialog) { //等待员工资料数据下载完后就显示选择界面
						bWaitShowSelZgDialog=false;
						if (!isFinishing()) { //界面已关闭则不再显示对话框
							SelZg();
						}
					}
					break;
				case 3:  //员工资料获取失败，下次点击时重新获取
					// Clearing the wait flag lets the next SelZg call pass its guard, and
					// bGetZgFail makes that call start GetZg again.
					bWaitShowSelZgDialog=false;
					bGetZgFail=true;
					Toast.makeText(SetSbxcFindActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
        
        final Button buttonRq = (Button) findViewById(R.id.buttonRq);
        buttonRq.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {					
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						String strMonth,strDay;
						if((month+1)<10)strMonth="0"+String.valueOf(month+1);
	            	    else strMonth=String.valueOf(month+1);
						if(dayOfMonth<10)strDay="0"+String.valueOf(dayOfMonth);
	            	    else strDay=String.valueOf(dayOfMonth);									
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);																
					}
				};
				// The picker opens on today's date taken from the device calendar.
				DatePickerDialog dialog = new DatePickerDialog(
						SetSbxcFindActivity.this, 
					    dateListener,
					    calendar.get(Calendar.YEAR),
					    calendar.get(Calendar.MONTH),
					    calendar.get(Calendar.DAY_OF_MONTH)
					    );     
					dialog.show();										
			}          	
        });
        
        final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SetSbxcFindActivity.this.finish();
			}          	
        });
		
        final Button buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String strBh,strRq,strSbbh,strManzd,strSql;
				strSql="";
				//单引号转义，防止拼入查询条件时破坏语句
				strBh = editTextBh.getText().toString().trim().replace("'", "''");
				strRq = editTextRq.getText().toString().trim().replace("'", "''");
				strSbbh = editTextSbbh.getText().toString().trim().replace("'", "''");
				strManzd = editTextManzd.getText().toString().trim().replace("'", "''");
				// Each non-empty field adds one equality condition: the first starts with "where"
				// and later ones are joined with " and ". With only bh "A1" and manzd "X" filled,
				// the result is where bh='A1' and manzd='X'; with all fields empty it stays "".
				if (!strBh.equals("")) {
					if (strSql.equals("")) {
						strSql = "where bh='"+strBh+"'";
					} else {
						strSql +=" and bh='"+strBh+"'";
					}
				}
				if (!strRq.equals("")) {
					if (strSql.equals("")) {
						strSql = "where rqzd='"+strRq+"'";
					} else {
						strSql +=" and rqzd='"+strRq+"'";
					}
				}
				if (!strSbbh.equals("")) {
					if (strSql.equals("")) {
						strSql = "where sbbh='"+strSbbh+"'";
					} else {
						strSql +=" and sbbh='"+strSbbh+"'";
					}
				}
				if (!strManzd.equals("")) {
					if (strSql.equals("")) {
						strSql = "where manzd='"+strManzd+"'";
					} else {
						strSql +=" and manzd='"+strManzd+"'";
					}
				}
				// The caller reads the clause from the "SQL" extra; an empty string means no
				// condition was entered.
				Intent data=new Intent();
				data.putExtra("SQL", strSql);
				SetSbxcFindActivity.this.setResult(Activity.RESULT_OK, data);                                
				SetSbxcFindActivity.this.finish();
			}          	
        });
        
        final Button buttonSel = (Button) findViewById(R.id.buttonSel);
        buttonSel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SelZg();		
			}          	
        });
        
        // The download starts at once, so the list is usually ready by the time buttonSel is
        // tapped.
        GetZg();  //获取员工数据
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	//获取员工资料
	public void GetZg() {
		// The request runs off the main thread; the fields it writes are read by SelZg on the main
		// thread after message 2 arrives.
		new Thread()
		{
			@Override
			public void run() {
				try {
					// Cleared first so that SelZg treats the list as not ready while a download is
					// running.
					bGetZg=false;
					nZgCount=0;
					String strUrl = strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;
					HttpGet get = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(get);
					String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
					// The reply must be a JSON array of objects, each with a "name" field; any
					// network or parse error goes to the catch block, which posts message 3.
					JSONArray jsonArray = new JSONArray(strResult);
					if (jsonArray.length()>strZgXmList.length) strZgXmList=new String[jsonArray.length()]; //超过100人时扩大数组
					for(int i=0;i<50;i++) {
						strZgXmList[i]="";
					}
					nZgCount=jsonArray.length();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						strZgXmList[i]= jsonobject.getString("name").trim();
					}
					// bGetZg is set before message 2 is sent, so the SelZg call made by the
					// handler finds the list ready.
					bGetZg=true;					
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3); //通知员工资料获取失败
				}
			}
		}.start();
	}
	public void SelZg() {
		// While a download is awaited, repeated taps show no extra toasts and start no extra
		// downloads.
		if (bWaitShowSelZgDialog) return;
		if (bGetZg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("请选择员工");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// Only the nZgCount valid names are copied, so the dialog shows no leftover slots;
			// with zero names the list is empty and strXzjg stays "".
			String[] strTmpList = new String[nZgCount];
			for(int i=0;i<nZgCount;i++) {
				strTmpList[i]=strZgXmList[i];
			}
			strXzjg="";
			// Item 0 is shown as checked, so pressing OK without tapping an item picks the first
			// name.
			if (nZgCount>=1)	strXzjg=strTmpList[0];
			builder.setSingleChoiceItems(strTmpList,0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						strXzjg=strZgXmList[which];
					}
				}
			);
			builder.setPositiveButton("确  定", 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editTextManzd.setText(strXzjg);	
					}
				}
			);
			builder.setNegativeButton("取  消", null);		
			builder.create().show();
		} else {
			// The list is not ready yet; this flag makes message 2 open the dialog as soon as the
			// download finishes.
			bWaitShowSelZgDialog=true;
			Toast toast=Toast.makeText(this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0); 
			toast.show();	
			if (bGetZgFail) { //上次获取失败，重新获取
				bGetZgFail=false;
				GetZg();
			}
		}
	}
}
