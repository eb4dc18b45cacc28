/*
 * Turns a search form into a SQL WHERE clause and hands it back to the calling activity. Login and
 * server values arrive as intent extras, and a date picker fills the date field as yyyy-MM-dd. On
 * OK, each non-empty text field and each radio group set to something other than "全部" adds one
 * condition. The clause goes back under the "SQL" extra with RESULT_OK. Cancel closes the screen
 * without setting a result.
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

public class SetBxdgFindActivity extends Activity {
	private Handler mHandler;  
	/**
	 * Filled from intent extras in onCreate.
	 */
	String strServerIp,strPlotBh;
	String strLoginName;
	String strLoginBh;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_bxdg_find);
    	 // 解决Android4.0版本后的网络String error
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {    
	    	    // permitAll turns off StrictMode checks for this thread, so network I/O on the UI
	    	    // thread does not throw NetworkOnMainThreadException.
	    	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();    
	    	    StrictMode.setThreadPolicy(policy); 
	       }
	       final EditText editTextBh=(EditText)findViewById(R.id.editTextBh);
	       final EditText editTextRq=(EditText)findViewById(R.id.editTextRq);
	       final EditText editTextKhbh=(EditText)findViewById(R.id.editTextKhbh);
	       final RadioGroup groupSl = (RadioGroup) findViewById(R.id.radioGroupSl);
	       final RadioGroup groupCl = (RadioGroup) findViewById(R.id.radioGroupCl);
	       
	       //获取主界面传递来的服务器 地址
	       Bundle bundle = this.getIntent().getExtras();
		   // getExtras returns null when the intent carries no extras, so the caller must always
		   // pass these four values or this line throws.
		   strLoginBh  = bundle.getString("Login_Bh");
		   strLoginName  = bundle.getString("Login_Name");
		   strPlotBh  = bundle.getString("Login_PlotBh");
		   strServerIp=bundle.getString("ServerIp");
		   
	    	//建立消息处理函数  	
			mHandler = new Handler() {  
			        @Override  
			        public void handleMessage(Message msg) {  
			            switch (msg.what) {   
			              default:  
			            }  
			            // The switch has only a default branch, so every message falls through to
			            // the base handler.
			            super.handleMessage(msg);  
			        }  
			  };  
	
			//设置日期选择按钮处理
	       final Button buttonRq= (Button)findViewById(R.id.buttonRq);
	       buttonRq.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The dialog opens on today's date.
					Calendar calendar= Calendar.getInstance(); 
				    DatePickerDialog.OnDateSetListener  dateListener =   
				    	    new DatePickerDialog.OnDateSetListener(){      
				    	
				    	        @Override    
				    	        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {    
				    	            String strEndMonth,strEndDay;
				    	            int nEndMonth,nEndDay;
				    	            // DatePicker months are zero-based, so one is added; month 2
				    	            // and day 5 become "03" and "05", giving "Y-03-05".
				    	            nEndMonth= month+1;
				    	            if (nEndMonth<10){
				    	            	strEndMonth="0" + String.valueOf(nEndMonth) ;	
				    	            }else{
				    	            	strEndMonth=String.valueOf(nEndMonth);	
				    	            }
				    	            nEndDay =dayOfMonth;
				    	            if (nEndDay<10){
				    	            	strEndDay="0" + String.valueOf(nEndDay) ;	
				    	            }else{
				    	            	strEndDay=String.valueOf(nEndDay);	
				    	            }
				    	            // Zero-padded yyyy-MM-dd text is what gets compared to the rq
				    	            // column, so its format must match the stored values.
				    	            editTextRq.setText(String.valueOf(year)+"-"+strEndMonth+"-"+strEndDay);    	        
				    	        }    
				    	    };    
				    	  DatePickerDialog dialog =  
				    	    new DatePickerDialog(SetBxdgFindActivity.this,dateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));    
				    	            dialog.show();  		
				}
		     	});
	       
	       Button buttonCancel= (Button)findViewById(R.id.buttonCancel);
	       buttonCancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// No setResult here, so the caller receives RESULT_CANCELED and no SQL.
					finish();
				}
		     	});
		       
		       
	       Button buttonOk= (Button)findViewById(R.id.buttonOk);
	       buttonOk.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					String strSql="";
					
					// Trimming makes a field holding only whitespace count as empty and add no
					// condition.
					String strBh=editTextBh.getText().toString().trim();
					String strRq=editTextRq.getText().toString().trim();
					String strKhbh=editTextKhbh.getText().toString().trim();
					// 转义单引号，防止条件语句被篡改
					strBh=strBh.replace("'","''");
					strRq=strRq.replace("'","''");
					strKhbh=strKhbh.replace("'","''");
					int     radioButtonId = groupSl.getCheckedRadioButtonId();
					// Each group needs a checked button; with none checked the id is -1,
					// findViewById returns null and getText throws.
					RadioButton rb = (RadioButton)SetBxdgFindActivity.this.findViewById(radioButtonId);
					String strSl=rb.getText().toString().trim();
			
					 radioButtonId = groupCl.getCheckedRadioButtonId();
				    rb = (RadioButton)SetBxdgFindActivity.this.findViewById(radioButtonId);
					String strCl=rb.getText().toString().trim();
					
					// The first condition added starts with "where" and later ones are joined with
					// " and"; bh "A1" plus a date gives "where bh='A1' and rq='…'".
					if (!strBh.equals("")){
						if (strSql.equals("")){
							strSql="where bh='"+strBh+"'";
						} else{
							strSql=strSql+" and bh='"+strBh+"'";
						}
					}	
					if (!strRq.equals("")){
						if (strSql.equals("")){
							strSql="where rq='"+strRq+"'";
						} else{
							strSql=strSql+" and rq='"+strRq+"'";
						}
					}	
					if (!strKhbh.equals("")){
						if (strSql.equals("")){
							// The third text field filters on the bxdw column.
							strSql="where bxdw='"+strKhbh+"'";
						} else{
							strSql=strSql+" and bxdw='"+strKhbh+"'";
						}
					}	
					
					// The radio label text picks the case: "全部" adds nothing, "是" requires a
					// non-empty mansl, and any other label requires an empty one.
					if (!strSl.equals("全部")){
						if (strSql.equals("")){
							if (strSl.equals("是")) {
							strSql="where mansl<>''";
							} else {
							strSql="where mansl=''";							
							}

						} else{
							if (strSl.equals("是")) {
							strSql=strSql+" and mansl<>''";
							} else {
							strSql=strSql+" and mansl=''";
							}
						}
					}	
					
					// Same three-way choice as above, applied to the mancl column.
					if (!strCl.equals("全部")){
						if (strSql.equals("")){
							if (strCl.equals("是")) {
							strSql="where mancl<>''";
							} else {
							strSql="where mancl=''";								
							}
						} else{
							if (strCl.equals("是")) {
							strSql=strSql+" and mancl<>''";
							} else {
							strSql=strSql+" and mancl=''";								
							}
						}
					}	
				    Intent data = new Intent();  
				    // With every field empty and both groups on "全部", the caller receives an empty
				    // string, meaning no condition.
				    data.putExtra("SQL", strSql);
					  
				    setResult(RESULT_OK, data);  
					
					finish();
					
				}
		     	});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; 
		// this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	
}
