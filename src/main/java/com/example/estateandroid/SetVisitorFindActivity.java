/*
 * Builds a SQL-style where clause from the search fields and returns it to the calling activity in
 * the SQL extra with RESULT_OK; no query is run here. At startup GetZg loads a staff name list for
 * the plot on a worker thread and reports through mHandler, sending message 2 on success and 3 on
 * failure. SelZg shows those names in a single-choice dialog whose choice fills editTextManzd. A
 * tap made before loading finishes sets a pending flag so that message 2 opens the dialog, and a
 * tap after a failed load starts GetZg again.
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

public class SetVisitorFindActivity extends Activity {

	private Handler mHandler;
	String strLoginName;
	String strLoginBh;
	String strPlotBh;
	String strServerIp;
	
	/**
	 * Set to true only after every name is stored, so SelZg never reads a half-filled list;
	 * nZgCount tells how many leading entries of strZgXmList are valid.
	 */
	boolean bGetZg;
	int nZgCount;
	String[] strZgXmList = new String[100];
	/**
	 * True while a tap on the select button is waiting for the list; SelZg ignores further taps in
	 * the meantime.
	 */
	boolean bWaitShowSelZgDialog = false;
	boolean bGetZgFail = false;	// 员工资料获取失败
	/**
	 * Name currently chosen in the open dialog, copied into editTextManzd only when OK is pressed.
	 */
	String strXzjg;
	
	EditText editTextManzd;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_visitor_find);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
		    StrictMode.setThreadPolicy(policy);   
		}

		final EditText editTextBh = (EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq = (EditText)findViewById(R.id.editTextRq);
		final EditText editTextFkdx = (EditText)findViewById(R.id.editTextFkdx);
		final EditText editTextFkdw = (EditText)findViewById(R.id.editTextFkdw);
		final EditText editTextCpzh = (EditText)findViewById(R.id.editTextCpzh);
		final RadioGroup groupOut = (RadioGroup)findViewById(R.id.radioGroupOut);
		editTextManzd = (EditText)findViewById(R.id.editTextManzd);
		
		Bundle bundle = this.getIntent().getExtras();//获取传值对象
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");

		mHandler = new Handler()   // 定义一个Handler，用于处理下载线程与UI间通讯
		{
			@Override
			public void handleMessage(Message msg) {
				// The Handler is created on the main thread, so these cases run there and may
				// touch views even though GetZg sends from a worker.
				switch (msg.what) {
					case 2:  // 员工资料获取完成
						// A finished load opens the dialog only if the user asked for it while
						// loading; otherwise the list just waits for the next tap.
						if (bWaitShowSelZgDialog) {
							bWaitShowSelZgDialog = false;
							if (!isFinishing()) {	// 界面已关闭则不再显示对话框
								SelZg();
							}
						}
						break;
					case 3:  // 员工资料获取失败，下次点击时重新获取
						// Clearing the pending flag lets the next tap reach SelZg's reload branch,
						// and bGetZgFail tells that branch to call GetZg again.
						bWaitShowSelZgDialog = false;
						bGetZgFail = true;
						Toast.makeText(SetVisitorFindActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
						break;
				} 

				super.handleMessage(msg);
			}
		};

		// Button点击事件
		Button buttonRq = (Button) this.findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {  
					@Override  
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) 
					{  
						String strMonth;
						String strDay;
						// DatePicker months are zero-based, so one is added. Month and day are
						// padded to two digits, e.g. month 2 and day 5 become 03 and 05, giving
						// the yyyy-MM-dd text that the query compares with the first ten
						// characters of rqzd.
						if (month+1 < 10)
							strMonth = "0"+String.valueOf(month+1);
						else
							strMonth = String.valueOf(month+1);
						if (dayOfMonth < 10) 
							strDay = "0"+String.valueOf(dayOfMonth);
						else
							strDay = String.valueOf(dayOfMonth);
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
					}  
				};  
				//当点击DatePickerDialog控件的设置按钮时，调用该监听

				DatePickerDialog dialog=new DatePickerDialog(SetVisitorFindActivity.this,listener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
				dialog.show();
			}
		});   

		// Button点击事件
		Button buttonCancel = (Button) this.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});   

		// Button点击事件
		Button buttonOk = (Button) this.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 单引号转义，防止拼接的条件被破坏
				final String strBh = editTextBh.getText().toString().trim().replace("'", "''");
				// Trimming first means a field of only spaces counts as empty and adds no
				// condition.
				final String strRq = editTextRq.getText().toString().trim().replace("'", "''");
				final String strFkdx = editTextFkdx.getText().toString().trim().replace("'", "''");
				final String strFkdw = editTextFkdw.getText().toString().trim().replace("'", "''");
				final String strCpzh = editTextCpzh.getText().toString().trim().replace("'", "''");
				final String strManzd = editTextManzd.getText().toString().trim().replace("'", "''");
				final int radioButtonId = groupOut.getCheckedRadioButtonId();
				final RadioButton rb = (RadioButton) SetVisitorFindActivity.this.findViewById(radioButtonId);
				final String strOut = rb.getText().toString().trim();
				
				// Each non-empty filter appends to strSql: the first opens with where and later
				// ones with and. E.g. bh A1 plus fkdx B gives where bh='A1' and fkdx='B'; with
				// every field empty and the 全部 option checked, the result is an empty string.
				String strSql = "";
				if (!strBh.equals("")) {
					if (strSql.equals("")) {
						strSql = "where bh='"+strBh+"'";
					} else {
						strSql = strSql+" and bh='"+strBh+"'";
					}
				}
				
				if (!strRq.equals("")) {
					if (strSql.equals("")) {
						strSql = "where substring(rqzd,1,10)='"+strRq+"'";
					} else {
						strSql = strSql+" and substring(rqzd,1,10)='"+strRq+"'";
					}
				}
				
				if (!strFkdx.equals("")) {
					if (strSql.equals("")) {
						strSql = "where fkdx='"+strFkdx+"'";
					} else {
						strSql = strSql+" and fkdx='"+strFkdx+"'";
					}
				}
				
				if (!strFkdw.equals("")) {
					if (strSql.equals("")) {
						strSql = "where fkdw='"+strFkdw+"'";
					} else {
						strSql = strSql+" and fkdw='"+strFkdw+"'";
					}
				}
				
				if (!strCpzh.equals("")) {
					if (strSql.equals("")) {
						// This is the only substring match; the % on both sides finds cpzh
						// containing the text anywhere, while the other fields must match exactly.
						strSql = "where cpzh like '%"+strCpzh+"%'";
					} else {
						strSql = strSql+" and cpzh like '%"+strCpzh+"%'";
					}
				}
				
				// The checked button's label decides here: 全部 adds no condition, 是 requires a
				// non-empty manout, and any other label requires manout to be empty.
				if (!strOut.equals("全部")) {
					if (strSql.equals("")) {
						if (strOut.equals("是"))
							strSql = "where manout<>''";
						else
							strSql = "where manout=''";
					} else {
						if (strOut.equals("是"))
							strSql = strSql+" and manout<>''";
						else
							strSql = strSql+" and manout=''";
					}
				}
				
				if (!strManzd.equals("")) {
					if (strSql.equals("")) {
						strSql = "where manzd='"+strManzd+"'";
					} else {
						strSql = strSql+" and manzd='"+strManzd+"'";
					}
				}
				
				Intent data = new Intent();
				data.putExtra("SQL",strSql);
				setResult(RESULT_OK,data);
				finish();
			}
		});    

		// Button点击事件
		Button buttonSel = (Button) this.findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelZg();
			}
		});   
		
		// Loading starts as soon as the screen opens, so the list is usually ready by the time the
		// select button is tapped.
		GetZg();
	}
	
	// 发起获取员工请求
	public void GetZg() {
		new Thread() {
			public void run() {
				try {
					// Resetting the flags first makes SelZg treat the list as not loaded while
					// this request is in flight.
					bGetZg = false;
					nZgCount = 0;
					
					String strReturn;
					
					// 取出员工列表
					String strUrl = strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;  
					HttpGet httpGet = new HttpGet(strUrl);  
					HttpClient httpClient = new DefaultHttpClient(); 
					HttpResponse response = httpClient.execute(httpGet); 
					strReturn = EntityUtils.toString(response.getEntity(), "UTF-8");
					
					// 将返回信息转换为json格式
					JSONArray jsonObjs;
					// The reply must be a JSON array of objects, each with a name field; anything
					// else throws and is reported as message 3.
					jsonObjs = new JSONArray(strReturn);
					JSONObject jsonObj;
					
					// 超过100人时扩大数组
					if (jsonObjs.length() > strZgXmList.length) strZgXmList = new String[jsonObjs.length()];
					// 老数据初始化
					for (int i = 0;i < 50;i++) {
						strZgXmList[i] = "";
					}
					
					nZgCount = jsonObjs.length();
					
					// 取出员工信息
					for (int i = 0; i < jsonObjs.length(); i++) { 
						jsonObj = jsonObjs.getJSONObject(i);
						strZgXmList[i] = jsonObj.getString("name").trim();
					} 
					
					bGetZg = true;
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();     
					mHandler.sendEmptyMessage(3);	// 通知员工资料获取失败
				}
			};
		}.start();
	}
	
	// 显示员工选择窗
	public void SelZg() {
		// Taps made while a request is already awaited do nothing, so repeated taps cannot queue
		// several dialogs.
		if (!bWaitShowSelZgDialog) {
			if (bGetZg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);     
				builder.setTitle("请选择员工");     
				builder.setIcon(android.R.drawable.ic_dialog_info);     
				//    指定下拉列表的显示数据     
				final String[] strTmpList= new String[nZgCount];
				//    设置一个下拉的列表选择项     
				for (int i = 0;i < nZgCount;i++) {
					strTmpList[i] = strZgXmList[i];
				}
				// Item 0 is preselected below, so strXzjg starts as the first name and OK without
				// a tap picks it; an empty list leaves it empty, and OK then clears the field.
				strXzjg = "";
				if (nZgCount >= 1) {
					strXzjg = strTmpList[0];
				}
				builder.setSingleChoiceItems(strTmpList, 0, new DialogInterface.OnClickListener() {     
					public void onClick(DialogInterface dialog, int which)     
					{     
						// which is a position in strTmpList, whose entries are copies of the same
						// positions in strZgXmList.
						strXzjg = strZgXmList[which];     
					}     
				});     
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() 
				{ 
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						// The chosen name becomes the manzd filter applied when OK on the form is
						// pressed.
						editTextManzd.setText(strXzjg);
					} 
				});     

				builder.setNegativeButton("取  消", null);     
				builder.create().show(); 
			} else {
				// Not loaded yet, so the tap is marked pending for message 2 to open the dialog. A
				// load still in progress is left to finish rather than started again.
				bWaitShowSelZgDialog = true;
				Toast toast = Toast.makeText(SetVisitorFindActivity.this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);					
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); 
				// 上次获取失败，重新获取
				if (bGetZgFail) {
					bGetZgFail = false;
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
