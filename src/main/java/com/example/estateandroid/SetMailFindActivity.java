/*
 * Shows a search form whose filled fields and two radio groups are turned into a SQL WHERE clause,
 * which is handed back as the activity result under the key "SQL". While the form is open, a
 * background thread loads a list of names from the server into strKddwXmList and reports success
 * (message 2) or failure (message 3) to a Handler on the UI thread. SelKddw picks from that list
 * in a single-choice dialog. If the list is not ready, it raises bWaitShowSelKddwDialog so that
 * message 2 opens the dialog once loading ends, and after a failure it starts a new load.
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

public class SetMailFindActivity extends Activity {
	String strLoginBh;	
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	/**
	 * Starts with room for 100 names; GetKddw swaps in a larger array when the server returns
	 * more, and only the first nKddwCount entries are meaningful.
	 */
	String[] strKddwXmList=new String[100];	
	EditText  editTextKddw;
	int nKddwCount;
	/**
	 * Turns true only after a complete parse, and SelKddw uses it to choose between showing the
	 * dialog and waiting.
	 */
	boolean bGetKddw;
	String strXzjg;
	private Handler mHandler;
	/**
	 * Set when the user asked for the dialog before the list was loaded.
	 */
	boolean bWaitShowSelKddwDialog=false;
	/**
	 * Set on a failed load so the next SelKddw call restarts GetKddw.
	 */
	boolean bGetKddwFail=false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_mail_find);
		
		// Relaxes StrictMode so the UI thread reports no violations for disk or network access.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }		
		EditText  editTextBh=(EditText) findViewById(R.id.editTextBh);
		EditText  editTextRq=(EditText) findViewById(R.id.editTextRq);
		EditText  editTextJsbh=(EditText) findViewById(R.id.editTextJsbh);		
		EditText  editTextSerial=(EditText) findViewById(R.id.editTextSerial);
		editTextKddw=(EditText) findViewById(R.id.editTextKddw);
		RadioGroup    radioGroupSp=(RadioGroup) findViewById(R.id.radioGroupSp); 
		RadioGroup    radioGroupQj=(RadioGroup) findViewById(R.id.radioGroupQj);
		// The launching intent must carry extras, and the four keys read here feed the server URL
		// and login state.
		Bundle bundle=this.getIntent().getExtras();		
		strLoginBh=bundle.getString("Login_Bh");
		strLoginName=bundle.getString("Login_Name");
		strPlotBh=bundle.getString("Login_PlotBh");
		strServerIp=bundle.getString("ServerIp");
		// Created on the UI thread, so messages sent by the GetKddw worker are handled here, where
		// views and dialogs may be touched.
		mHandler=new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch(msg.what)
				{					
					case 2:						
						// A successful load opens the dialog only if the user is waiting for it,
						// and otherwise shows nothing.
						if(bWaitShowSelKddwDialog)						
						{
							bWaitShowSelKddwDialog=false;
							// The load may finish after the user has left, so no dialog is shown
							// on an activity that is closing.
							if(!isFinishing())
							{
								SelKddw();
							}
						}
						break;					
					case 3:
						bWaitShowSelKddwDialog=false;
						bGetKddwFail=true;
						Toast.makeText(SetMailFindActivity.this, "\u83b7\u53d6\u7269\u6d41\u516c\u53f8\u8d44\u6599\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!", Toast.LENGTH_LONG).show();
						break;
				}
				super.handleMessage(msg);
			}																
		};
		Button  buttonCancel=(Button) findViewById(R.id.buttonCancel);		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetMailFindActivity.this.finish();
			}
		});			
		Button  buttonRq=(Button) findViewById(R.id.buttonRq);		
		buttonRq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Calendar c=Calendar.getInstance();		
				DatePickerDialog.OnDateSetListener oDateListener=new DatePickerDialog.OnDateSetListener(){
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month,int dayOfMonth) {
						// DatePicker months are zero-based; after adding one, month and day are
						// zero-padded, e.g. 3 becomes "03", giving year-MM-dd text.
						int nMonth=month+1;
						String strMonth;
						if (nMonth<10)
							strMonth="0"+String.valueOf(nMonth);
						else
							strMonth=String.valueOf(nMonth);
						String strDay;
						if (dayOfMonth<10)
							strDay="0"+String.valueOf(dayOfMonth);
						else
							strDay=String.valueOf(dayOfMonth);
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
					}
				};				
				// The picker opens on the current date.
				DatePickerDialog dialog=new DatePickerDialog(SetMailFindActivity.this,oDateListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
				dialog.show();				
			}
		});
		Button  buttonOk=(Button) findViewById(R.id.buttonOk);		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Each value is trimmed and its single quotes doubled, so "a'b" becomes "a''b"
				// inside the quoted literal.
				String strBh=editTextBh.getText().toString().trim().replace("'", "''"); 
				String strRq=editTextRq.getText().toString().trim().replace("'", "''");		
				String strJsbh=editTextJsbh.getText().toString().trim().replace("'", "''"); 
				String strSerial=editTextSerial.getText().toString().trim().replace("'", "''"); 
				String strKddw=editTextKddw.getText().toString().trim().replace("'", "''"); 
				int nId=radioGroupSp.getCheckedRadioButtonId();
				// The checked button's label text selects the filter below, so labels must match
				// the literals compared there.
				RadioButton radioButton=(RadioButton) findViewById(nId);
				String strSp=radioButton.getText().toString().trim();
				nId=radioGroupQj.getCheckedRadioButtonId();
				radioButton=(RadioButton) findViewById(nId);
				String strQj=radioButton.getText().toString().trim();
				// Each non-empty field adds an equality test, the first starting with "where" and
				// later ones joined by " and "; bh "7" and serial "9" give "where bh='7' and
				// serial='9'". With nothing filled in, the clause stays empty.
				String strSql="";		
				if (!strBh.equals(""))
				{
					if (strSql.equals(""))
						strSql="where bh='"+strBh+"'";
					else
						strSql=strSql+" and bh='"+strBh+"'";
				}
				if (!strRq.equals(""))
				{
					if (strSql.equals(""))
						strSql="where rqzd='"+strRq+"'";
					else
						strSql=strSql+" and rqzd='"+strRq+"'";
				}
				if (!strJsbh.equals(""))
				{
					if (strSql.equals(""))
						strSql="where jsdw='"+strJsbh+"'";
					else
						strSql=strSql+" and jsdw='"+strJsbh+"'";
				}
				if (!strSerial.equals(""))
				{
					if (strSql.equals(""))
						strSql="where serial='"+strSerial+"'";
					else
						strSql=strSql+" and serial='"+strSerial+"'";
				}
				if (!strKddw.equals(""))
				{
					if (strSql.equals(""))
						strSql="where kddw='"+strKddw+"'";
					else
						strSql=strSql+" and kddw='"+strKddw+"'";
				}
				// The first label literal adds no mansp filter, the second requires mansp to be
				// non-empty, and any other label requires it to be empty.
				if(strSp.equals("\u5168\u90e8"))
				{
					
				}
				else
				{
					if(strSql.equals(""))
					{
						if(strSp.equals("\u662f"))
						{
							strSql="where mansp<>''";
						}
						else
						{
							strSql="where mansp=''";
						}
					}
					else
					{
						if(strSp.equals("\u662f"))
						{
							strSql=strSql+" and mansp<>''";
						}
						else
						{
							strSql=strSql+" and mansp=''";
						}
					}
				}
				// Same three-way rule as above, applied to manqj with the second radio group.
				if(strQj.equals("\u5168\u90e8"))
				{
					
				}
				else
				{
					if(strSql.equals(""))
					{
						if(strQj.equals("\u662f"))
						{
							strSql="where manqj<>''";
						}
						else
						{
							strSql="where manqj=''";
						}
					}
					else
					{
						if(strQj.equals("\u662f"))
						{
							strSql=strSql+" and manqj<>''";
						}
						else
						{
							strSql=strSql+" and manqj=''";
						}
					}
				}
				// The clause, possibly empty, is returned with RESULT_OK and the activity closes.
				Intent intent = new Intent();			
				intent.putExtra("SQL",strSql);							
				SetMailFindActivity.this.setResult(RESULT_OK, intent);
				SetMailFindActivity.this.finish();
			}
		});
		Button  buttonSel=(Button) findViewById(R.id.buttonSel);		
		buttonSel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelKddw();
			}
		});
		GetKddw();
	}
	public void GetKddw()
	{
		new Thread()
		{
			@Override
			public void run() {
				try 
				{
					// Resetting the flag first makes SelKddw wait instead of showing a half-filled
					// list during a reload.
					bGetKddw=false;
					nKddwCount=0;
					// The URL is built from the ServerIp and Login_PlotBh extras with a fixed
					// rbbh=2.
					String strUrl=strServerIp+"/syszdAction!MobileList.action?plotbh="+strPlotBh+"&rbbh=2";																
					HttpGet httpRequest = new HttpGet(strUrl);	
					HttpClient httpclient = new DefaultHttpClient();						
					HttpResponse httpResponse = httpclient.execute(httpRequest);						
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					// The body must be a JSON array of objects with a "mc" field; a network error,
					// parse error or missing key goes to the catch and sends message 3.
					JSONArray jsonarray = new JSONArray(strResult);	
					if (jsonarray.length()>strKddwXmList.length) strKddwXmList=new String[jsonarray.length()];
					// Blanks the first 100 slots before new names are written.
					for(int i=0;i<100;i++)
					{
						strKddwXmList[i]="";
					}
					nKddwCount=jsonarray.length();
					for (int i=0;i<jsonarray.length();i++)
					{
						JSONObject jsonobject=jsonarray.getJSONObject(i);
						strKddwXmList[i]=jsonobject.getString("mc").trim();
					}		
					// The flag is set before message 2 is sent, so the handler's SelKddw sees the
					// list as ready.
					bGetKddw=true;				
					mHandler.sendEmptyMessage(2);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
	public void SelKddw()
	{
		// While a request is pending, further taps do nothing.
		if(!bWaitShowSelKddwDialog)
		{				
			if (bGetKddw)
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle("\u8bf7\u9009\u62e9\u7269\u6d41\u516c\u53f8");							
				builder.setIcon(android.R.drawable.ic_dialog_info);
				// Copies exactly nKddwCount names, so spare slots in the larger array never appear
				// in the dialog.
				String[] strTmpList=new String[nKddwCount];
				for(int i=0;i<nKddwCount;i++)
				{
					strTmpList[i]=strKddwXmList[i];
				}
				// The dialog preselects index 0, so pressing OK without tapping yields the first
				// name; an empty list leaves "".
				strXzjg="";
				if (nKddwCount>=1)
				{
					strXzjg=strTmpList[0];
				}
				builder.setSingleChoiceItems(strTmpList,0,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the same order as strTmpList, so reading strKddwXmList
						// gives the same name.
						strXzjg=strKddwXmList[which];
					}
				});
				builder.setPositiveButton("\u786e  \u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						editTextKddw.setText(strXzjg);
						
					}
				});
				builder.setNegativeButton("\u53d6  \u6d88", null);
				builder.create().show();
			}
			else
			{
				// Marks the request so a later message 2 opens the dialog automatically.
				bWaitShowSelKddwDialog=true;
				Toast toast=Toast.makeText(this, "\u6b63\u5728\u83b7\u53d6\u7269\u6d41\u516c\u53f8\u8d44\u6599\uff0c\u8bf7\u7a0d\u5019....!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// After a failure the load is restarted here; otherwise the load already running
				// is awaited.
				if (bGetKddwFail)
				{
					bGetKddwFail=false;
					GetKddw();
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
