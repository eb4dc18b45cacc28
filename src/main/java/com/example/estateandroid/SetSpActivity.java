/*
 * Records an approval result for one record and posts it to the server, together with a name typed
 * into, or picked for, the mansp field. onCreate reads the login, module and record extras, then
 * calls GetZg, which loads staff names on a worker thread and reports to mHandler (2 on success, 3
 * on failure). SelZg shows those names in a single-choice dialog. If the names are not loaded yet,
 * it sets a waiting flag so the handler opens the dialog later, and it reloads if the last attempt
 * failed. The OK handler validates the choice against the Right_S extra, posts the form, shows the
 * server's reply, and returns Spjg and Mansp with RESULT_OK once that reply is confirmed.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class SetSpActivity extends Activity {

	boolean bGetZg;                                                                  // 获取员工是否成功标志
	int nZgCount;                                                                    // 员工个数
	String [] strZgList=new String[100];                                             // 员工列表
	boolean bWaitShowSelZgDialog;                                                    // 是否等待显示“选择员工对话框”标志
	boolean bGetZgFail;                                                              // 获取员工失败标志，再次选择时重新获取
	String strXzjg;                                                                  // 选择结果
	/**
	 * Holds the Right_S extra. The value "1" lets a "同意" result go out with the login name when
	 * mansp is empty; any other value requires a different name there.
	 */
	String strRight_S;
	
	/**
	 * Result label and name. The OK handler sends them and, after the server replies, returns them
	 * to the caller.
	 */
	String strSpjg;
	String strMansp;
	
	RadioGroup groupSpjg;
	EditText   editTextMansp;
	
	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	
	String strServerIp;
	String strMkbh;
	String strId;
	
	private Handler mHandler;
		
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sp);
		
		// Lifts StrictMode thread checks on API 14 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
	  	}
		
        Bundle bundle = getIntent().getExtras();
		strLoginBh=bundle.getString("Login_Bh");
		strLoginName=bundle.getString("Login_Name");
		strPlotBh=bundle.getString("Login_PlotBh");
		strServerIp=bundle.getString("ServerIp");
		strMkbh=bundle.getString("Mkbh");
		// Rec_Id is posted as id. Mkbh picks the endpoint in the OK handler and is also sent with
		// the staff-list query.
		strId=bundle.getString("Rec_Id");
		
		strRight_S=bundle.getString("Right_S");
		
		bGetZg=false;
		nZgCount=0;
		groupSpjg=(RadioGroup)findViewById(R.id.radioGroupSpjg);
		editTextMansp=(EditText)findViewById(R.id.editTextMansp);
		
		mHandler = new Handler() {
		    public void handleMessage(Message msg) {   
		    	switch (msg.what)
		    	{
		    	// Staff list loaded. The chooser opens only if a buttonZg press was waiting on it.
		    	// The flag is cleared first because SelZg does nothing while it is set.
		    	case 2:
		    		if (bWaitShowSelZgDialog){
		    			bWaitShowSelZgDialog=false;
		    			SelZg();
		    		}
		    		break;
		    	// Load failed. The pending request is dropped and the failure is marked, so the
		    	// next SelZg call starts a new GetZg.
		    	case 3:
		    		bWaitShowSelZgDialog=false;
		    		bGetZgFail=true;
		    		Toast.makeText(SetSpActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
		    		break;
		    	}
		    	super.handleMessage(msg);
		    }
		};
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetSpActivity.this.finish();
			}
		});
		
		final Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int radioButtonId;
				RadioButton rb;
				
				strMansp=editTextMansp.getText().toString().trim();
				radioButtonId=groupSpjg.getCheckedRadioButtonId();
				rb=(RadioButton)SetSpActivity.this.findViewById(radioButtonId);
				strSpjg=rb.getText().toString().trim();
				
				// A radio button with an empty label blocks submission.
				if (strSpjg.equals("")){
					new AlertDialog.Builder(SetSpActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("审批结果不能为空")
					.setPositiveButton("确定", null)
					.create().show();
					return;
				}
				
				// For "同意", a user whose Right_S is "1" may leave mansp empty, and it becomes
				// their own name. Other users must enter a name, and entering their own name is
				// rejected. Any other result always records the login name.
				if (strSpjg.equals("同意")){
					if (strRight_S.equals("1")){
						if (strMansp.equals("")){
							strMansp=strLoginName;
						}
					} else{
						if (strMansp.equals("")){
							new AlertDialog.Builder(SetSpActivity.this)
							.setTitle("提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("审批转交不能为空")
							.setPositiveButton("确定", null)
							.create().show();
							return;
						} else{
							if (strMansp.equals(strLoginName)){
								new AlertDialog.Builder(SetSpActivity.this)
								.setTitle("提示")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage("当前用户不具有终审权限")
								.setPositiveButton("确定", null)
								.create().show();
								return;
							}
						}
					}
				} else{
					strMansp=strLoginName;
				}
				
	            // Six form fields, sent as a UTF-8 URL-encoded body.
	            final List<NameValuePair> values = new ArrayList<NameValuePair>();
	            values.add(new BasicNameValuePair("spjg",strSpjg));
	            values.add(new BasicNameValuePair("mansp",strMansp));
	            values.add(new BasicNameValuePair("loginbh",strLoginBh));
	            values.add(new BasicNameValuePair("loginname",strLoginName));
	            values.add(new BasicNameValuePair("plotbh",strPlotBh));
	            values.add(new BasicNameValuePair("id",strId));
	    		String connectURL="";
	            // Mkbh "4" and "70" each select a different action endpoint on the server.
	            if (strMkbh.equals("4")){
					connectURL = strServerIp+"/fkdgAction!MobileSp.action";
			    } else if (strMkbh.equals("70")){
					connectURL = strServerIp+"/cgdgAction!MobileSp.action";
			    }
	            final String strUrl=connectURL;
	            // Disabled while the request is in flight to stop duplicate posts. It is
	            // re-enabled only on failure, because success ends in finish().
	            buttonOk.setEnabled(false);
	            new Thread() {
	            	public void run() {
	            		HttpEntity requestHttpEntity;
	            		try{  
	            			requestHttpEntity = new UrlEncodedFormEntity(values, "UTF-8");//URL使用UTF-8编码  
	            			HttpPost request = new HttpPost(strUrl);  
	            			request.setEntity(requestHttpEntity);  
	            			HttpClient httpClient = new DefaultHttpClient();  
	            			HttpResponse response = httpClient.execute(request);  
	            			final String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");  
	            			// Dialogs must be built on the UI thread. The reply text is shown
	            			// as-is, and only confirming it sets the result and closes the
	            			// activity.
	            			runOnUiThread(new Runnable() {
	            				public void run() {
	            					if (isFinishing()) return;	//界面已关闭则不再显示对话框
	            					AlertDialog.Builder builder = new AlertDialog.Builder(SetSpActivity.this); 
	            					builder.setTitle("提示");
	            					builder.setIcon(android.R.drawable.ic_dialog_info);
	            					builder.setMessage(strResult);
	            					builder.setPositiveButton("确定",new  DialogInterface.OnClickListener() {
	            						@Override
	            						public void onClick(DialogInterface dialog, int which) {
	            							dialog.dismiss();
	            							Intent intent=new Intent();  
	            							Bundle bundle = new Bundle();
	            							bundle.putString("Spjg", strSpjg); 
	            							bundle.putString("Mansp", strMansp); 
	            							intent.putExtras(bundle);  
	            							SetSpActivity.this.setResult(RESULT_OK, intent); 
	            							SetSpActivity.this.finish();
	            						}
	            					});
	            					builder.create().show();
	            				}
	            			});
	            		}catch(Exception e){
	            			// Any network, encoding or response-reading exception lands here, and
	            			// the user can press OK again.
	            			e.printStackTrace();
	            			runOnUiThread(new Runnable() {
	            				public void run() {
	            					buttonOk.setEnabled(true);
	            					Toast.makeText(SetSpActivity.this, "审批失败，请重试!", Toast.LENGTH_LONG).show();
	            				}
	            			});
	            		}
	            	}
	            }.start();
			}
		});
		
		Button buttonZg=(Button)findViewById(R.id.buttonZg);
		buttonZg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelZg();
			}
		});
		
		// Starts the staff load at open so the list is usually ready before buttonZg is pressed.
		// With no waiting flag set, the success message just leaves the list cached.
		GetZg();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Fetches staff names for this plot and module on a new thread. The server returns a JSON
	 * array of objects with a "name" field. Results go into strZgList and nZgCount, and the
	 * outcome reaches the UI only through mHandler messages.
	 */
	public void GetZg(){
		new Thread() {	
		public void run() {
			try
			{
				bGetZg=false;
				nZgCount=0;
				String connectURL = strServerIp+"/zgdaAction!MobileListSp.action?plotbh="+strPlotBh+"&mkbh="+strMkbh;
			    HttpGet request = new HttpGet(connectURL); 
			    HttpClient client = new DefaultHttpClient();
			    HttpResponse response = client.execute(request); 
			    String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
			    final JSONArray jsonArray=new JSONArray(strResult);
			    // The array grows to fit when the server returns more than it holds, and never
			    // shrinks. The first 100 slots are then blanked before the names are written.
			    if (jsonArray.length()>strZgList.length) strZgList=new String[jsonArray.length()];
			    for (int i=0;i<100;i++){
			    	strZgList[i]="";
			    }
			    nZgCount=jsonArray.length();
			    for (int i = 0;i<jsonArray.length(); i++){
			    	JSONObject jsonobject = jsonArray.getJSONObject(i);
		    		strZgList[i]=jsonobject.getString("name").trim();
			    }
			    bGetZg=true;
			    mHandler.sendEmptyMessage(2);
		    } catch (Exception e){
		    	e.printStackTrace();
		    	mHandler.sendEmptyMessage(3);
		    }
		}
		}.start();
	}
	
	/**
	 * Guarded by the waiting flag, so repeated presses while a load is pending show nothing
	 * further.
	 */
	public void SelZg(){    
		if (!bWaitShowSelZgDialog){
			if (bGetZg){
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				builder.setTitle("请选择员工");
		        builder.setIcon(android.R.drawable.ic_dialog_info);
				// Copies only the nZgCount loaded names, so blank padding slots never appear in
				// the dialog.
				final String[] strTmpList=new String[nZgCount];
				for (int i=0;i<nZgCount;i++){
					strTmpList[i]=strZgList[i];
				}
				// Matches the preselected index 0, so pressing OK without tapping fills in the
				// first name. With no names the field gets an empty string.
				strXzjg="";
				if (nZgCount>=1){
					strXzjg=strTmpList[0];
				}
				builder.setSingleChoiceItems(strTmpList, 0,
				             new DialogInterface.OnClickListener() {
				          @Override 
				            public void onClick(DialogInterface dialog, int which) {
				        	  // which indexes the same order as strTmpList, so strZgList yields
				        	  // the same name.
				        	  strXzjg=strZgList[which];
				          }    
				        });
				builder.setPositiveButton("确  定", 
			             new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   editTextMansp.setText(strXzjg);
			           }  
			        });
				builder.setNegativeButton("取  消", null);
				builder.create().show();
			} else{
			    // Not loaded yet: marks the dialog as wanted so handler message 2 opens it. GetZg
			    // restarts only after a reported failure, since the load started in onCreate may
			    // still be running.
			    bWaitShowSelZgDialog=true;
			    if (bGetZgFail) { bGetZgFail=false; GetZg(); }
			    Toast toast =Toast.makeText(this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
}
