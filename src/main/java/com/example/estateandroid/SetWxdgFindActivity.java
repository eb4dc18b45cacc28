/*
 * Builds a search condition from the form fields and hands it back to the calling activity, while
 * a background thread loads a list of names from the server so that a single-choice dialog can
 * fill the editTextManwx field. onCreate reads the login extras, creates the handler, wires the
 * buttons and starts GetZg at once. GetZg parses the JSON reply into strZgXmList and nZgCount,
 * then posts message 2 on success or 3 on failure. SelZg either shows the dialog or, while
 * loading, sets bWaitShowSelZgDialog so that message 2 opens it later. The flags bGetZg,
 * bGetZgFail and bWaitShowSelZgDialog are written by both the loader thread and the main thread
 * and decide which of these paths runs.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetWxdgFindActivity extends Activity {
	/**
	 * Runs the loader thread's results on the main thread: message 2 means the list is ready, 3
	 * means loading failed.
	 */
	private Handler mHandler;
	
	String strLoginBh; 
	String strLoginName; 
	String strPlotBh; 
	String strServerIp; 
	String strXzjg;
	/**
	 * Starts with 100 slots and is replaced by a larger array when the reply holds more names;
	 * only the first nZgCount entries belong to the current list.
	 */
	String[] strZgXmList = new String[100];
	int nZgCount;
	/**
	 * True only after a whole reply has been parsed; GetZg clears it first, so SelZg shows the
	 * waiting toast while a reload runs.
	 */
	boolean bGetZg;
	boolean bGetZgFail = false;	//员工资料获取失败
	/**
	 * Set when the user asks for the picker before the list is ready; message 2 clears it and
	 * opens the dialog once.
	 */
	boolean bWaitShowSelZgDialog = false; 
		
	/**
	 * Kept as a field because the dialog's confirm listener in SelZg writes the chosen name into
	 * it.
	 */
	EditText editTextManwx;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_wxdg_find);
		
		//解决android.os.NetworkOnMainThreadException
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
		    StrictMode.setThreadPolicy(policy);  
		} 
		
		
		final EditText editTextBh = (EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq = (EditText)findViewById(R.id.editTextRq);		
		final EditText editTextKhbh = (EditText)findViewById(R.id.editTextKhbh);
		final EditText editTextBxdbh = (EditText)findViewById(R.id.editTextBxdbh);
		editTextManwx = (EditText)findViewById(R.id.editTextManwx);
		final RadioGroup groupJz = (RadioGroup)findViewById(R.id.radioGroupJz);
		
	    // 获得Intent对象
        Intent intent=getIntent();
        //获得Bundle对象
        Bundle bundle=intent.getExtras();
        // The launching intent must carry these extras; strPlotBh and strServerIp form the URL
        // used by GetZg.
        strLoginBh=bundle.getString("Login_Bh");
        strLoginName =bundle.getString("Login_Name");
        strPlotBh =bundle.getString("Login_PlotBh");
        strServerIp=bundle.getString("ServerIp");
        
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:	
					//正在点击进行查询员工选择
					if (bWaitShowSelZgDialog) {
						bWaitShowSelZgDialog = false;
						if (!isFinishing()) {	//界面已关闭则不再显示对话框
							SelZg();
						}
					}					
					break;				
				case 3:
					//员工资料获取失败，下次点击时重新获取
					bWaitShowSelZgDialog = false;
					bGetZgFail = true;
					Toast.makeText(SetWxdgFindActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};	
		
		Button buttonRq = (Button) findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//弹出一个日期选择框
				Calendar calendar = Calendar.getInstance();
				OnDateSetListener dateListener = new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int dayOfMonth) {

						String strMonth;
						String strDay;
						// DatePicker months are zero-based, so month 0 becomes "01" and day 5
						// becomes "05", giving yyyy-MM-dd text.
						month=month+1;						
						if (month<10) {
							strMonth="0"+String.valueOf(month);}
							else
							strMonth=String.valueOf(month);													
						if (dayOfMonth<10) {
							strDay="0"+String.valueOf(dayOfMonth);}
							else
						    strDay=String.valueOf(dayOfMonth);						
						editTextRq.setText(String.valueOf(year) + "-"
								+ strMonth + "-" + strDay);
					}
				};
				// The dialog opens on today's date taken from Calendar.
				DatePickerDialog dialog = new DatePickerDialog(SetWxdgFindActivity.this, dateListener,					
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));				
				dialog.show();								
			}
		});
					
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();						
			}
		});
		
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {	
				//取得控件上的值，单引号转义后拼入条件
				String strBh=editTextBh.getText().toString().trim().replace("'", "''");
				String strRq=editTextRq.getText().toString().trim().replace("'", "''");
				String strKhbh=editTextKhbh.getText().toString().trim().replace("'", "''");
				String strBxdbh=editTextBxdbh.getText().toString().trim().replace("'", "''");
				String strManwx=editTextManwx.getText().toString().trim().replace("'", "''");
				int id=groupJz.getCheckedRadioButtonId();
				// Relies on one button of the group being checked; its label decides the manjz
				// condition below.
				RadioButton radioJz=(RadioButton)findViewById(id);
				String strJz=radioJz.getText().toString().trim();
				
				// The first non-empty field starts the clause with "where" and later ones add "
				// and ", so bh 12 plus label 是 gives "where bh='12' and manjz<>''"; all fields
				// empty with 全部 gives "".
				String strSql="";
		        if (!strBh.equals(""))
		        {if (strSql.equals("")) strSql="where bh='"+strBh+"'"; else strSql=strSql+" and bh='"+strBh+"'";}
		        if (!strRq.equals(""))
		        {if (strSql.equals("")) strSql="where rqzd='"+strRq+"'"; else strSql=strSql+" and rqzd='"+strRq+"'";}
		        if (!strKhbh.equals(""))
		        {if (strSql.equals("")) strSql="where wxdw='"+strKhbh+"'"; else strSql=strSql+" and wxdw='"+strKhbh+"'";}
		        if (!strBxdbh.equals(""))
		        {if (strSql.equals("")) strSql="where bxdbh='"+strBxdbh+"'"; else strSql=strSql+" and bxdbh='"+strBxdbh+"'";}
		        if (!strManwx.equals(""))
		        {if (strSql.equals("")) strSql="where manwx='"+strManwx+"'"; else strSql=strSql+" and manwx='"+strManwx+"'";}
		        // 全部 adds no condition, 是 requires a non-empty manjz, and any other label requires
		        // an empty one.
		        if (!strJz.equals("全部"))
		        	if (strSql.equals("")) {
		        		if (strJz.equals("是"))		
		        		strSql="where manjz<>''"; 
		        		else
		        		strSql="where manjz=''";}
		        	else
		        	{
		        	if (strJz.equals("是"))	
		        	strSql=strSql+" and manjz<>''"; 
		     		else	     		
		     		strSql=strSql+" and manjz=''"; 	
		        	}
		        
		        // The clause goes back under the key "SQL" with RESULT_OK; Cancel finishes with no
		        // result set.
		        Intent data=new Intent();
				data.putExtra("SQL",strSql);				
				//setResult(返回标志，返回数据的Intent)
				setResult(RESULT_OK, data);
				finish();		
			}
		});
			
		Button buttonSel = (Button) findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {				
				SelZg();							    
			}
		});
		
		GetZg();		
	}	
	
    public void GetZg()
    {        	
    	new Thread() {
            public void run() {
            	try { 
                                    bGetZg=false;
                                    nZgCount=0;
            						//生成WEBSERVICE服务URL
                                    String strUrl=strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh ;             			            				
            			            HttpGet request = new HttpGet(strUrl);
            			            HttpClient httpClient = new DefaultHttpClient();
            			            HttpResponse response = httpClient.execute(request);
            			            String resultString = EntityUtils.toString(response.getEntity(),"UTF-8");			            
            						//解析返回的JSON数组
            						JSONArray jsonArray = new JSONArray(resultString);	
            						if (jsonArray.length()>strZgXmList.length) strZgXmList=new String[jsonArray.length()];	//超过100人时扩大数组
            						for (int i=0;i<50;i++)
            							strZgXmList[i]="";
            						// nZgCount is set before the entries are filled, but SelZg
            						// reads them only after bGetZg turns true.
            						nZgCount=jsonArray.length(); 
            						for (int i= 0; i < jsonArray.length(); i++) {  
            			                JSONObject jsonobject = jsonArray.getJSONObject(i);
            			                 strZgXmList[i]=jsonobject.getString("name").trim(); 
            						}
            						bGetZg=true;
            						// 送到处理函数进行更新显示
            						mHandler.sendEmptyMessage(2);            			           			         						
            	           	        	 	     
            	} catch (Exception e) {
            		e.printStackTrace();            		
            		mHandler.sendEmptyMessage(3);	//通知员工资料获取失败
            	}
            }
    	}.start();
    }
    
   	/**
   	 * When a dialog is already pending, further clicks do nothing, so repeated taps during loading
   	 * give one toast and one later dialog.
   	 */
   	public void SelZg() {	
   		if (!bWaitShowSelZgDialog) {
   		  if (bGetZg) {	
   		  //获取成功后选择
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择员工");
		builder
				.setIcon(android.R.drawable.ic_dialog_info);
		// Copies only the first nZgCount names, so the dialog never shows the spare slots of the
		// array.
		String[] strTmpList= new String[nZgCount];
		for (int i = 0; i < nZgCount; i++) {
			strTmpList[i] = strZgXmList[i];
		}
		// Matches the preselected index 0, so confirming without touching the list picks the first
		// name, or "" when the list is empty.
		strXzjg = "";
		if (nZgCount >= 1)
			strXzjg = strTmpList[0];
		builder.setSingleChoiceItems(strTmpList, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// which indexes strTmpList, whose entries equal strZgXmList for every
						// index below nZgCount.
						strXzjg = strZgXmList[which];
					}
				});
		builder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Only the confirm button writes the field; Cancel leaves its current
						// text.
						editTextManwx.setText(strXzjg);
					}
				});
		builder.setNegativeButton("取  消", null);
		builder.create().show();
				}
   		  else
     		{  			     	     	   			   			   	   			  			   	   					 
   			 bWaitShowSelZgDialog=true;	   							
   			 Toast toast=Toast.makeText(this, "正在获取员工资料，请稍候....!",Toast.LENGTH_LONG);
			   	   		    //设置toast显示的位置
			   	   		    toast.setGravity(Gravity.CENTER, 0, 0);
			   	   		    //显示该toast
			   	   		    toast.show(); 			   			   			   
			   	   		    //上次获取失败，重新获取
			   	   		    if (bGetZgFail) {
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
