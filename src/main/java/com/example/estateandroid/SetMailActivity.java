/*
 * Shows a form for recording a mail item for a room number and sends it to a server. On start it
 * reads the login and server values from the intent extras, then loads two name lists on
 * background threads: mail categories for the spinner and logistics companies for a pick dialog.
 * The loader threads fill shared arrays, counts and flags, then post Handler messages 1, 2 or 3 so
 * the UI thread can use the results. The OK button checks the required fields and posts the form
 * on another thread. The reply is shown in a dialog, and the screen closes once a success reply is
 * confirmed.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SetMailActivity extends Activity {
	/**
	 * Created in onCreate on the UI thread, so messages posted by the loader threads are handled
	 * where views may be touched.
	 */
	private Handler mHandler;
	
	/**
	 * Number of valid names at the front of strRbXmList; slots past it are blank.
	 */
	int nRbCount;
	String[] strRbXmList = new String[50];
	/**
	 * Becomes true only after every category name has been stored.
	 */
	boolean bGetRb;
	
	int nKddwCount;
	String[] strKddwXmList = new String[100];
	/**
	 * Set when the user asks for the company dialog before the list has arrived, so message 2 can
	 * open the dialog automatically.
	 */
	boolean bWaitShowSelKddwDialog = false;
	boolean bGetKddw;
	/**
	 * Set by message 3 so the next SelKddw call starts a fresh load instead of waiting forever.
	 */
	boolean bGetKddwFail = false;
	
	String strServerIp;
	String strLoginBh;
	String strLoginName;
	String strPlotBh;
		
	EditText editTextJsbh;
	EditText editTextJsxm;
	Spinner spinnerRb;
	private ArrayAdapter<String> rbAdapter;
	EditText editTextSerial;
	EditText editTextKddw;
	
	EditText editTextFjdz;
	/**
	 * Company currently highlighted in the pick dialog; it is copied into editTextKddw only when
	 * the dialog is confirmed.
	 */
	String strXzjg;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_mail);
        
        // Relaxes the thread policy so any disk or network call made on the UI thread is not
        // flagged as a violation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
        }
        
        editTextJsbh = (EditText)findViewById(R.id.editTextJsbh);
        editTextJsxm = (EditText)findViewById(R.id.editTextJsxm);
        spinnerRb = (Spinner)findViewById(R.id.spinnerRb);
        editTextKddw = (EditText)findViewById(R.id.editTextKddw);
        editTextSerial = (EditText)findViewById(R.id.editTextSerial);
        editTextFjdz = (EditText)findViewById(R.id.editTextFjdz);
        
		Bundle bundle;
		
		// getExtras returns null when the intent has no extras, and the next line would then
		// throw, so callers must always pass these four values.
		bundle = this.getIntent().getExtras();
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");
        
        // Message 1 fills the spinner, message 2 means the companies are ready and message 3 means
        // their load failed.
        mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what)
				{
				case 1:
					{
						// Only the first nRbCount slots are copied, so the spinner does not show
						// the blank slots left over in the array.
						String[] strTmpList = new String[nRbCount];
						
						for (int i=0; i<nRbCount; i++)
						{
							strTmpList[i] = strRbXmList[i];
						}
									
						rbAdapter = new ArrayAdapter<String>(SetMailActivity.this, android.R.layout.simple_spinner_item, strTmpList);
						rbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerRb.setAdapter(rbAdapter);
					}
					break;
				case 2:
					// The dialog opens by itself only when the user tapped select during the load;
					// otherwise the list just waits for the next tap.
					if (bWaitShowSelKddwDialog)
					{
						bWaitShowSelKddwDialog = false;
						SelKddw();
					}
					break;
				// Message 3 means the company names could not be loaded. The next tap on the
				// select button loads them again.
				case 3:
					bWaitShowSelKddwDialog = false;
					bGetKddwFail = true;
					Toast.makeText(SetMailActivity.this, "获取物流公司资料失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
						
				super.handleMessage(msg);
			}
		};
		
        // Both callbacks are empty; the OK handler reads the current selection directly.
        spinnerRb.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
       
        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetMailActivity.this.finish();
			}
        });
        
        // Declared final so the send thread and its callbacks can disable and re-enable it.
        final Button buttonOk = (Button)findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) 
			{			
				String strJsbh = editTextJsbh.getText().toString().trim();
				String strJsxm = editTextJsxm.getText().toString().trim();
				// no category is selected while the list is still loading or empty
				Object selectedRb = spinnerRb.getSelectedItem();
				String strRb = selectedRb == null ? "" : selectedRb.toString().trim();
				String strSerial = editTextSerial.getText().toString().trim();
				String strKddw = editTextKddw.getText().toString().trim();
				String strFjdz = editTextFjdz.getText().toString().trim();
				
				// The checks run in order and stop at the first empty required field; the serial,
				// jsxm and fjdz fields may be empty.
				if (strJsbh.equals(""))
				{
					new AlertDialog.Builder(SetMailActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("房号不能为空").setPositiveButton("确定", null).create().show();
				}
				else if (strRb.equals(""))
				{
					new AlertDialog.Builder(SetMailActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("邮件类别不能为空").setPositiveButton("确定", null).create().show();					
				}
				else if (strKddw.equals(""))
				{
					new AlertDialog.Builder(SetMailActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("物流公司不能为空").setPositiveButton("确定", null).create().show();					
				}
				else
				{
					// Each pair becomes one form field, so these keys must match what the server
					// reads.
					BasicNameValuePair jsbhPair = new BasicNameValuePair("jsbh", strJsbh);
					BasicNameValuePair jsxmPair = new BasicNameValuePair("jsxm", strJsxm);
					BasicNameValuePair loginbhPair = new BasicNameValuePair("loginbh", strLoginBh);
					BasicNameValuePair plotbhPair = new BasicNameValuePair("plotbh", strPlotBh);
					BasicNameValuePair rbPair = new BasicNameValuePair("rb", strRb);
					BasicNameValuePair serialPair = new BasicNameValuePair("serial", strSerial);
					BasicNameValuePair kddwPair = new BasicNameValuePair("kddw", strKddw);
					BasicNameValuePair fjdzPair = new BasicNameValuePair("fjdz", strFjdz);
					BasicNameValuePair loginnamePair = new BasicNameValuePair("loginname", strLoginName);
						
	        		final List<NameValuePair> _pairs = new ArrayList<NameValuePair>();
					_pairs.add(jsbhPair);
					_pairs.add(jsxmPair);
					_pairs.add(loginbhPair);
					_pairs.add(plotbhPair);
					_pairs.add(rbPair);
					_pairs.add(serialPair);
					_pairs.add(kddwPair);
					_pairs.add(fjdzPair);
					_pairs.add(loginnamePair);
					
	        		// The path is appended to strServerIp, so that value must already hold the
	        		// scheme, host and any context path.
	        		final String serverUrl = strServerIp + "/mailAction!MobileSave.action";
	        		
	        		// Kept disabled while the request is running so repeated taps can't send the
	        		// same mail twice; it is re-enabled only on a failure or a NO_FOUND_JSBH
	        		// reply.
	        		buttonOk.setEnabled(false);
	        		new Thread()
	        		{
	        			public void run()
	        			{
	        		try
	        		{
	        			HttpEntity requestHttpEntity = new UrlEncodedFormEntity(_pairs, HTTP.UTF_8);
						HttpPost httpPost = new HttpPost(serverUrl);
						httpPost.setEntity(requestHttpEntity);
							
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse response = httpClient.execute(httpPost);
						
						// The whole response body is used as a status string, not parsed.
						final String status = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
						if (isFinishing()) return;	//界面已关闭则不再显示对话框
						// Only this reply leaves the form open for correction; any other text
						// counts as success.
						if (status.equals("NO_FOUND_JSBH"))
						{
							buttonOk.setEnabled(true);
							new AlertDialog.Builder(SetMailActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("接收人不存在，请检查").setPositiveButton("确定", null).create().show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(SetMailActivity.this);
							
							builder.setTitle("提示");
							builder.setIcon(android.R.drawable.ic_dialog_info);
							// The server's text is shown as it is; confirming the dialog closes
							// the screen.
							builder.setMessage(status);
							
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialoginterface, int i)
								{
									dialoginterface.dismiss();
									SetMailActivity.this.finish();
								}
							});
							
							builder.create().show();
							
							// Set as soon as the dialog appears, so the caller gets RESULT_OK
							// however the screen is then closed.
							SetMailActivity.this.setResult(RESULT_OK);
						}
							}
						});
	        		}
	        		catch (Exception e)
	        		{
	        			// Network and encoding failures are logged and told to the user, and the form
	        			// stays as entered, to be sent again.
	        			e.printStackTrace();
	        			runOnUiThread(new Runnable()
	        			{
	        				public void run()
	        				{
	        					buttonOk.setEnabled(true);
	        					Toast.makeText(SetMailActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
	        				}
	        			});
	        		}
	        			}
	        		}.start();
				}	
			}
        });
        
        Button buttonSel = (Button)findViewById(R.id.buttonSel);
        buttonSel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelKddw();
			}
        });
        
        // The two loads run at the same time, each on its own thread.
        GetRb();
        GetKddw();
    }
    
    public void GetRb()
    {
		new Thread()
		{
			public void run()
			{
				try
				{
					// Cleared first so a reload counts as not ready until it ends.
					bGetRb = false;
					
					nRbCount = 0;
					
					String serverUrl = strServerIp + "/syszdAction!MobileList.action?plotbh=" + strPlotBh + "&rbbh=1";
					
					HttpGet httpGet = new HttpGet(serverUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(httpGet);            			
					String strResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						
					JSONArray jsonarray;
						
					// The reply must be a JSON array of objects that each have an "mc" string;
					// anything else throws and ends in the catch block.
					jsonarray = new JSONArray(strResult);

					// Slots are blanked before filling, so names from an earlier load do not
					// remain in the array, which grows first when the reply holds more names.
					if (jsonarray.length() > strRbXmList.length) strRbXmList = new String[jsonarray.length()];
					for (int i=0; i<50; i++)
					{
						strRbXmList[i] = "";
					}
					
					// The count is set before the names are stored, but bGetRb and message 1 come
					// only after all of them are in.
					nRbCount = jsonarray.length();
					
					for (int i=0; i<jsonarray.length(); i++)
					{
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						
						strRbXmList[i] = jsonobject.getString("mc").trim();
					}
	        		
					bGetRb = true;
					
					mHandler.sendEmptyMessage(1);
				}
				catch (Exception e)
				{
					// No message is posted here, so the spinner stays empty and OK then reports a
					// missing category.
					e.printStackTrace();
				}
			}
		}.start();
    }
    
    /**
     * Same as GetRb, but with rbbh=2. It fills the company array (100 slots, more when the reply
     * holds more) and posts message 2, or message 3 when the request fails.
     */
    public void GetKddw()
    {
		new Thread()
		{
			public void run()
			{
				try
				{
					bGetKddw = false;
					
					nKddwCount = 0;
					
					String serverUrl = strServerIp + "/syszdAction!MobileList.action?plotbh=" + strPlotBh + "&rbbh=2";
					
					HttpGet httpGet = new HttpGet(serverUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(httpGet);            			
					String strResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						
					JSONArray jsonarray;
						
					jsonarray = new JSONArray(strResult);

					// With 120 companies in the reply, the array becomes 120 long and slots 0 to
					// 119 get names.
					if (jsonarray.length() > strKddwXmList.length) strKddwXmList = new String[jsonarray.length()];
					for (int i=0; i<100; i++)
					{
						strKddwXmList[i] = "";
					}
					
					nKddwCount = jsonarray.length();

					for (int i=0; i<jsonarray.length(); i++)
					{
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						
						strKddwXmList[i] = jsonobject.getString("mc").trim();
					}
	        		
					bGetKddw = true;
					
					// Message 2 is posted on every successful load, even when nobody is waiting
					// for the dialog.
					mHandler.sendEmptyMessage(2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Message 3 also clears the waiting flag, so the user's next tap can retry.
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
    }
    
    public void SelKddw()
    {
		// While a load is pending, further taps are ignored instead of queuing several dialogs.
		if (bWaitShowSelKddwDialog)
		{
			return;
		}
		
		if (bGetKddw == true)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SetMailActivity.this);
			
			builder.setTitle("请选择物流公司");
			builder.setIcon(android.R.drawable.ic_dialog_info);
		
			// Copies only the loaded names, so the dialog shows no blank rows.
			String[] strTmpList = new String[nKddwCount];
			
			for (int i=0; i<nKddwCount; i++)
			{
				strTmpList[i] = strKddwXmList[i];
			}
			
						
			// Matches the checked index 0 below, so confirming without a tap picks the first
			// company; with no companies it stays empty and confirming clears the field.
			strXzjg = "";
			if (nKddwCount >= 1)
			{
				strXzjg = strTmpList[0];
			}
			
			builder.setSingleChoiceItems(strTmpList, 
				0, 
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// which indexes the same order as strTmpList, because both share the first
		            	// nKddwCount slots.
		            	strXzjg = strKddwXmList[which];
		            }
		        }
		    );
			
			builder.setPositiveButton("确  定",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialoginterface, int i)
				{
					editTextKddw.setText(strXzjg);	
				}
			});
				
			builder.setNegativeButton("取  消", null);
			builder.create().show();	
		}
		else
		{
			// A load that failed is started again by this tap.
			if (bGetKddwFail)
			{
				bGetKddwFail = false;
				GetKddw();
			}
			// The flag makes message 2 open the dialog once the load finishes, or lets message 3
			// reset the wait.
			bWaitShowSelKddwDialog = true;
			
			Toast toast = Toast.makeText(this, "正在获取物流公司资料，请稍候....!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			
			toast.show();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the items from R.menu.main; returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
