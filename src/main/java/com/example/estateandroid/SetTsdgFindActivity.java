/*
 * Builds a search filter for complaint records: the entered number, date, room number and target,
 * plus two radio choices, become a SQL WHERE clause returned to the caller as the "SQL" extra with
 * RESULT_OK. The date comes from a DatePickerDialog as yyyy-MM-dd. The target can be picked from a
 * staff list that GetZg fetches as JSON on a worker thread; the main-thread Handler and
 * bWaitShowSelZgDialog let SelZg defer the picker until that fetch ends, and bGetZgFail makes the
 * next SelZg retry after a failure.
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

public class SetTsdgFindActivity extends Activity {

	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	String strXzjg;
	
	EditText editTextTsdx;
	
	/**
	 * Staff names from the last fetch; only the first nZgCount are meaningful, and the array never
	 * has fewer than 100 slots.
	 */
	String[] strXmList=new String[100];
	int nZgCount;
	boolean bGetZg;
	/**
	 * Set by message 3 so the next SelZg restarts the fetch rather than waiting on one that has
	 * ended.
	 */
	boolean bGetZgFail=false;
	
	private Handler mHandler;
	
	/**
	 * Marks that the user asked for the picker before the list loaded; message 2 consumes it,
	 * message 3 clears it.
	 */
	boolean bWaitShowSelZgDialog=false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tsdg_find);
		// permitAll removes StrictMode's thread checks for this thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		editTextTsdx=(EditText) this.findViewById(R.id.editTextTsdx);
		final EditText editTextBh=(EditText) this.findViewById(R.id.editTextBh);
		final EditText editTextRq=(EditText) this.findViewById(R.id.editTextRq);
		final EditText editTextKhbh=(EditText) this.findViewById(R.id.editTextKhbh);
		final RadioGroup groupSl=(RadioGroup) this.findViewById(R.id.radioGroupSl);
		final RadioGroup groupCl=(RadioGroup) this.findViewById(R.id.radioGroupCl);
		
		bGetZg=false;
		nZgCount=0;
		
		Bundle bundle = this.getIntent().getExtras();
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");
		
		// Bound to the main looper because it is created in onCreate; GetZg's worker sends 2 on
		// success and 3 on failure.
		mHandler=new Handler()
		{
			@Override  
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 2:
					if(bWaitShowSelZgDialog)
					{
						bWaitShowSelZgDialog=false;
						if(!isFinishing())	//界面已关闭则不再显示对话框
							SelZg();
					}
					break;
				case 3:	//员工资料获取失败，下次点击时重新获取
					bWaitShowSelZgDialog=false;
					bGetZgFail=true;
					Toast.makeText(SetTsdgFindActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		Button buttonRq=(Button) this.findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				Calendar calendar = Calendar.getInstance();

				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() 
				{
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
					{
						String strMonth;
						// The picker's month is 0-based and both parts are zero-padded, e.g. month
						// 2, day 5 gives "-03-05".
						int nMonth=month+1;
						if(nMonth<10)
						{
							strMonth="0"+String.valueOf(nMonth);
						}
						else
							strMonth=String.valueOf(nMonth);
						String strDay;
						if(dayOfMonth<10)
						{
							strDay="0"+String.valueOf(dayOfMonth);
						}
						else
						strDay=String.valueOf(dayOfMonth);
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
					}
				};

				// Opens on today's date; Calendar.MONTH is also 0-based, matching what the dialog
				// expects.
				DatePickerDialog dialog=new DatePickerDialog(SetTsdgFindActivity.this,dateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
		Button buttonCancel=(Button) this.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		Button buttonOk=(Button) this.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// single quotes are doubled so the values stay inside their SQL literals
				String strBh=editTextBh.getText().toString().trim().replace("'", "''");
				String strRq=editTextRq.getText().toString().trim().replace("'", "''");
				String strKhbh=editTextKhbh.getText().toString().trim().replace("'", "''");
				String strTsdx=editTextTsdx.getText().toString().trim().replace("'", "''");
				String strSl,strCl;
				// Takes the label text of the checked button in each group; the values "全部" and
				// "是" select the filter branches below.
				int id=groupSl.getCheckedRadioButtonId();
				RadioButton radioButton=(RadioButton) findViewById(id);
				strSl=radioButton.getText().toString().trim();
				id=groupCl.getCheckedRadioButtonId();
				radioButton=(RadioButton) findViewById(id);
				strCl=radioButton.getText().toString().trim();
				
				// Each non-empty field adds one condition, the first starting with "where" and
				// later ones joined with " and ", e.g. number A1 and room number 101 give where
				// bh='A1' and tsdw='101'.
				String strSql="";
				if(!strBh.equals(""))
				{
					if(strSql.equals("")) 
						strSql="where bh='"+strBh+"'";
					else
						strSql=strSql+" and bh='"+strBh+"'";
				}
				if(!strRq.equals(""))
				{
					if(strSql.equals("")) 
						strSql="where rq='"+strRq+"'";
					else
						strSql=strSql+" and rq='"+strRq+"'";
				}
				if(!strKhbh.equals(""))
				{
					if(strSql.equals("")) 
						strSql="where tsdw='"+strKhbh+"'";
					else
						strSql=strSql+" and tsdw='"+strKhbh+"'";
				}
				if(!strTsdx.equals(""))
				{
					if(strSql.equals("")) 
						strSql="where tsdx='"+strTsdx+"'";
					else
						strSql=strSql+" and tsdx='"+strTsdx+"'";
				}
				// "全部" adds nothing; "是" requires mansl to be non-empty and any other label
				// requires it empty. A NULL mansl matches neither test in SQL.
				if(!strSl.equals("全部"))
				{
					if(strSql.equals("")) 
					{
						if(strSl.equals("是"))
							strSql="where mansl<>''";
						else
							strSql="where mansl=''";
					}
					else
					{
						if(strSl.equals("是"))
							strSql=strSql+" and mansl<>''";
						else
							strSql=strSql+" and mansl=''";
					}
				}
				// Same three-way rule as above, applied to mancl.
				if(!strCl.equals("全部"))
				{
					if(strSql.equals("")) 
					{
						if(strCl.equals("是"))
							strSql="where mancl<>''";
						else
							strSql="where mancl=''";
					}
					else
					{
						if(strCl.equals("是"))
							strSql=strSql+" and mancl<>''";
						else
							strSql=strSql+" and mancl=''";
					}
				}
				
				// With every field empty and both groups on "全部", the caller receives an empty
				// string, meaning no filter.
				Intent intent = new Intent();
		        intent.putExtra("SQL", strSql);
		        setResult(RESULT_OK,intent);
		        finish();
			}
		});
		
		Button buttonSel=(Button) this.findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				SelZg();
			}
		});
		
		GetZg();
	}
	
	/**
	 * Runs on the main thread, from the button or the Handler; while the picker is awaited, repeat
	 * clicks are ignored.
	 */
	public void SelZg()
	{
		if(!bWaitShowSelZgDialog)
		{
			if(bGetZg)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SetTsdgFindActivity.this);
				builder.setTitle("请选择员工");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				// Copies the valid prefix only, so the picker lists exactly nZgCount names.
				String[] strTmpList = new String[nZgCount];
				for(int i=0;i<nZgCount;i++)
					strTmpList[i]=strXmList[i];
				strXzjg="";
				// Preselects the first name to match checked index 0, so OK without a tap still
				// fills the field; with no names it is set to empty.
				if(nZgCount>=1) strXzjg=strTmpList[0];
				builder.setSingleChoiceItems(strTmpList,0,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// which indexes the prefix copy, so strXmList at the same index holds the
						// same name.
						strXzjg=strXmList[which];
					}
				});
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						editTextTsdx.setText(strXzjg);
					}
				});
				builder.setNegativeButton("取  消", null);
				builder.create().show();
			}
			else
			{
				bWaitShowSelZgDialog=true;
				Toast toast=Toast.makeText(SetTsdgFindActivity.this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if(bGetZgFail)	//上次获取失败，重新获取
				{
					bGetZgFail=false;
					GetZg();
				}
			}
		}
	}

	/**
	 * Each call starts a new worker thread that overwrites the shared list fields; bGetZg stays
	 * false until the whole list is parsed.
	 */
	public void GetZg()
	{
		new Thread()
		{  
			public void run()
			{
				try
				{
					bGetZg=false;
					nZgCount=0;
					
					String strUrl=strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;

					HttpGet httpget = new HttpGet(strUrl);

					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response;
					response = httpclient.execute(httpget);

					String jsonStr=EntityUtils.toString(response.getEntity(), "UTF-8");

					JSONArray jsonArray=new JSONArray(jsonStr);
					if(jsonArray.length()>strXmList.length) strXmList=new String[jsonArray.length()];	//超过100人时扩大数组

					// Clears leftovers from an earlier fetch; the array has at least 100 slots, so
					// the loop stays in range.
					for(int i=0;i<100;i++)
						strXmList[i]="";
					nZgCount=jsonArray.length();
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonobject=jsonArray.getJSONObject(i);
						// A missing "name" key or a non-object element throws, and the catch
						// reports failure via message 3 while bGetZg is still false.
						strXmList[i]=jsonobject.getString("name").trim();
					}

					bGetZg=true;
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


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
}
