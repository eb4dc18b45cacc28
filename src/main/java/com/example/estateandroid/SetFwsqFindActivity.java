/*
 * Collects filter values for a service-request search and hands them back to the calling activity
 * as a SQL WHERE fragment. onCreate reads the caller's extras and wires a date picker that writes
 * a zero-padded year-month-day string into the date field. It also sets up a cancel button that
 * just finishes, and a search button that does the work. The search handler reads three text
 * fields and one radio group and joins every active condition with " and" behind a single "where".
 * It stores the result under the extra key "SQL" with RESULT_OK and closes; cancel sets no result,
 * so the caller receives RESULT_CANCELED.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;

public class SetFwsqFindActivity extends Activity {
	
	private Handler mHandler;
	
	/**
	 * Login and server values copied from the launching intent's extras in onCreate.
	 */
	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_fwsq_find);
		
		// permitAll lifts the StrictMode thread checks, so disk or network work on the main thread
		// is not flagged on API 14 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		final EditText editTextBh = (EditText)findViewById(R.id.editTextBh);
		final EditText editTextRq = (EditText)findViewById(R.id.editTextRq);
		final EditText editTextKhbh = (EditText)findViewById(R.id.editTextKhbh);
		final RadioGroup groupSl = (RadioGroup)findViewById(R.id.radioGroupSl);
		
		// The launching intent must carry extras: getExtras returns null otherwise, and the
		// getString calls below throw.
		Bundle bundle = getIntent().getExtras();
		this.strLoginBh = bundle.getString("Login_Bh");
		this.strLoginName = bundle.getString("Login_Name");
		this.strPlotBh = bundle.getString("Login_PlotBh");
		this.strServerIp = bundle.getString("ServerIp");
		
		// Bound to the main thread's looper; handleMessage passes every message straight on to the
		// base class.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
				super.handleMessage(msg);
			}
		};
		
		//日期按钮
		Button buttonRq = (Button)findViewById(R.id.buttonRq);
		buttonRq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Calendar.getInstance supplies the current date as the dialog's initial
				// selection.
				Calendar calendar = Calendar.getInstance();
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						String strMonth;
						String strDay;
						// DatePicker months are zero-based, so one is added, and both month and
						// day are padded to two digits; for example, month 2 and day 5 become
						// "-03-05" after the year.
						int iMonth = month+1;
						if (iMonth<10) {
							strMonth = "0" + String.valueOf(iMonth);
						} else {
							strMonth = String.valueOf(iMonth);
						}
						if (dayOfMonth<10) {
							strDay = "0" + String.valueOf(dayOfMonth);
						} else {
							strDay = String.valueOf(dayOfMonth);
						}
						editTextRq.setText(String.valueOf(year)+"-"+strMonth+"-"+strDay);
					}
				};
				DatePickerDialog dialog = new DatePickerDialog(SetFwsqFindActivity.this, dateListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
		//返回
		Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	finish();
	        }
	    });
		//查询
		Button buttonOk = (Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	String strBh;
	        	String strRq;
	        	String strKhbh;
	        	String strSl;
	        	String strSql;
	        	
	        	// Starts empty so each filter below can tell whether it is the first condition,
	        	// which needs "where", or a later one, which needs " and".
	        	strSql = "";
	        	// 单引号加倍，防止拼接SQL时被截断
	        	strBh = editTextBh.getText().toString().trim().replace("'", "''");
	        	strRq = editTextRq.getText().toString().trim().replace("'", "''");
	        	strKhbh = editTextKhbh.getText().toString().trim().replace("'", "''");
	        	// Assumes a button in the group is checked; with none checked, the id is -1,
	        	// findViewById returns null and getText throws.
	        	int radioButtonId = groupSl.getCheckedRadioButtonId();
	        	RadioButton radioButton = (RadioButton)findViewById(radioButtonId);
	        	strSl = radioButton.getText().toString().trim();
	
	        	// Worked example: Bh "A1", a blank date, Khbh "K'9" and the 是 option give where
	        	// bh='A1' and sqdw='K''9' and mansl<>''.
	        	if (!strBh.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where bh='" + strBh + "'";
	        		} else {
	        			strSql += " and bh='" + strBh + "'";
	        		}
	        	}
	        	if (!strRq.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where rq='" + strRq + "'";
	        		} else {
	        			strSql += " and rq='" + strRq + "'";
	        		}
	        	}
	        	// The Khbh field is matched against the sqdw column.
	        	if (!strKhbh.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where sqdw='" + strKhbh + "'";
	        		} else {
	        			strSql += " and sqdw='" + strKhbh + "'";
	        		}
	        	}
	        	// The 全部 option adds no condition; 是 keeps rows whose mansl is non-empty, and any
	        	// other label keeps rows whose mansl is empty.
	        	if (!strSl.equals("全部")) {
	        		if (strSql.equals("")) {
	        			if (strSl.equals("是")) {
	        				strSql = "where mansl<>''";
	        			} else {
	        				strSql = "where mansl=''";
	        			}
	        		} else {
	        			if (strSl.equals("是")) {
	        				strSql += " and mansl<>''";
	        			} else {
	        				strSql += " and mansl=''";
	        			}
	        		}
	        	}
	        	//返回查询条件
    			Intent intent = new Intent();
    			// With every field blank and 全部 chosen, the extra holds the empty string.
    			intent.putExtra("SQL", strSql);
    			SetFwsqFindActivity.this.setResult(RESULT_OK, intent);
    			SetFwsqFindActivity.this.finish();
	        }
	    });
	}

	/**
	 * Inflates R.menu.main; returning true lets the menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
