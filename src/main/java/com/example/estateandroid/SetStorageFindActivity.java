/*
 * Builds a SQL WHERE clause from the search fields (bh, a date, cfdw and a three-way radio choice
 * on manqj) and returns it to the calling activity as the "SQL" extra with RESULT_OK. Each
 * non-empty condition is appended, the first prefixed by "where" and later ones by " and "; if no
 * condition applies, the extra is an empty string. The date button opens a picker that writes
 * yyyy-MM-dd text into the date field, which is then matched against rqzd.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.Calendar;

public class SetStorageFindActivity extends Activity {
	String strServerIp,strLoginBh,strPlotBh,strLoginName;
	private Handler mHandler;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_storage_find);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		final EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
		final EditText editTextCfdw=(EditText)findViewById(R.id.editTextCfdw);
		final RadioGroup groupQj=(RadioGroup)findViewById(R.id.radioGroupQj);
		
		Bundle bundle = this.getIntent().getExtras();
		// The launching Intent must carry these extras, or getExtras() is null here; the values
		// are read but not used in the query.
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
    	strServerIp = bundle.getString("ServerIp");//访问服务器
	   
    	mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {
    			}
    			super.handleMessage(msg);
    		}
    	};
    	Button buttonRq = (Button) findViewById(R.id.buttonRq);
    	buttonRq.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The picker opens on the current date.
				Calendar calendar = Calendar.getInstance();
				OnDateSetListener dateListener=new OnDateSetListener() {
					  @Override
					  public void onDateSet(DatePicker datePicker, int year,int month, int day) {
						  String strYear=String.valueOf(year);
						  String strMonth;
						  String strDay;
						  // DatePicker months are 0-based, so 1 is added; month and day are
						  // zero-padded to two digits, e.g. month index 2 and day 5 become "03"
						  // and "05".
						  if ((month+1)<10){
							  strMonth="0"+String.valueOf(month+1);
						  }
						  else{
							  strMonth=String.valueOf(month+1);
						  }
						  if (day<10){
						      strDay="0"+String.valueOf(day);
						  }
						  else{
							  strDay=String.valueOf(day);						  }
						  editTextRq.setText(strYear+"-"+strMonth+"-"+strDay);
					    }
					};
			    DatePickerDialog datePickerDialog = new DatePickerDialog(SetStorageFindActivity.this, dateListener,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();	
			}
       	});
    	Button buttonCancel=(Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				SetStorageFindActivity.this.finish();
			}
		});	
		Button buttonOk=(Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				String strSql="";
				// single quotes are doubled so the values stay inside their SQL literals
				String strBh=editTextBh.getText().toString().trim().replace("'", "''");
				String strRq=editTextRq.getText().toString().trim().replace("'", "''");
				String strCfdw=editTextCfdw.getText().toString().trim().replace("'", "''");
				// Returns -1 when no radio button is checked, which makes rb null and the next
				// line throw, so the layout must keep one button checked.
				int radioButtonId = groupQj.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton)SetStorageFindActivity.this.findViewById(radioButtonId);
				String strQj=rb.getText().toString().trim();
			    
				// Conditions are added in the fixed order bh, rqzd, cfdw, manqj, and the
				// empty-string test decides between "where" and " and ".
				if (!strBh.equals("")){
					if (strSql.equals("")){
						strSql="where bh='"+strBh+"'";
					}
					else{
						strSql=strSql+" and bh='"+strBh+"'";
					}
				}
				if (!strRq.equals("")){
					if (strSql.equals("")){
						strSql="where rqzd='"+strRq+"'";
					}
					else{
						strSql=strSql+" and rqzd='"+strRq+"'";
					}
				}
				if (!strCfdw.equals("")){
					if (strSql.equals("")){
						strSql="where cfdw='"+strCfdw+"'";
					}
					else{
						strSql=strSql+" and cfdw='"+strCfdw+"'";
					}
				}
				// The label "全部" (all) adds no condition, "是" (yes) requires a non-empty manqj,
				// and any other label requires it to be empty; e.g. bh "A1" with "是" gives "where
				// bh='A1' and manqj<>''".
				if (!strQj.equals("全部")){
					if (strSql.equals("")){
						if (strQj.equals("是")){
						    strSql="where manqj<>''";
						}
						else{
						    strSql="where manqj=''";	
						}
					}
					else{
						if (strQj.equals("是")){
							strSql=strSql+" and manqj<>''";
						}
						else{
							strSql=strSql+" and manqj=''";
						}
					}
				}
				
				Intent data=new Intent();
				// The caller receives the clause text, including the leading "where", or an empty
				// string when every field was left blank.
				data.putExtra("SQL", strSql);
				SetStorageFindActivity.this.setResult(RESULT_OK, data);
				SetStorageFindActivity.this.finish();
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
