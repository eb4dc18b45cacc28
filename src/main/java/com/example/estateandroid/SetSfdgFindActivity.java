/*
 * Collects search criteria from text fields, a spinner and a radio group, turns them into a SQL
 * where clause, and returns that clause to the launching activity. onCreate reads the login and
 * server extras, fills the sfrb spinner and wires three buttons. The date button opens a picker
 * that writes a yyyy-MM-dd string into the date field. Cancel finishes without setting a result,
 * while OK builds the clause and finishes with RESULT_OK. No query runs here; only the clause
 * string leaves the activity.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Calendar;

public class SetSfdgFindActivity extends Activity {

	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	
	/**
	 * Spinner choices. The OK handler treats the first entry, "全部", as no sfrb filter and writes
	 * every other entry into the clause verbatim.
	 */
	String [] strRbXmList={"全部","物业费","能耗费","储藏室管理费","车位管理费","水费","电费","其它按月数","其它按表数"};
	
	private Handler mHandler;
	private ArrayAdapter<String> rbAdapter;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sfdg_find);
		
		// Lifts StrictMode thread checks for the UI thread on API 14 and above. The annotation
		// above silences the lint warning for this newer API.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
	  	}
		
		final EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
		final EditText editTextKhbh=(EditText)findViewById(R.id.editTextKhbh);
		final Spinner spinnerSfrb=(Spinner) findViewById(R.id.spinnerSfrb);
		final RadioGroup groupJz=(RadioGroup)findViewById(R.id.radioGroupJz);
		rbAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,strRbXmList);  
		rbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spinnerSfrb.setAdapter(rbAdapter); 
		
        // The launcher must supply these extras, because getExtras() returns null when the intent
        // carries none.
        Bundle bundle = getIntent().getExtras();
		strLoginBh=bundle.getString("Login_Bh");
		strLoginName=bundle.getString("Login_Name");
		strPlotBh=bundle.getString("Login_PlotBh");
		strServerIp=bundle.getString("ServerIp");
		mHandler = new Handler() {
		    public void handleMessage(Message msg) {   
		    	switch (msg.what) {
		    	
		    	}
		    	super.handleMessage(msg);
		    }
		};
		
		Button buttonRq=(Button)findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the device's current date.
				Calendar calendar = Calendar.getInstance();
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener(){
							@Override
							public void onDateSet(DatePicker datePicker,
									int year, int month, int dayOfMonth) {
								String strMonth;
								String strDay;
								// DatePicker months are zero-based, so one is added. Values under
								// 10 get a leading zero, so month index 2 with day 7 becomes
								// "-03-07".
								month=month+1;
								if (month<10){
									strMonth="0"+String.valueOf(month);
								} else {
									strMonth=String.valueOf(month);
								}
								if (dayOfMonth<10){
									strDay="0"+String.valueOf(dayOfMonth);
								} else {
									strDay=String.valueOf(dayOfMonth);
								}
								editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
							} 
				};
				DatePickerDialog dialog = new DatePickerDialog(SetSfdgFindActivity.this, dateListener, 
				        calendar.get(Calendar.YEAR), 
				        calendar.get(Calendar.MONTH), 
				        calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		}); 
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetSfdgFindActivity.this.finish();
			}
		});
		
		Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int radioButtonId;
				RadioButton rb;
				
				// single quotes are doubled so typed text stays inside the SQL literals
				String strBh=editTextBh.getText().toString().trim().replace("'", "''");
				String strRq=editTextRq.getText().toString().trim().replace("'", "''");
				String strKhbh=editTextKhbh.getText().toString().trim().replace("'", "''");
				String strSfrb=spinnerSfrb.getSelectedItem().toString();
				radioButtonId=groupJz.getCheckedRadioButtonId();
				// The group must have a checked button, or rb is null and reading its label fails.
				rb=(RadioButton)SetSfdgFindActivity.this.findViewById(radioButtonId);
				String strJz=rb.getText().toString().trim();
				
				// Non-empty criteria are appended in a fixed order: the first opens with "where"
				// and later ones join with " and ". For example, bh A1 plus khbh K2 gives "where
				// bh='A1' and khbh='K2'". With no criteria the string stays empty.
				String strSql="";
				if (!strBh.equals("")){
					if (strSql.equals("")){
						strSql="where bh='"+strBh+"'";
					} else{
						strSql=strSql+" and bh='"+strBh+"'";
					}
				}
				if (!strRq.equals("")){
					if (strSql.equals("")){
						strSql="where rqzd='"+strRq+"'";
					} else{
						strSql=strSql+" and rqzd='"+strRq+"'";
					}
				}
				if (!strKhbh.equals("")){
					if (strSql.equals("")){
						strSql="where khbh='"+strKhbh+"'";
					} else{
						strSql=strSql+" and khbh='"+strKhbh+"'";
					}
				}
				if (!strSfrb.equals("全部")){
					if (strSql.equals("")){
						strSql="where sfrb='"+strSfrb+"'";
					} else{
						strSql=strSql+" and sfrb='"+strSfrb+"'";
					}
				}
				// The label "是" requires a non-empty manjz. Any other label except "全部" requires
				// manjz to be empty.
				if (!strJz.equals("全部")){
					if (strSql.equals("")){
						if (strJz.equals("是")){
							strSql="where manjz<>''";
						} else{
							strSql="where manjz=''";
						}
					} else{
						if (strJz.equals("是")){
							strSql=strSql+" and manjz<>''";
						} else{
							strSql=strSql+" and manjz=''";
						}
					}
				}
	            // The clause goes back under the "SQL" key with RESULT_OK.
	            Intent intent=new Intent();  
	            Bundle bundle = new Bundle();
	            bundle.putString("SQL", strSql); 
	            intent.putExtras(bundle);  
	            SetSfdgFindActivity.this.setResult(RESULT_OK, intent); 
	            SetSfdgFindActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
