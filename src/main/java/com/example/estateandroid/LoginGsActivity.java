/*
 * Runs the company-side login screen. It restores the saved company number, user number, password
 * and option flags from shared preferences, checks the entered fields, and posts them to the
 * server on a background thread in checkLogin. The reply is either a failure marker or JSON that
 * fills the name, region and latest-version fields. Worker threads never touch views directly:
 * they send numeric codes to mHandler, which shows errors, opens the main screen or offers an
 * upgrade. An accepted upgrade downloads on a second thread that reports through the same handler,
 * and installApk launches the installer only after a package-name and signature match.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Suppresses lint's API-level warnings for the whole class; the StrictMode call in onCreate is
 * also guarded by a runtime SDK check.
 */
@SuppressLint("NewApi")
public class LoginGsActivity extends Activity {
	
	EditText editTextWygsBh;//物业公司编号
	EditText editTextBh;//编号
	EditText editTextKey;//密码
	CheckBox checkBoxAutoLogin;
	CheckBox checkBoxSaveKey;
	
	/**
	 * The option flags hold "1" or "0" as strings, the same form in which they are read from and
	 * written to preferences.
	 */
	String strAutoLogin;
	String strShowHelp;
	String strWygsBh;		//物业公司编号
	String strBh;			//用户编号
	String strKey;			//密码
	String strName;			//用户名称
	String strProvince;		//省份
	String strCity;			//城市
	String strArea;			//区域
	String strSaveKey;		//是否保存密码
	
	/**
	 * Base address read from the estate.server system property, with a built-in default. Login and
	 * download URLs are built by appending paths to it, and it is passed on to the main screen.
	 */
	final String strServerIp=System.getProperty("estate.server", "http://www.estate-service.example");

	/**
	 * Both versions are compared as doubles, so they must parse as decimals: "2.04" against "2.1"
	 * gives 2.04 < 2.1 and offers an upgrade. strNewVer starts at "0", so no upgrade is offered
	 * until a reply supplies a higher value.
	 */
	String strVer="2.04";			//当前版本
	String strNewVer="0";			//最新版本
	/**
	 * Set by the download dialog's cancel button on the UI thread and read by the download loop
	 * before each chunk is written.
	 */
	boolean interceptFlag=false; 	//停止下载标志
    Dialog downloadDialog; 			//下载对话框
    /**
     * Percentage written by the download thread and read by the handler when it receives code 1.
     */
    int progress=0; 				//下载进度
    ProgressBar mProgress;			//进度条
    /**
     * Created in onCreate on the main thread, so handleMessage runs there even when the codes come
     * from worker threads.
     */
    private Handler mHandler; 		//消息处理器
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_logings);
		//允许在主线程中访问网络
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		// Relaxes the thread policy so network calls on this thread are not rejected; applied only
		// on SDK levels where StrictMode exists.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		}
		
		//------------------------------------------------------
        //消息处理器 (下载进度、登录结果)
        //------------------------------------------------------
        final ProgressBar progressBarWait=(ProgressBar) findViewById(R.id.progressBarWait); 
        // Codes: 1 updates the download bar, 2 installs the finished download, 3 asks about
        // upgrading, 4 opens the main screen, 5 reports bad credentials, 6 reports a request or
        // parse error, and 7 reports a failed download and continues with the current version.
        mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:{ //更新进度条
					mProgress.setProgress(progress);
					break;
				}

				case 2:{ //开始安装
					// The progress dialog is closed before installApk runs, because installApk may
					// finish this activity.
					downloadDialog.cancel(); //隐藏进度条对话框
					installApk(); //安装apk文件
					break;
				}
				case 3:{ //询问是否升级
					showNoticeDialog(); 
					break;
				}
				case 4:{ //进入系统
					showMainActivity();
					break;
				}
				case 5:{ //验证错误
					progressBarWait.setVisibility(View.INVISIBLE);//隐藏转盘
					new AlertDialog.Builder(LoginGsActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("用户名或密码不正确\r\n请重试！")
					.setPositiveButton("确定", null)
					.create().show();
					break;
				}
				case 6:{ //服务器连接错误
					progressBarWait.setVisibility(View.INVISIBLE);//隐藏转盘
					new AlertDialog.Builder(LoginGsActivity.this)
					.setTitle("提示")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("检查用户名或密码时出现错误\r\n请重试！")
					.setPositiveButton("确定", null)
					.create().show(); 
					break;
				}
				case 7:{ //下载失败，以当前版本进入系统
					// Continues to the main screen with the already parsed login data, so a failed
					// download never blocks login.
					downloadDialog.cancel(); //隐藏进度条对话框
					Toast.makeText(LoginGsActivity.this, "下载升级失败!", Toast.LENGTH_LONG).show();
					showMainActivity();
					break;
				}
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
		
			
				
		//------------------------------------------------------
		//程序启动时初始化相关控件事件
		//------------------------------------------------------
		strShowHelp="1";
		// Defaults are empty strings for the identifiers, "0" for save-password and auto-login,
		// and "1" for showhelp. The help screen therefore appears on every launch until a
		// successful login stores "0".
		SharedPreferences share=getSharedPreferences("wuyequan", MODE_PRIVATE);	//初始化参数文件
        strWygsBh=share.getString("wygsbh", "");	//读取物业公司编号
        strBh=share.getString("gsloginbh", "");
        strKey=share.getString("gsloginkey", "");
        strShowHelp=share.getString("showhelp", "1");
        strSaveKey=share.getString("gssavekey", "0");
        strAutoLogin=share.getString("gsautologin", "0");
        
        editTextWygsBh =(EditText)findViewById(R.id.editTextWygsBh );
        editTextBh =(EditText)findViewById(R.id.editTextBh);
        editTextKey =(EditText)findViewById(R.id.editTextKey);
        checkBoxAutoLogin=(CheckBox) findViewById(R.id.checkBoxAutoLogin);
        checkBoxSaveKey=(CheckBox)findViewById(R.id.checkBoxSaveKey);
        
        editTextWygsBh.setText(strWygsBh);
    	editTextBh.setText(strBh);
    	// The password is restored only when the save flag is "1". Otherwise the field stays
    	// blank, and the empty-password check then stops auto-login.
    	if (strSaveKey.equals("1")){
    		checkBoxSaveKey.setChecked(true);
    		editTextKey.setText(strKey);
    		}
    	else
    		checkBoxSaveKey.setChecked(false);
    	
    	if (strAutoLogin.equals("1"))
    		checkBoxAutoLogin.setChecked(true);
    	else
    		checkBoxAutoLogin.setChecked(false);
    	
    //-----------------------------------------------------
	//注册登录按钮点击事件
	//-----------------------------------------------------
    TextView buttonLogin=(TextView)findViewById(R.id.buttonLoginOk);
    TextView buttonCancel=(TextView)findViewById(R.id.buttonLoginCancel);
    progressBarWait.setVisibility(View.INVISIBLE);//隐藏转盘
    buttonLogin.setOnClickListener(new View.OnClickListener(){

    	@Override
    	public void onClick(View v) {
    		
    		// Values are re-read and trimmed on each click. The checkbox states become "1"/"0"
    		// strings, which checkLogin saves only after the server accepts the login.
    		strBh=editTextBh.getText().toString().trim();
    		strKey=editTextKey.getText().toString().trim();
    		strWygsBh=editTextWygsBh.getText().toString().trim();
    		if (checkBoxSaveKey.isChecked()==true)
    			strSaveKey="1";
    		else
    			strSaveKey="0";
    		if (checkBoxAutoLogin .isChecked()==true)
    			strAutoLogin="1";
    		else
    			strAutoLogin="0";
    		
    		// Checks run in order: network, company number, user number, password. The first
    		// failure shows a dialog and no request is sent.
    		if (!isOpenNetwork()){
    			new AlertDialog.Builder(LoginGsActivity.this)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("网络连接失败，请确认网络连接!")
				.setPositiveButton("确定", null)
				.create().show();
    		}
    		else {
    			if (strWygsBh .equals(""))
    			{
    				new AlertDialog.Builder(LoginGsActivity.this)
    				.setTitle("提示")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setMessage("公司编号不能为空")
    				.setPositiveButton("确定", null)
    				.create().show(); 
    			}
    			else  if (strBh.equals(""))
    			{
    				new AlertDialog.Builder(LoginGsActivity.this)
    				.setTitle("提示")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setMessage("用户编号不能为空")
    				.setPositiveButton("确定", null)
    				.create().show(); 
    			}
    			else  if (strKey.equals(""))
    			{
    				new AlertDialog.Builder(LoginGsActivity.this)
    				.setTitle("提示")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setMessage("密码不能为空")
    				.setPositiveButton("确定", null)
    				.create().show(); 
    			}
    			else{
    				// The spinner shown here is hidden again only by codes 5 and 6; on success the
    				// activity finishes instead.
    				Toast toast = Toast.makeText(LoginGsActivity.this, "正在登录，请稍候....!", Toast.LENGTH_SHORT );
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.show();
    				progressBarWait.setVisibility(View.VISIBLE);//显示转盘
    				//------------------------------------------------------
    				//检查登录
    				//------------------------------------------------------
    				checkLogin();
    				

    			}
    		}
    	}

    });
	//-----------------------------------------------------
	//注册取消按钮点击事件
	//-----------------------------------------------------
    buttonCancel.setOnClickListener(new View.OnClickListener(){

    	@Override
    	public void onClick(View v) {
    		// Closes the login screen without saving anything.
    		finish();
    	}

    });
    //-----------------------------------------------------
	//显示登录帮助提示
	//-----------------------------------------------------
    if (strShowHelp .equals("1"))
    {
		// Opens the help screen, tagged with login role "GS", before the auto-login check, so both
		// can start on the same launch.
		Intent intent = new Intent();
		Bundle bundle=new Bundle();
		bundle.putString("LoginRb", "GS");  
		intent.putExtras(bundle);
		intent.setClass(this, FirstActivity.class);
		startActivity(intent);
    }
	//-----------------------------------------------------
	//自动登录
	//-----------------------------------------------------
	if (strAutoLogin.endsWith("1"))
        {
        	// Auto-login repeats the click handler's checks on the restored field contents.
        	// Because stored flags are only "0" or "1", endsWith("1") behaves like equals here.
        	strBh=editTextBh.getText().toString().trim();
    		strKey=editTextKey.getText().toString().trim();
    		strWygsBh=editTextWygsBh.getText().toString().trim();
    		
    		if (!isOpenNetwork()){
    			new AlertDialog.Builder(LoginGsActivity.this)
    			.setTitle("提示")
    			.setIcon(android.R.drawable.ic_dialog_info)
    			.setMessage("网络连接失败，请确认网络连接!")
    			.setPositiveButton("确定", null)
    			.create().show();
    		}
    		else {
    			if (strWygsBh .equals(""))
    			{
    				new AlertDialog.Builder(LoginGsActivity.this)
    				.setTitle("提示")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setMessage("公司编号不能为空")
    				.setPositiveButton("确定", null)
    				.create().show(); 
    			}
    			else  if (strBh.equals(""))
    			{
    				new AlertDialog.Builder(LoginGsActivity.this)
    				.setTitle("提示")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setMessage("用户编号不能为空")
    				.setPositiveButton("确定", null)
    				.create().show(); 
    			}
    			else  if (strKey.equals(""))
    			{
    				new AlertDialog.Builder(LoginGsActivity.this)
    				.setTitle("提示")
    				.setIcon(android.R.drawable.ic_dialog_info)
    				.setMessage("密码不能为空")
    				.setPositiveButton("确定", null)
    				.create().show(); 
    			}
    			else{
    				Toast toast = Toast.makeText(LoginGsActivity.this, "正在登录，请稍候....!", Toast.LENGTH_SHORT );
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.show();
    				progressBarWait.setVisibility(View.VISIBLE);//显示转盘
    				//------------------------------------------------------
    				//检查登录
    				//------------------------------------------------------
    				checkLogin();
    			}
    		}
        }
}
/**
 * Inflates the shared main menu into the options menu.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
}
//---------------------------------------------------------------------
//--函数: isOpenNetwork()
//---------------------------------------------------------------------
public boolean isOpenNetwork() {
    // Returns true only when an active network exists, reports itself connected and is in the
    // CONNECTED state. A missing service, no active network or any exception gives false.
    try{
    ConnectivityManager connManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
    if(connManager != null) {
    	NetworkInfo info = connManager.getActiveNetworkInfo();
    	if (info != null && info.isConnected())
    	{
    		if (info.getState() == NetworkInfo.State.CONNECTED)
    		{
    			return true;
    		}
    	}    
    }
    }
    catch (Exception e){}
	return false;
}


//---------------------------------------------------------------------
//--函数: 提示有新版本，询问是否下载
//---------------------------------------------------------------------
private void showNoticeDialog(){ 
	// Reached through code 3 on the UI thread after a successful login. Both buttons continue: one
	// into the download, the other into the main screen with the current version.
	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	builder.setTitle("软件版本更新");
	builder.setMessage("检测到软件有最新版本V"+strNewVer +"\r\n请下载升级安装！"); 
	builder.setPositiveButton("下载升级", new DialogInterface.OnClickListener(){ 
	public void onClick(DialogInterface dialog, int which){ 
	dialog.dismiss(); 
	showDownloadDialog(); 
	} 
	}); 
	builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener(){ 
	public void onClick(DialogInterface dialog, int which){ 
		dialog.dismiss(); 
		showMainActivity();//以当前版本进入系统
		} 
	}); 
	builder.create().show(); 
} 
//---------------------------------------------------------------------
//---- 函数：显示下载进度框
//---------------------------------------------------------------------
private void showDownloadDialog(){ 
	// mProgress is bound before downloadApk starts, so code 1 messages update a bar that is
	// already shown. The cancel button only sets interceptFlag, and the worker thread notices it
	// on its next pass.
	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	builder.setTitle("软件升级下载进度"); 
	View dialogLayout = getLayoutInflater().inflate(R.layout.progress,null);
	builder.setView(dialogLayout);
	mProgress= (ProgressBar)dialogLayout.findViewById(R.id.progress); 
	builder.setPositiveButton("取消", new DialogInterface.OnClickListener(){ 
		public void onClick(DialogInterface dialog, int which){ 
		dialog.dismiss(); 
		interceptFlag = true; 
		} 
	});
	downloadDialog = builder.create(); 
	downloadDialog.show();
	downloadApk();  //开始下载
} 
//---------------------------------------------------------------------
//---- 函数：下载新版本安装包
//---------------------------------------------------------------------
private void downloadApk(){ 
	// Saves into a folder under external storage, creating it if needed, and overwrites any
	// earlier package file. Both end of stream and cancellation leave the loop and fall through to
	// code 2, while an IOException sends code 7.
	new Thread(){ 
		public void run(){ 
			try {
				String SDCardRoot=Environment.getExternalStorageDirectory().getPath(); 
				File dirFile=new File(SDCardRoot+"/wuyequan");
				if (!dirFile.exists()) {dirFile.mkdirs();}
				File file = new File(SDCardRoot+"/wuyequan/estateAndroid.apk");
				URL myFileUrl = new URL(strServerIp+"/download/estateAndroid.apk");
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setDoInput(true);
                conn.connect();
				int length = conn.getContentLength(); 
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte buf[] = new byte[1024]; 
				int count = 0; 
				while (true) { 
					int numread = is.read(buf); 
					if (numread == -1 || interceptFlag) {
						break; //读取完毕或点击取消时停止下载
					}
					count += numread;
					// Progress is computed from bytes read so far against the reported content
					// length: 512000 of 1024000 bytes gives (0.5)*100 = 50. A message is sent for
					// every chunk of up to 1024 bytes.
					progress =(int)(((float)count/length)*100); 
					//更新进度
					mHandler.sendEmptyMessage(1);
					fos.write(buf,0,numread);
				}
				
				is.close();
		        fos.close(); 
				//下载结束
				mHandler.sendEmptyMessage(2);
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(7); //下载失败
			} 
		} 
		}.start(); 
		} 
//---------------------------------------------------------------------
//---- 函数：安装新版本
//---------------------------------------------------------------------
private void installApk(){ 
	// Returns quietly if the package file is absent. A file whose signature does not match is
	// deleted, so it cannot be installed later. Otherwise the package is handed to the system
	// installer and this screen finishes.
	String SDCardRoot=Environment.getExternalStorageDirectory().getPath();
	File apkfile = new File(SDCardRoot+"/wuyequan/estateAndroid.apk"); 
	if (!apkfile.exists()) 
	{ return; } 
	if (!hasSameSignature(apkfile))
	{ apkfile.delete(); return; }
	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive"); 
	startActivity(i);
	finish();	//关闭当前界面
}	
//---------------------------------------------------------------------
//---- 函数：确认安装包与当前程序的包名及签名一致
//---------------------------------------------------------------------
private boolean hasSameSignature(File apkfile){
	try {
		PackageManager pm = getPackageManager();
		// Compares the signatures read from the archive file with those of the installed app. A
		// null archive, empty signature arrays or any exception gives false. Arrays.equals needs
		// the same count and order of signatures, and the package names must also match.
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
		PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| current.signatures == null || current.signatures.length == 0)
		{ return false; }
		return getPackageName().equals(archive.packageName)
				&& Arrays.equals(archive.signatures, current.signatures);
	} catch (Exception e) {
		return false;
	}
}
//---------------------------------------------------------------------
//--函数:   进入系统界面
//---------------------------------------------------------------------
private void showMainActivity(){
	
	// Only reached after checkLogin has parsed the server JSON, so the name and region fields are
	// filled. The extras pass the server address, credentials, role "GS" and the auto-login flag
	// to the main screen.
	Intent intent = new Intent();
	Bundle bundle=new Bundle();
	
	bundle.putString("ServerIp", strServerIp);  
	bundle.putString("Login_WygsBh", strWygsBh);  
	bundle.putString("Login_Bh", strBh);  
	bundle.putString("Login_Name", strName);  
	bundle.putString("Login_Key", strKey);  
	bundle.putString("Province", strProvince);  
	bundle.putString("City",  strCity);  
	bundle.putString("Area",  strArea);
	bundle.putString("LoginRb",  "GS");
	bundle.putString("AutoLogin",  strAutoLogin);//自动登录
	
	intent.putExtras(bundle);
	intent.setClass(this, MainGsActivity.class);
	startActivity(intent);
	// Finishing removes the login screen, so Back from the main screen does not return here.
	finish();
}	
//---------------------------------------------------------------------
//--函数: 检查登录，确认相关信息
//---------------------------------------------------------------------
private void checkLogin( ){
	// Sends the role, company number, user number and password as a UTF-8 form body. An exact
	// "login_fail" reply gives code 5. Any exception, including a network error, a missing JSON
	// key or a non-numeric version, gives code 6.
	new Thread( ) {
	public void run() {
	try {
	String baseUrl =strServerIp +"/loginAction!MobileLoginGs.action";
	//用户编号和密码放在表单中提交，不出现在网址里
	List<NameValuePair> listPair = new ArrayList<NameValuePair>();
	listPair.add(new BasicNameValuePair("rb", "1"));
	listPair.add(new BasicNameValuePair("wygsbh", strWygsBh));
	listPair.add(new BasicNameValuePair("loginbh", strBh));
	listPair.add(new BasicNameValuePair("loginkey", strKey));
	HttpPost httpPost = new HttpPost(baseUrl);
	httpPost.setEntity(new UrlEncodedFormEntity(listPair, "UTF-8"));
	HttpClient httpClient = new DefaultHttpClient();
	// postInvalidate can be called off the UI thread; it queues a redraw of the content view.
	findViewById(android.R.id.content).postInvalidate();
	HttpResponse httpResponse = httpClient.execute(httpPost);
	String resultString =EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
	if (resultString.equals("login_fail"))
	{
		mHandler.sendEmptyMessage(5);
	}
	else
	{
		//------------------------------------------------------
		//保存用户参数
		//------------------------------------------------------
		SharedPreferences share=getSharedPreferences("wuyequan", MODE_PRIVATE);	//初始化参数文件
        SharedPreferences.Editor editor=share.edit();
        editor.putString("wygsbh", strWygsBh);
        editor.putString("gsloginbh", strBh);
        // The password is kept only when save-password was checked; otherwise it is cleared.
        // Setting showhelp to "0" skips the help screen on later launches.
        if (strSaveKey.equals("1"))
        	editor.putString("gsloginkey", strKey);
        else
        	editor.putString("gsloginkey", "");
        editor.putString("showhelp", "0");
        editor.putString("gssavekey", strSaveKey);
        editor.putString("gsautologin", strAutoLogin);
        // Preferences are saved before the JSON is parsed, so a reply that later fails to parse
        // still leaves the new values stored.
        editor.commit();
		//------------------------------------------------------

		//-------json解析-----------------------------------------
		JSONObject jsonResult=new JSONObject(resultString);
		strProvince =jsonResult.getString("sProvince");		//获得省份
		strCity =jsonResult.getString("sCity");				//获得城市
		strArea =jsonResult.getString("sArea");				//获得县区
		strName =jsonResult.getString("sName");				//获得用户名
		strNewVer=jsonResult.getString("sVer");				//获得版本号
		// Trimming and replacing a blank value with "0" keeps parseDouble from failing on a blank
		// version and means a missing version never triggers an upgrade.
		strNewVer =strNewVer.trim();							//防止版本处理出错
		if (strNewVer.equals("")) {strNewVer="0";}
		
		//----比较当前版本与最新版本------------------
		if (Double.parseDouble(strVer)<Double.parseDouble(strNewVer))
		{
			// A server version above strVer, such as "2.05" against "2.04", asks about upgrading;
			// an equal or lower one goes straight to the main screen.
			mHandler.sendEmptyMessage(3);//询问是否更新
			
		}
		else
		{
			mHandler.sendEmptyMessage(4);//直接进入系统
		}		

	}
	} catch (Exception e) {
	e.printStackTrace();
	mHandler.sendEmptyMessage(6);
	}
	}
	}.start();
}
}
