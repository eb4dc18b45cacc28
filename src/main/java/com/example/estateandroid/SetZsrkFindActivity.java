/*
 * Collects search criteria from a form and hands them back to the calling activity as a SQL WHERE
 * clause. onCreate reads the login and server extras and wires two buttons: Cancel finishes
 * without a result, and OK builds the clause from four text fields and a radio group, puts it
 * under "SQL" in a RESULT_OK intent, and finishes. Blank fields add no condition, so an all-blank
 * form with "全部" chosen returns an empty string.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SetZsrkFindActivity extends Activity {

	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	private Handler mHandler;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_zsrk_find);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			android.os.StrictMode.setThreadPolicy(policy);
		}
		
		final EditText editTextName = (EditText) findViewById(R.id.editTextName);
		final EditText editTextYzbh = (EditText) findViewById(R.id.editTextYzbh);
		final EditText editTextPhone = (EditText) findViewById(R.id.editTextPhone);
		final EditText editTextSfzh = (EditText) findViewById(R.id.editTextSfzh);
		final RadioGroup groupEnd = (RadioGroup) findViewById(R.id.radioGroupEnd);

		// 取出bundle里的数据
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras; otherwise getExtras returns null and this call
		// throws a NullPointerException.
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				}
				super.handleMessage(msg);
			}
		};

		// 取消按钮
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with the default RESULT_CANCELED
				// and no "SQL" extra.
				finish();
			}

		});

		// 确定按钮
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 单引号转义，防止拼接的条件被篡改
				String strName = editTextName.getText().toString().trim().replace("'", "''");
				// Each value is trimmed first, so whitespace-only input counts as blank; doubling
				// quotes turns O'Neil into O''Neil inside the quoted literal.
				String strYzbh = editTextYzbh.getText().toString().trim().replace("'", "''");
				String strPhone = editTextPhone.getText().toString().trim().replace("'", "''");
				String strSfzh = editTextSfzh.getText().toString().trim().replace("'", "''");

				int id = groupEnd.getCheckedRadioButtonId();
				// One radio button must be checked; with none, the id is -1, findViewById returns
				// null and getText throws.
				RadioButton rb = (RadioButton) findViewById(id);
				String strEnd = rb.getText().toString().trim();

				String strSql = "";

				// Each condition opens the clause with "where" if it is still empty, and otherwise
				// appends " and"; e.g. name Li and phone 123 give: where name='Li' and
				// phone='123'.
				if (!strName.equals("")) {
					if (strSql.equals("")) {
						strSql = "where name='" + strName + "'";
					} else {
						strSql = strSql + " and name='" + strName + "'";
					}
				}

				if (!strYzbh.equals("")) {
					if (strSql.equals("")) {
						strSql = "where yzbh='" + strYzbh + "'";
					} else {
						strSql = strSql + " and yzbh='" + strYzbh + "'";
					}
				}

				if (!strPhone.equals("")) {
					if (strSql.equals("")) {
						strSql = "where phone='" + strPhone + "'";
					} else {
						strSql = strSql + " and phone='" + strPhone + "'";
					}
				}

				if (!strSfzh.equals("")) {
					if (strSql.equals("")) {
						strSql = "where sfzh='" + strSfzh + "'";
					} else {
						strSql = strSql + " and sfzh='" + strSfzh + "'";
					}
				}

				// "全部" adds no rqend condition; "是" requires a non-empty rqend, and any other
				// label requires an empty one.
				if (!strEnd.equals("全部")) {
					if (strSql.equals("")) {
						if (strEnd.equals("是")) {
							strSql = "where rqend<>''";
						} else {
							strSql = "where rqend=''";
						}
					} else {
						if (strEnd.equals("是")) {
							strSql = strSql + " and rqend<>''";
						} else {
							strSql = strSql + " and rqend=''";
						}
					}
				}

				Intent data = new Intent();
				// The clause has no leading space, and it is empty when no condition applies.
				data.putExtra("SQL", strSql);
				setResult(RESULT_OK, data);
				finish();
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
