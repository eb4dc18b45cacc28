/*
 * Collects a complaint, using the fields the prompts call room number, complaint target and
 * complaint details, and posts it as a UTF-8 form to the server's save action on a worker thread.
 * The server's reply text is then shown in a dialog that closes the screen. GetZg fetches a staff
 * name list as JSON into strXmList and nZgCount and signals the main-thread Handler. SelZg either
 * shows those names in a single-choice picker that fills the target field, or sets a waiting flag
 * so the Handler opens the picker once the fetch ends. getFileUri separately caches a downloaded
 * file on external storage and returns its Uri.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class SetTsdgActivity extends Activity {

	String strLoginBh;
	String strLoginName;
	String strPlotBh;
	String strServerIp;
	String strXzjg;

	EditText editTextTsdx;

	/**
	 * Staff names from the last GetZg; only the first nZgCount entries are meaningful. It starts
	 * with 100 slots and is only ever replaced by a larger array, so it never has fewer than 100.
	 */
	String[] strXmList=new String[100];
	int nZgCount;
	/**
	 * True only after a fetch completes; GetZg resets it at the start of every fetch, so SelZg
	 * treats a running fetch as not loaded.
	 */
	boolean bGetZg;

	private Handler mHandler;

	/**
	 * Set when the user asked for the picker before the list was ready; message 2 consumes it to
	 * open the picker, message 3 clears it.
	 */
	boolean bWaitShowSelZgDialog=false;
	boolean bGetZgFail=false;  //获取员工失败，再次选择时重新获取

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_tsdg);
		// permitAll lifts StrictMode's thread checks, so blocking network or disk calls on the
		// main thread, such as those getFileUri makes when called there, are not flagged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}


		editTextTsdx=(EditText) this.findViewById(R.id.editTextTsdx);
		EditText editTextTsinfo=(EditText) this.findViewById(R.id.editTextInfo);
		EditText editTextKhbh=(EditText) this.findViewById(R.id.editTextKhbh);

		bGetZg=false;
		nZgCount=0;

		Bundle bundle = this.getIntent().getExtras();
		strLoginBh = bundle.getString("Login_Bh");
		strLoginName = bundle.getString("Login_Name");
		strPlotBh = bundle.getString("Login_PlotBh");
		strServerIp = bundle.getString("ServerIp");

		// Created on the main thread without a Looper argument, so it is bound to the main looper;
		// GetZg's worker posts 2 on success and 3 on failure, and all UI work happens here.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// Opens the picker only if the user is waiting for it; the fetch started from
				// onCreate just leaves the list loaded silently.
				case 2:
					if(bWaitShowSelZgDialog)
					{
						bWaitShowSelZgDialog=false;
						SelZg();
					}
					break;
				case 3:
					bWaitShowSelZgDialog=false;
					// Lets the next SelZg call start a fresh GetZg instead of waiting on a fetch
					// that has already ended.
					bGetZgFail=true;
					Toast.makeText(SetTsdgActivity.this, "获取员工资料失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				default: break;
				}
				super.handleMessage(msg);
			}
		};

		Button buttonCancel=(Button) this.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		final Button buttonOk=(Button) this.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				String strTsdx=editTextTsdx.getText().toString();
				String strKhbh=editTextKhbh.getText().toString();
				String strTsinfo=editTextTsinfo.getText().toString();

				// Checked in the order room number, target, details, so only the first empty field
				// is reported; input is not trimmed, so a value of only spaces passes.
				if(strKhbh.equals(""))
				{
					new AlertDialog.Builder(SetTsdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("房号不能为空")
					.setPositiveButton("确定",null).create().show();
				}
				else if(strTsdx.equals(""))
				{
					new AlertDialog.Builder(SetTsdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("投诉对象不能为空")
					.setPositiveButton("确定",null).create().show();
				}
				else if(strTsinfo.equals(""))
				{
					new AlertDialog.Builder(SetTsdgActivity.this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info).setMessage("投诉情况不能为空")
					.setPositiveButton("确定",null).create().show();
				}
				else
				{
					// The login fields come from the launching Intent's extras; all six values go
					// out as one form body.
					NameValuePair tsdx=new BasicNameValuePair("tsdx",strTsdx);
					NameValuePair tsinfo=new BasicNameValuePair("tsinfo",strTsinfo);
					NameValuePair loginbh=new BasicNameValuePair("loginbh",strLoginBh);
					NameValuePair plotbh=new BasicNameValuePair("plotbh",strPlotBh);
					NameValuePair loginname=new BasicNameValuePair("loginname",strLoginName);
					NameValuePair khbh=new BasicNameValuePair("khbh",strKhbh);
					final List<NameValuePair> params=new ArrayList<NameValuePair>();
					params.add(tsdx);
					params.add(tsinfo);
					params.add(loginbh);
					params.add(plotbh);
					params.add(loginname);
					params.add(khbh);
					// The action path is appended directly, so strServerIp must already hold the
					// scheme and host.
					final String strRegURL=strServerIp+"/tsdgAction!MobileSaveWy.action";
					// Disabled to block duplicate posts while the request runs; it is re-enabled
					// only on failure, because success ends in finish().
					buttonOk.setEnabled(false);
					new Thread()
					{
						public void run()
						{
							try
							{
								HttpEntity httpentity=new UrlEncodedFormEntity(params, "UTF-8");

								HttpPost httppost = new HttpPost(strRegURL);
								httppost.setEntity(httpentity);

								HttpClient httpclient = new DefaultHttpClient();
								HttpResponse response;
								response = httpclient.execute(httppost);

								// The body is shown verbatim whatever the HTTP status; only thrown
								// exceptions, such as connection errors, reach the failure branch.
								final String strResult=EntityUtils.toString(response.getEntity(), "UTF-8");
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (isFinishing()) return;	//界面已关闭则不再显示对话框
										AlertDialog.Builder builder=new AlertDialog.Builder(SetTsdgActivity.this);
										builder.setTitle("提示");
										builder.setIcon(android.R.drawable.ic_dialog_info);
										builder.setMessage(strResult);
										builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog, int which) 
											{
												dialog.dismiss();
												finish();
											}
										});
										builder.create().show();

										// Set as soon as the reply arrives, so the caller gets
										// RESULT_OK even if the user leaves without pressing the
										// dialog button.
										setResult(RESULT_OK);
									}
								});

							} 
							catch (Exception e) 
							{
								e.printStackTrace();
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										buttonOk.setEnabled(true);
										Toast.makeText(SetTsdgActivity.this, "保存失败，请重试!", Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}.start();
				}
			}
		});

		Button buttonSel=(Button) this.findViewById(R.id.buttonSel);
		buttonSel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				SelZg();
			}
		});

		GetZg();
	}

	/**
	 * Builds dialogs, so it runs on the main thread, from the button or from the Handler. While a
	 * fetch is awaited, further calls do nothing.
	 */
	public void SelZg()
	{
		if(!bWaitShowSelZgDialog)
		{
			if(bGetZg)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SetTsdgActivity.this);
				builder.setTitle("请选择员工");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				// Copies just the valid prefix, e.g. nZgCount 3 on the 100-slot array gives a
				// 3-item list instead of 97 extra blank rows.
				String[] strTmpList = new String[nZgCount];
				for(int i=0;i<nZgCount;i++)
					strTmpList[i]=strXmList[i];
				strXzjg="";
				// Matches the preselected index 0 given to setSingleChoiceItems, so pressing OK
				// without touching the list picks the first name; with no names the field is set
				// to empty.
				if(nZgCount>=1) strXzjg=strTmpList[0];
				builder.setSingleChoiceItems(strTmpList,0,new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// which indexes strTmpList, a prefix copy of strXmList, so the same index
						// yields the same name.
						strXzjg=strXmList[which];
					}
				});
				builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						editTextTsdx.setText(strXzjg);
					}
				});
				builder.setNegativeButton("取  消", null);
				builder.create().show();
			}
			else
			{
				bWaitShowSelZgDialog=true;
				// Refetches only after a failure; otherwise a fetch is already running and its
				// message 2 will open the picker.
				if (bGetZgFail) { bGetZgFail=false; GetZg(); }
				Toast toast=Toast.makeText(SetTsdgActivity.this, "正在获取员工资料，请稍候....!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Starts a new thread on each call that writes the shared fields directly; the main thread
	 * reads them after message 2, once bGetZg is true.
	 */
	public void GetZg()
	{
		new Thread()
		{  
			public void run()
			{
				try
				{
					bGetZg=false;
					nZgCount=0;

					String strUrl=strServerIp+"/zgdaAction!MobileList.action?plotbh="+strPlotBh;

					HttpGet httpget = new HttpGet(strUrl);

					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response;
					response = httpclient.execute(httpget);

					String jsonStr=EntityUtils.toString(response.getEntity(), "UTF-8");

					JSONArray jsonArray=new JSONArray(jsonStr);
					// Grows the array for long lists, e.g. 150 names gives 150 slots; since it
					// never drops below 100, the 100-slot blanking loop stays in range.
					if (jsonArray.length()>strXmList.length) strXmList=new String[jsonArray.length()];

					// Clears names left in the first 100 slots by an earlier fetch.
					for(int i=0;i<100;i++)
						strXmList[i]="";
					nZgCount=jsonArray.length();
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonobject=jsonArray.getJSONObject(i);
						// A missing "name" key or a non-object element throws into the failure
						// branch after nZgCount is set but before bGetZg becomes true.
						strXmList[i]=jsonobject.getString("name").trim();
					}

					bGetZg=true;
					mHandler.sendEmptyMessage(2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns a Uri for filename in the wuyequan/adtffj folder on external storage, downloading it
	 * from url first when absent; an existing file is reused as is. Runs on the caller's thread
	 * and returns null when storage is not mounted or the download throws an IOException.
	 */
	public Uri getFileUri(String url,String filename) 
	{
		String path=Environment.getExternalStorageDirectory().getPath();

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			File dirFile = new File(path+"/wuyequan/adtffj");		        
			if(!dirFile.exists()){  
				dirFile.mkdirs();
			}
			File file=new File(path+"/wuyequan/adtffj/"+filename); 
			if(file.exists())
			{
				return Uri.fromFile(file);
			}
			else
			{
				try {  
					URL myFileUrl = new URL(url);  
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					// Waits at most 5000 ms to connect.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while((len = is.read(buffer))!=-1){
						fos.write(buffer,0,len);
					}
					is.close();
					fos.close();
					return Uri.fromFile(file);
				} catch (IOException e) {   
					e.printStackTrace();  
				}  
			}
		} 
		else
		{
			Toast.makeText(SetTsdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();       
		}
		return null;
	}	

}
