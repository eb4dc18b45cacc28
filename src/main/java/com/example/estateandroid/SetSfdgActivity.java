/*
 * Records a metered charge for a room and posts it to the server. When the room field loses focus,
 * GetStartbs shows a wait dialog and a worker thread fetches the previous reading, unit price and
 * occupant name, which mHandler writes into the fields on message 1, or reports as failed on
 * message 2. When the current-reading field loses focus, quantity and amount are recomputed from
 * the readings and the price. The OK button checks that every field is filled, posts all values as
 * a form from another thread, shows the server's reply text and sets RESULT_OK.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SetSfdgActivity extends Activity {
	
	/**
	 * Created by each GetStartbs call and cancelled by the handler on both success and failure.
	 */
	Dialog waitDialog;  //等待对话框
	
	private Handler mHandler;
	
	String strLoginBh,strLoginName,strPlotBh,strServerIp;
	
    EditText editTextKhbh;  //房号	
    EditText editTextKhname; //住客姓名
    EditText editTextStartbs; //开始表数
    EditText editTextEndbs;  //结束表数
    RadioGroup groupSfrb; //缴费类别
    EditText editTextSl;  //数量
    EditText editTextDj;  //单价
    EditText editTextJe;  //金额

    /**
     * Written by the GetStartbs worker thread and read by handler case 1 only after message 1 has
     * been sent.
     */
    String strKhName;  //获取的客户姓名
    String strGetStartbs;  //获取的开始表数据
    String strGetDj;       //获取的单价数据
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sfdg);

        //关闭Android线程策略检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            	.permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
        
        editTextKhbh = (EditText) findViewById(R.id.editTextKhbh);
        editTextKhname = (EditText) findViewById(R.id.editTextKhname);
        groupSfrb = (RadioGroup) findViewById(R.id.radioGroupSfrb);
        editTextStartbs = (EditText) findViewById(R.id.editTextStartbs);
        editTextEndbs = (EditText) findViewById(R.id.editTextEndbs);
        editTextSl = (EditText) findViewById(R.id.editTextSl);
        editTextDj = (EditText) findViewById(R.id.editTextDj);
        editTextJe = (EditText) findViewById(R.id.editTextJe);
        
		Bundle bundle = this.getIntent().getExtras();
        strLoginBh=bundle.getString("Login_Bh");
        strLoginName=bundle.getString("Login_Name");
        strPlotBh=bundle.getString("Login_PlotBh");
        strServerIp=bundle.getString("ServerIp");
        
        // Created on the main thread; the GetStartbs worker posts 1 after a successful lookup and
        // 2 after any exception.
        this.mHandler = new Handler()
        {
          @Override
          public void handleMessage(Message msg)
          {
              switch (msg.what){
              case 1:
            	  if (waitDialog!=null)waitDialog.cancel();
            	  // The fetched values overwrite whatever the user had typed in these three
            	  // fields.
            	  editTextStartbs.setText(strGetStartbs);
            	  editTextDj.setText(strGetDj);
            	  editTextKhname.setText(strKhName);
            	  break;
              case 2:
            	  if (waitDialog!=null)waitDialog.cancel();
            	  Toast.makeText(SetSfdgActivity.this, "获取上次表数与单价失败，请重试!", Toast.LENGTH_LONG).show();
            	  break;
              }	            
              super.handleMessage(msg);
          }
        };
        

        //房号输入框失去焦点事件
        editTextKhbh.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The lookup runs each time focus leaves the room field, whether or not its text
				// changed, and each time opens a new wait dialog.
				if (!hasFocus) {
					GetStartbs();  //获取相关的上次表数、单价、住户姓名
				}
			}        	
        });  	
        //本次表数输入框失去焦点事件
        editTextEndbs.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
        	   
					String strStartbs,strEndbs,strDj;
					Double nSl;
	        	 
					// The "0.00" pattern formats quantity and amount with two decimals.
					DecimalFormat df = new DecimalFormat("0.00");//设置保留位数  
					//获取字符串
					strStartbs=editTextStartbs.getText().toString().trim();
					strEndbs=editTextEndbs.getText().toString().trim();
					strDj=editTextDj.getText().toString().trim();
					// Quantity is current minus previous reading, and amount is quantity times
					// price: previous 120.5, current 130 and price 0.6 give quantity 9.50 and
					// amount 5.70. With the price blank, only quantity is updated.
					if (!(strStartbs.equals("") || strEndbs.equals(""))) {
						try {
							nSl=Double.valueOf(strEndbs)-Double.valueOf(strStartbs);
							editTextSl.setText(df.format(nSl));
							if (!strDj.equals("")) {
								editTextJe.setText(df.format(nSl*Double.valueOf(strDj)));
							}
						} catch (NumberFormatException e) {
							//表数或单价不是数字时不计算
						}
					}
				}
			}        	           
        });  	      
        
        final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			    
				SetSfdgActivity.this.finish();
			}          	
        });
        
        final Button buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int radioButtonId = groupSfrb.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) findViewById(radioButtonId);
                
				String strKhbh,strKhname,strStartbs,strEndbs,strSfrb,strSl,strDj,strJe;
				strKhbh=editTextKhbh.getText().toString().trim();
				strKhname=editTextKhname.getText().toString().trim();
				strStartbs=editTextStartbs.getText().toString().trim();
				strEndbs=editTextEndbs.getText().toString().trim();
				// The category is sent as the radio button's label text, whereas GetStartbs maps
				// it to a numeric code.
				strSfrb=rb.getText().toString().trim();
				strSl=editTextSl.getText().toString().trim();
				strDj=editTextDj.getText().toString().trim();
				strJe=editTextJe.getText().toString().trim();
				//检查用户输入是否正确
				if (strKhbh.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("房号不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else if (strSfrb.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("缴费类别不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else if (strStartbs.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("上次表数不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else if (strEndbs.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("本次表数不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else if (strSl.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("数量不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else if (strDj.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("单价不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else if (strJe.equals("")) {
					new AlertDialog.Builder(SetSfdgActivity.this)
						.setTitle("提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage("金额不能为空")
						.setPositiveButton("确定", null)
						.create()
						.show();	            
				}  else {					
					// All eleven values, including the login number, login name and plot number,
					// are sent as form parameters.
					BasicNameValuePair paramKhbh=new BasicNameValuePair("khbh", strKhbh);
					BasicNameValuePair paramSfrb=new BasicNameValuePair("sfrb", strSfrb);
					BasicNameValuePair paramLoginbh=new BasicNameValuePair("loginbh", strLoginBh);
					BasicNameValuePair paramPlotbh=new BasicNameValuePair("plotbh", strPlotBh);
					BasicNameValuePair paramStartbs=new BasicNameValuePair("startbs", strStartbs);
					BasicNameValuePair paramEndbs=new BasicNameValuePair("endbs", strEndbs);
					BasicNameValuePair paramSl=new BasicNameValuePair("sl", strSl);
					BasicNameValuePair paramDj=new BasicNameValuePair("dj", strDj);
					BasicNameValuePair paramLoginname=new BasicNameValuePair("loginname", strLoginName);
					BasicNameValuePair paramJe=new BasicNameValuePair("je", strJe);
					BasicNameValuePair paramKhname=new BasicNameValuePair("khname", strKhname);
					final List<NameValuePair> pairList=new ArrayList<NameValuePair>();
					pairList.add(paramKhbh);
					pairList.add(paramSfrb);
					pairList.add(paramLoginbh);
					pairList.add(paramPlotbh);
					pairList.add(paramStartbs);
					pairList.add(paramEndbs);
					pairList.add(paramSl);
					pairList.add(paramDj);
					pairList.add(paramLoginname);
					pairList.add(paramJe);
					pairList.add(paramKhname);
					//保存到服务器
					final String strUrl = strServerIp+"/sfdgAction!MobileSave.action";
					// Disabled so the record cannot be submitted twice while the request runs; it
					// is enabled again only on failure, since on success the activity finishes.
					buttonOk.setEnabled(false);
					new Thread() {
						public void run() {
							try {
								HttpEntity httpentity = new UrlEncodedFormEntity(pairList,
									"UTF-8");
								HttpPost httppost = new HttpPost(strUrl);
								httppost.setEntity(httpentity);
								HttpClient httpClient = new DefaultHttpClient();
								HttpResponse httpResponse = httpClient.execute(httppost);
								// Any HTTP reply, whatever its status, reaches this point and is
								// shown as text; only exceptions such as network errors lead to
								// the catch block.
								final String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
								runOnUiThread(new Runnable() {
									public void run() {
										if (isFinishing()) return;	//界面已关闭则不再显示对话框
										AlertDialog.Builder builder = new AlertDialog.Builder(SetSfdgActivity.this);
									    builder.setTitle("提示");
									    builder.setIcon(android.R.drawable.ic_dialog_info);
									    builder.setMessage(strResult);
									    builder.setPositiveButton("确定", 
									    	new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {																
											    dialog.dismiss();
											    SetSfdgActivity.this.finish();								    								    						
											}					    	
									    });
									    builder.create().show();	
									    // The result is set as soon as the reply is shown, so the
									    // caller gets RESULT_OK however the activity is closed
									    // afterwards.
									    SetSfdgActivity.this.setResult(RESULT_OK);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										buttonOk.setEnabled(true);
										Toast.makeText(SetSfdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}.start();
				}				
			}          	
        });
        
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    //获取上次表数等数据
	private void GetStartbs() {
		// The wait dialog is shown on the main thread before the worker starts; the handler
		// cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);			 
		builder.setMessage("正在获取上次表数与单价，请稍候....!");
		waitDialog=builder.create();
		waitDialog.show();										
		new Thread()
		{
			@Override
			public void run() {
				try {	
					String strUrl,strKhbh,strSfrb;
					//获取房号与缴费类别
					strKhbh=editTextKhbh.getText().toString().trim();
					// The category is read from the checked radio button; the label "水费" becomes
					// "1", "电费" becomes "2", and any other label is sent unchanged.
					int rid = groupSfrb.getCheckedRadioButtonId();
					RadioButton rb = (RadioButton) findViewById(rid);
					strSfrb=rb.getText().toString().trim();
					if(strSfrb.equals("水费"))strSfrb="1";
					else if(strSfrb.equals("电费"))strSfrb="2";
					strUrl = strServerIp+"/sfdgAction!MobileGetstartbs.action?plotbh="+strPlotBh+"&khbh="+strKhbh+"&sfrb="+strSfrb;
					HttpGet get = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					// postInvalidate asks the content view to redraw; it is the variant that may
					// be called from a non-UI thread.
					findViewById(android.R.id.content).postInvalidate();
					HttpResponse httpResponse = httpClient.execute(get);
					String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
					// The reply must be a JSON object with "sStartbs", "sDj" and "sName"; a
					// missing key throws, message 2 is sent and the fields keep their old values.
					JSONObject jsonResult = new JSONObject(strResult);
					strGetStartbs = jsonResult.getString("sStartbs");	
					strGetDj = jsonResult.getString("sDj");
					strKhName = jsonResult.getString("sName");
					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			}
		}.start();		
	}
}
