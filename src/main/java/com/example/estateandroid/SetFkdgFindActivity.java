/*
 * Collects search filters and hands them back to the calling activity as a where clause in the
 * result extra "SQL". onCreate starts two background downloads, GetXm and GetZg, which fill string
 * arrays from JSON arrays served under the "ServerIp" extra. Two buttons open single-choice
 * dialogs over those arrays to fill editTextXm or editTextMansp. Shared boolean fields link the
 * threads and the UI. A click that comes before a download ends sets a wait flag, and mHandler
 * then shows the dialog on message 1 or 2, or on message 3 or 4 clears the flag and marks a
 * failure so the next click fetches again.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetFkdgFindActivity extends Activity {
	EditText editTextXm;
	EditText editTextMansp;
	Spinner spinnerSpjg;
	private ArrayAdapter<String> rbAdapter;
	private Handler mHandler;
	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_fkdg_find);
		// On API level 14 and above the thread policy is relaxed to permit all operations,
		// including network access on the main thread.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);	
		}
		// Ready flags and counts start cleared; the download threads started at the end of
		// onCreate set them again themselves.
		bGetZg=false;
		nZgCount=0;
		bGetXm=false;
		nXmCount=0;
		final EditText  editTextBh =(EditText)findViewById(R.id.editTextBh);
		final EditText  editTextRq =(EditText)findViewById(R.id.editTextRq);
		final EditText  editTextSkdw =(EditText)findViewById(R.id.editTextSkdw);
		spinnerSpjg=(Spinner)findViewById(R.id.spinnerSpjg);
		editTextXm =(EditText)findViewById(R.id.editTextXm);
		editTextMansp =(EditText)findViewById(R.id.editTextMansp);
	  
		// The launching Intent must carry extras, because getExtras returns null when there are
		// none and the next line would then throw.
		Bundle bundle=this.getIntent().getExtras();
	    strLoginBh=bundle.getString("Login_Bh");
	    strLoginName=bundle.getString("Login_Name");
	    strPlotBh=bundle.getString("Login_PlotBh");
	    strServerIp=bundle.getString("ServerIp");
	    
	    // The OK handler treats the first entry, 全部, as no filter on spjg; any other entry is
	    // matched exactly.
	    String strTmpList[]={"全部","同意","不同意","待批"};
	    rbAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,strTmpList);
      	rbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      	spinnerSpjg.setAdapter(rbAdapter);
      	// The listener does nothing; the spinner's selection is read only when OK is clicked.
      	spinnerSpjg.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
      	
      	// The Handler is created on the UI thread, so handleMessage runs there and can show the
      	// dialogs and toasts that the download threads request.
      	mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
            switch (msg.what) {
            case   1:
                // The dialog opens only if a click is waiting; a download that finishes with no
                // pending click just leaves bGetXm set for later clicks.
                if (bWaitShowSelXmDialog) {
                   bWaitShowSelXmDialog=false;
                   if (!isFinishing()) {	//界面已关闭则不再显示对话框
                      SelXm();
                   }
                }
                break;
            case   2:
                if (bWaitShowSelZgDialog) {
                	bWaitShowSelZgDialog=false;
                	if (!isFinishing()) {	//界面已关闭则不再显示对话框
                		SelZg();
                	}
                }
                break;  
            case   3:	//项目资料获取失败，下次点击时重新获取
                // Clearing the wait flag stops SelXm from returning early, and bGetXmFail makes
                // the next SelXm call start GetXm again.
                bWaitShowSelXmDialog=false;
                bGetXmFail=true;
                Toast.makeText(SetFkdgFindActivity.this, "获取项目资料失败，请重试!", Toast.LENGTH_LONG).show();
                break;
            case   4:	//员工资料获取失败，下次点击时重新获取
                bWaitShowSelZgDialog=false;
                bGetZgFail=true;
                Toast.makeText(SetFkdgFindActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
                break;
            }
            super.handleMessage(msg);
            }
        };
    
        Button buttonCancel =(Button)findViewById(R.id.buttonCancel);
      	buttonCancel.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				finish();
  			}}
  		);
          
      	Button  buttonRq=(Button)findViewById(R.id.buttonRq);
      	buttonRq.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				// The picker opens on today's date.
  				Calendar calendar=Calendar.getInstance();
  				DatePickerDialog.OnDateSetListener dateListener=new DatePickerDialog.OnDateSetListener(){
	                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
	                    // DatePicker months are zero-based, so month 2 with day 5 becomes "03" and
	                    // "05", giving yyyy-03-05.
	                    int nMonth=month+1;
	                    String strMonth;
	                    String strDay;
	                    
	                    if (nMonth<10) {
	                    	strMonth="0"+String.valueOf(nMonth);
	                    } else {
	                    	strMonth=String.valueOf(nMonth);
	                    }
	                    if (dayOfMonth<10) {
	                    	strDay="0"+String.valueOf(dayOfMonth);
	                    } else {
	                    	strDay=String.valueOf(dayOfMonth);
	                    }
	                    // The zero-padded yyyy-MM-dd text is compared verbatim with rqzd in the OK
	                    // handler.
	                    editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
	                }
	            };
	            DatePickerDialog dialog=new DatePickerDialog(SetFkdgFindActivity.this,dateListener
	            		,calendar.get(Calendar.YEAR)
	            		,calendar.get(Calendar.MONTH)
	            		,calendar.get(Calendar.DAY_OF_MONTH));
  				dialog.show();
  			}}
  		);
    	
      	Button buttonOk =(Button)findViewById(R.id.buttonOk);
      	buttonOk.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				//单引号转义，防止拼接条件被篡改
  				String strBh =editTextBh.getText().toString().trim().replace("'", "''");
  				// Doubling each quote keeps it inside the quoted literal: O'Neil becomes O''Neil.
  				String strRq =editTextRq.getText().toString().trim().replace("'", "''");
  				String strSkdw =editTextSkdw.getText().toString().trim().replace("'", "''");
  				String strXm =editTextXm.getText().toString().trim().replace("'", "''");
  				String strMansp =editTextMansp.getText().toString().trim().replace("'", "''");
  				// The spinner value is not escaped because it is always one of the four fixed
  				// entries.
  				String strSpjg =spinnerSpjg.getSelectedItem().toString().trim();
  				// Each non-empty field adds one condition. The first starts with "where" and later
  				// ones join with " and ", so an empty strSql means no condition has been added
  				// yet. For example, bh A1 and skdw x give where bh='A1' and skdw like '%x%'. With
  				// every field empty and 全部 chosen, strSql stays "".
  				String strSql="";
  				 				
  				if (!strBh.equals("")) {
  					if (strSql.equals(""))
  						strSql="where bh='"+strBh+"'";
  					else
  					    strSql=strSql+" and bh='"+strBh+"'";
  				}
  				if (!strRq.equals("")) {
  					if (strSql.equals(""))
  						strSql="where rqzd='"+strRq+"'";
  					else
  							strSql=strSql+" and rqzd='"+strRq+"'";
  				}
  				// skdw and xm are wrapped in % on both sides for a substring match, while bh,
  				// rqzd, spjg and mansp must match exactly.
  				if (!strSkdw.equals("")) {
  					if (strSql.equals(""))
  						strSql="where skdw like '%"+strSkdw+"%'";
  					else
  							strSql=strSql+" and skdw like '%"+strSkdw+"%'";
  				}
  				if (!strXm.equals("")) {
  					if (strSql.equals(""))
  						strSql="where xm like '%"+strXm+"%'";
  					else
  							strSql=strSql+" and xm like '%"+strXm+"%'";
  				}
  				if (!strSpjg.equals("全部")) {
  					if (strSql.equals(""))
  						strSql="where spjg='"+strSpjg+"'";
  					else
  						strSql=strSql+" and spjg='"+strSpjg+"'";
  				}
  				if (!strMansp.equals("")) {
  					if (strSql.equals(""))
  						strSql="where mansp='"+strMansp+"'";
  					else
  						strSql=strSql+" and mansp='"+strMansp+"'";
  				}
  				
  				//传递到父页面
  		        Intent  intent = new Intent(); 
  		        // The caller gets the clause with RESULT_OK. Cancel finishes without setResult, so
  		        // the caller sees the default RESULT_CANCELED.
  		        intent.putExtra("SQL",strSql); 
  		        setResult(RESULT_OK, intent); 
  		        finish();   
  			}}
  		);
      	
      	Button  buttonXm =(Button)findViewById(R.id.buttonXm);
      	Button  buttonZg =(Button)findViewById(R.id.buttonZg);
      	buttonZg.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				SelZg();	
  			}}
  		);
      	buttonXm.setOnClickListener(new Button.OnClickListener(){
  			public void onClick(View v) {
  				SelXm();	
  			}}
  		);
      	
      	// Both downloads start right away, so the lists are usually ready before the first click.
      	GetXm();
      	GetZg();
	}
	
	/**
	 * These fields are shared with the download thread. bGetZg marks the Zg list ready, bGetZgFail
	 * marks a failed fetch, and nZgCount counts the valid entries.
	 */
	boolean bGetZg,bGetZgFail=false;
	/**
	 * The array starts with 100 slots, and GetZg replaces it when the server returns more names.
	 */
	String strZgList[]=new String[100];	
	int nZgCount;
	boolean bGetXm,bGetXmFail=false;
	String strXmList[]=new String[100];	
	int nXmCount;
	/**
	 * This is true while a click waits for the Zg download; message 2 or 4 clears it.
	 */
	boolean bWaitShowSelZgDialog=false;
	/**
	 * There are three cases: a pending click returns at once, a ready list opens the dialog, and
	 * otherwise the click is recorded and a fetch is restarted if the last one failed.
	 */
	public  void  SelZg() {
		if (bWaitShowSelZgDialog) {
	        return;	//如果正在等值下载，则退出，等待值下载完后显示对话框
	    }
		if ( bGetZg) {
			//显示选择对话框
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("请选择员工");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			
			// Only the first nZgCount entries are copied, so the dialog never shows the blank
			// slots past the count.
			String strTmpList[]=new String[nZgCount];
			for(int i1=0;i1<nZgCount;i1++){
				strTmpList[i1]=strZgList[i1];
			}
			// strXzjg is preset to the first item because the dialog opens with index 0 checked.
			// With zero entries it stays "", and OK then clears editTextMansp.
			strXzjg="";
			if (nZgCount>=1) {
				strXzjg=strTmpList[0];//默认选择第一项
			}
			
			//last parameter is default selection id
			builder.setSingleChoiceItems(strTmpList, 0,new DialogInterface.OnClickListener() {
			    // item indexes strTmpList, which holds the same entries as strZgList up to
			    // nZgCount, so both give the same name.
			    public void onClick(DialogInterface dialog, int item) {
			    	//保存选择值
			    	strXzjg=strZgList[item];
			    }
			});
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					// OK writes the chosen name into editTextMansp; Cancel has a null listener and
					// only closes the dialog.
					editTextMansp.setText(strXzjg);
				}
			});
			builder.setNegativeButton("取  消", null);
			builder.create().show();
		} else {
			// The pending click makes message 2 open the dialog once the download finishes.
			bWaitShowSelZgDialog=true;
			Toast  toast = Toast.makeText(this,"正在获取员工资料，请稍候....!",Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
			if (bGetZgFail) {	//上次获取失败，重新获取
				bGetZgFail=false;
				GetZg();
			}
		}
	}
	
	public  void GetZg() {
		// The fetch runs on a new thread, and its results reach the UI only through mHandler
		// messages.
		new Thread() {
			public void run() {
				try {
					// The ready flag is cleared first, so SelZg waits during a refetch instead of
					// showing a half-filled list.
					bGetZg=false;
					nZgCount=0;
					// The reply body must be a JSON array of objects, each with a "name" field.
					String url=strServerIp+"/zgdaAction!MobileListSp.action?plotbh="+strPlotBh +"&mkbh=4";
                    HttpGet request = new HttpGet(url);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(request);
                    String resultString = EntityUtils.toString(response.getEntity(), "UTF-8");
                 
    	            JSONArray jsonArray = new JSONArray(resultString);
    	            if (jsonArray.length()>strZgList.length) strZgList=new String[jsonArray.length()];	//超过100人时扩大数组
    	            // Only the first 100 slots are blanked. A larger replacement array has all of
    	            // its slots filled by the loop below.
    	            for (int i=0; i < 100; i++) { //清空
	 					strZgList[i]="";
					}
    	            nZgCount=jsonArray.length();
    	            for (int i=0; i < jsonArray.length(); i++) {
    	                	JSONObject jsonobject = jsonArray.getJSONObject(i);
    	                	// A missing "name" makes getString throw, so the catch sends message 4
    	                	// and the list stays not ready.
    	                	strZgList[i]=jsonobject.getString("name").trim();	
    	            }
				    bGetZg=true;
    	            //通知显示选择员工对话框
    	            mHandler.sendEmptyMessage(2);
				   } catch (Exception e) {
                   e.printStackTrace();
                   mHandler.sendEmptyMessage(4);	//通知员工资料获取失败
				   } 
			}
		}.start();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Mirrors GetZg for the Xm list, reading the "mc" field from a different action and sending
	 * messages 1 for success and 3 for failure.
	 */
	public  void  GetXm(){
		new Thread() {
			public void run() {
				try {
					bGetXm=false;
					nXmCount=0;
					String url=strServerIp+"/syszdAction!MobileList.action?plotbh="+strPlotBh+"&rbbh=4";    
                    HttpGet request = new HttpGet(url);	
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(request);
                    String resultString = EntityUtils.toString(response.getEntity(), "UTF-8");

    	            JSONArray jsonArray = new JSONArray(resultString);
    	            // The replacement array has all of its slots filled by the loop below, so only
    	            // the first 100 need blanking.
    	            if (jsonArray.length()>strXmList.length) strXmList=new String[jsonArray.length()];	//超过100项时扩大数组
    	            for (int i=0; i < 100; i++) { //清空
	 					strXmList[i]="";
					}
    	            nXmCount=jsonArray.length();
    	            for (int i=0; i < jsonArray.length(); i++) {
    	                	JSONObject jsonobject = jsonArray.getJSONObject(i);
    	                	strXmList[i]=jsonobject.getString("mc").trim();	
    	            }
				    bGetXm=true;
    	            //通知显示选择项目对话框
    	            mHandler.sendEmptyMessage(1);
				 } catch (Exception e) {
                      e.printStackTrace();
                      mHandler.sendEmptyMessage(3);	//通知项目资料获取失败
				 } 
			}
		}.start();
	}
	/**
	 * One shared field holds the current pick of whichever dialog is open, since the two dialogs
	 * are opened one at a time from clicks.
	 */
	String strXzjg;
	boolean bWaitShowSelXmDialog=false;
	/**
	 * Mirrors SelZg for the Xm list and writes the pick into editTextXm.
	 */
	public  void  SelXm() {
		if (bWaitShowSelXmDialog) {
	        return;	//如果正在等值下载，则退出，等待值下载完后显示对话框
	    }
		if ( bGetXm) {
			//显示选择对话框
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("请选择项目");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			
			String strTmpList[]=new String[nXmCount];
			for(int i1=0;i1<nXmCount;i1++){
				strTmpList[i1]=strXmList[i1];
			}
			strXzjg="";
			// With zero entries strXzjg stays "", and OK then clears editTextXm.
			if (nXmCount>=1) {
				strXzjg=strTmpList[0];//默认选择第一项
			}
			
			//last parameter is default selection id
			builder.setSingleChoiceItems(strTmpList, 0,new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	//保存选择值
			    	strXzjg=strXmList[item];
			    }
			});
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					editTextXm.setText(strXzjg);
				}
			});
			builder.setNegativeButton("取  消", null);
			builder.create().show();
		} else {
			bWaitShowSelXmDialog=true;
			Toast  toast = Toast.makeText(this,"正在获取项目资料，请稍候....!",Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
			if (bGetXmFail) {	//上次获取失败，重新获取
				bGetXmFail=false;
				GetXm();
			}
		}
	}
}
