/*
 * Collects house search filters and returns them to the calling activity as a SQL WHERE fragment
 * under the extra key "SQL" with RESULT_OK. onCreate reads the caller's extras, then wires a
 * cancel button that only finishes and a search button that builds the fragment. The search
 * handler reads six text fields and two radio groups. Each non-empty text field, and each radio
 * choice other than 全部, adds one equality test. The tests come in a fixed order: bh, name,
 * building, unit, floor, fzr, sx, zt. The first test is introduced by "where" and each later one
 * by " and".
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SetHouseFindActivity extends Activity {
	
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
		setContentView(R.layout.activity_set_house_find);
		
		// permitAll lifts the StrictMode thread checks, so disk or network work on the main thread
		// is not flagged on API 14 and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		final EditText editTextBh = (EditText)findViewById(R.id.editTextBh);
		final EditText editTextName = (EditText)findViewById(R.id.editTextName);
		final EditText editTextBuilding = (EditText)findViewById(R.id.editTextBuilding);
		final EditText editTextUnit = (EditText)findViewById(R.id.editTextUnit);
		final EditText editTextFloor = (EditText)findViewById(R.id.editTextFloor);
		final EditText editTextFzr = (EditText)findViewById(R.id.editTextFzr);
		final RadioGroup groupSx = (RadioGroup)findViewById(R.id.radioGroupSx);
		final RadioGroup groupZt = (RadioGroup)findViewById(R.id.radioGroupZt);
		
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
	        	String strName;
	        	String strBuilding;
	        	String strUnit;
	        	String strFloor;
	        	String strFzr;
	        	String strSx;
	        	String strZt;
	        	String strSql;
	        	
	        	// Starts empty so each filter below can tell whether it opens the condition with
	        	// "where" or extends it with " and".
	        	strSql = "";
	        	// 单引号加倍，防止拼接SQL时被截断
	        	strBh = editTextBh.getText().toString().trim().replace("'", "''");
	        	strName = editTextName.getText().toString().trim().replace("'", "''");
	        	strBuilding = editTextBuilding.getText().toString().trim().replace("'", "''");
	        	strUnit = editTextUnit.getText().toString().trim().replace("'", "''");
	        	strFloor = editTextFloor.getText().toString().trim().replace("'", "''");
	        	strFzr = editTextFzr.getText().toString().trim().replace("'", "''");
	        	
	        	// Both groups must have a checked button; with none checked, the id is -1,
	        	// findViewById returns null and getText throws.
	        	int radioButtonId = groupSx.getCheckedRadioButtonId();
	        	RadioButton radioButton = (RadioButton)findViewById(radioButtonId);
	        	strSx = radioButton.getText().toString().trim();
	
	        	radioButtonId = groupZt.getCheckedRadioButtonId();
	        	radioButton = (RadioButton)findViewById(radioButtonId);
	        	strZt = radioButton.getText().toString().trim();
	        	
	        	// Worked example: Building "3", Floor "12" and both groups on 全部 give where
	        	// building='3' and floor='12'.
	        	if (!strBh.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where bh='" + strBh + "'";
	        		} else {
	        			strSql += " and bh='" + strBh + "'";
	        		}
	        	}
	        	if (!strName.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where name='" + strName + "'";
	        		} else {
	        			strSql += " and name='" + strName + "'";
	        		}
	        	}
	        	if (!strBuilding.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where building='" + strBuilding + "'";
	        		} else {
	        			strSql += " and building='" + strBuilding + "'";
	        		}
	        	}
	        	if (!strUnit.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where unit='" + strUnit + "'";
	        		} else {
	        			strSql += " and unit='" + strUnit + "'";
	        		}
	        	}
	        	if (!strFloor.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where floor='" + strFloor + "'";
	        		} else {
	        			strSql += " and floor='" + strFloor + "'";
	        		}
	        	}
	        	if (!strFzr.equals("")) {
	        		if (strSql.equals("")) {
	        			strSql = "where fzr='" + strFzr + "'";
	        		} else {
	        			strSql += " and fzr='" + strFzr + "'";
	        		}
	        	}
	        	// The checked button's label text is compared directly with the sx column. When sx
	        	// or zt opens the condition, the fragment begins with a space, as in " where
	        	// sx='...'".
	        	if (!strSx.equals("全部")) {
	        		if (strSql.equals("")) {
	        			strSql = " where sx='" + strSx + "'";
	        		} else {
	        			strSql += " and sx='" + strSx + "'";
	        		}
	        	}
	        	// The zt test follows the same rule as sx: 全部 adds nothing, and any other label is
	        	// matched as written.
	        	if (!strZt.equals("全部")) {
	        		if (strSql.equals("")) {
	        			strSql = " where zt='" + strZt + "'";
	        		} else {
	        			strSql += " and zt='" + strZt + "'";
	        		}
	        	}
	        	//返回查询条件
    			Intent intent = new Intent();
    			// With every field blank and both groups on 全部, the extra holds the empty string.
    			intent.putExtra("SQL", strSql);
    			SetHouseFindActivity.this.setResult(RESULT_OK, intent);
    			SetHouseFindActivity.this.finish();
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
