/*
 * Builds the main menu screen for one plot after login, from the login data carried in the
 * launching Intent's extras. A worker thread fetches the user's module permissions. When the
 * Handler receives code 7, those permissions are laid out as a three-column grid of buttons, and
 * each button opens another activity with the login data. A Timer polls the server every minute
 * for pending counts; the results come back through mHandler and drive button badges, a first
 * toast and later system notifications. Network work runs on plain threads and reaches the UI only
 * through mHandler, while the fields, chiefly strQxList and the count strings, are the shared
 * state. GetAd, DisplayAd, getFileUri and GetMkAd load, cache and look up advertisement data, and
 * exitApp stops polling and clears the notification before finishing.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding the session fields for one login: server address, user, plot and location
 * strings, the permission table, ad tables and the latest pending counts.
 */
@SuppressLint({ "HandlerLeak", "SdCardPath", "SimpleDateFormat" })
public class MainWyActivity extends Activity {
	// Container to which SetMenu appends one horizontal row per three menu cells.
	LinearLayout     layoutMain ;

	// Title bar text, set to the plot name from the extras.
	TextView        textTitle;    
	ImageView       imageViewLeft,imageViewRight ;
	
	// Used to post and cancel the single new-message notification, whose id is the launcher icon
	// resource.
	NotificationManager notificationManager ;
	
	// mTimerMsg drives the one-minute count polling; onDestroy and exitApp cancel it along with
	// its task.
	private Timer     mTimerAd,mTimerMsg;
	private Handler   mHandler ;
	private TimerTask mTimerTaskAd,mTimerTaskMsg;
	// The system menu popup; it is dismissed and rebuilt on every press of the right title button.
	PopupWindow popupWindow ;
	
	// Session strings copied from the Intent extras. strWebmsg through strCgdg hold six pending
	// counts as decimal text, which checkMsg overwrites and SetNewFlag parses. strAutoLogin is "0"
	// when auto-login is off, and strLoginRb selects the "GS" or "WY" behaviour.
	String    strServerIp,strBh,strName,strKey,strWygsBh,strPlotBh,strPlotMc,strProvince,
	          strCity,strArea,strWebmsg,strBxdg,strTsdg,strFwsq,strFkdg,strCgdg,strAutoLogin,
	          strLoginRb;
	// Permission table with 100 rows of 9 columns, filled by GetZgqx. A row whose column 0 is ""
	// ends the list for SetMenu and GetMkRight. The columns are: module number, label, rbmc, icon,
	// rn, re, rd, rt, rs.
	String[][] strQxList                     = new String[100][9];
	// Counts last announced by notification. SetNewFlag compares the new counts with these to
	// decide whether to notify again.
	int       nPrevWebmsg,nPrevBxdg,nPrevTsdg,nPrevFwsq,nPrevFkdg,nPrevCgdg ;
	// Set by SetMenu when the matching module button exists. SetNewFlag touches a button and
	// reports its count only when its flag is true.
	boolean   bQxBxdg,bQxTsdg,bQxFwsq,bQxFkdg,bQxCgdg ;
	// Buttons whose backgrounds SetNewFlag swaps between the normal and "new" drawables; SetMenu
	// assigns them.
	Button    buttonWebmsg,buttonBxdg,buttonTsdg,buttonFwsq,buttonFkdg,buttonCgdg ;

	// Every ad from the last GetAd reply as {adbh, fj, url}, filled from index 0; the first row
	// with an empty adbh ends the list for GetMkAd.
	String[][] strAd                          = new String[100][3];
	// Output of GetMkAd: the attachment name and link of the matched ad, or "" for both when
	// nothing matches.
	String     strMkAdFj,strMkAdUrl ;
	// Rotation positions for DisplayAd. The current values are 1-based, so the row shown is cur-1;
	// the max values count the rows filled in strIndexAd and strLoginAd.
	int        nIndexAdCur,nIndexAdMax,nLoginAdCur,nLoginAdMax ;
	
	// Ads whose adbh starts with "LOGIN" (except LOGIN001), packed from index 0.
	String[][] strLoginAd                     = new String[10][3];
	// Ads whose adbh starts with "FLASH", packed from index 0.
	String[][] strIndexAd                     = new String[10][3];
	
	// True only after GetAd has parsed a full reply; GetMkAd returns nothing while it is false.
	boolean    bGetAd                         = false ;
	// Time of the last unconfirmed Back press, used for the two-second double-press exit.
	private long                  mExitTime   = 0 ;
	// While true, the next non-empty count summary is shown as a toast instead of a notification.
	boolean bFirstMsg                         = true ;
	
	// Reads the session from the extras, wires the title buttons, creates the Handler, starts the
	// one-minute count polling and requests the permission list. The menu grid appears only later,
	// when GetZgqx posts code 7.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainwy);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		layoutMain      = (LinearLayout)   findViewById(R.id.layoutMain);
		
	    // The extras must contain every key read here. getString returns null for a missing key,
	    // and the later equals calls on strLoginRb and strAutoLogin then throw.
	    Bundle bundle = getIntent().getExtras();   	  
	    strServerIp  = bundle.getString("ServerIp");
	    strBh        = bundle.getString("Login_Bh") ;
	    strName      = bundle.getString("Login_Name") ;
	    strKey       = bundle.getString("Login_Key");
	    strWygsBh      = bundle.getString("Login_WygsBh") ;
	    strPlotBh    = bundle.getString("Login_PlotBh") ;
	    strPlotMc    = bundle.getString("Login_PlotMc") ;
	    strProvince  = bundle.getString("Province") ;
	    strCity      = bundle.getString("City") ;
	    strArea      = bundle.getString("Area") ;
	    strWebmsg    = bundle.getString("Webmsg") ;
	    
	    strBxdg      = bundle.getString("Bxdg") ;
	    strTsdg      = bundle.getString("Tsdg") ;
	    strFwsq      = bundle.getString("Fwsq") ;
	    strFkdg      = bundle.getString("Fkdg") ;
	    strCgdg      = bundle.getString("Cgdg") ;

	    strAutoLogin = bundle.getString("AutoLogin") ;
	    strLoginRb   = bundle.getString("LoginRb") ;
	    
	    // With the previous counts at 0, the first notification after the first toast fires
	    // whenever any current count is non-zero.
	    nPrevWebmsg  = 0 ;
	    nPrevBxdg    = 0 ;
	    nPrevTsdg    = 0 ;
	    nPrevFwsq    = 0 ;
	    nPrevFkdg    = 0 ;
	    nPrevCgdg    = 0 ;

	    // No module is assumed permitted until SetMenu builds its button, so SetNewFlag skips
	    // every optional button before that.
	    bQxBxdg      = false ;
	    bQxTsdg      = false ;
	    bQxFwsq      = false ;
	    bQxFkdg      = false ;
	    bQxCgdg      = false ;
	    
	    textTitle  = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(strPlotMc);

	    // The left button closes the screen only for a "GS" login; for other kinds the click does
	    // nothing and the default icon stays.
	    ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
	    buttonClose.setOnClickListener(new OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{
	    		if( strLoginRb.equals("GS") ) finish();
	    	}
	    });
	    if( strLoginRb.equals("GS") ) buttonClose.setImageResource(R.drawable.back);
	    
	    final ImageButton buttonRight = (ImageButton)findViewById(R.id.imageButtonRight);
	    buttonRight.setOnClickListener(new OnClickListener() 
	    {
	    	public void onClick(View v) 
	    	{ 
	    		// Any popup still shown is dismissed first, so at most one exists at a time.
	    		if( popupWindow != null ) { popupWindow.dismiss(); popupWindow = null ; } 
	    		
	    		// Popup sizes are given in dp and converted with the display density; for example,
	    		// at density 2.0 the popup is 260 by 90 or 260 by 200 pixels.
	    		DisplayMetrics dm = new DisplayMetrics();
	    	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	    float scale = dm.density ;

	           	View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenusys, null, false);  
	           	// With auto-login off only the change-password row is shown, so the popup is 45 dp
	           	// tall; otherwise the cancel-auto-login row is visible as well and the height is
	           	// 100 dp.
	           	if( strAutoLogin.equals("0") )
                    popupWindow = new PopupWindow(
                                  popupWindow_view, (int)(130*scale), (int)(45*scale), true);  
	           	else	           	
	                popupWindow = new PopupWindow(
                                  popupWindow_view, (int)(130*scale), (int)(100*scale), true);  
                // On older platform versions a PopupWindow reacts to outside touches and the Back
                // key only when it has a background, so an empty drawable is supplied.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());  
                // Drops the popup below the pressed button, 7 dp lower.
                popupWindow.showAsDropDown(v,0,(int)(7*scale));  

                popupWindow.setFocusable(true);  
                popupWindow.setOutsideTouchable(true);  
                popupWindow.update();

                // Each popup row dismisses the popup before acting, so the new activity or the
                // preference change never leaves the popup on screen.
                LinearLayout menuButtonChgkey = (LinearLayout)popupWindow_view.findViewById(R.id.menuChgkey); 
                menuButtonChgkey.setOnClickListener(new Button.OnClickListener(){             	
                public void onClick(View v)   
                {   
                    popupWindow.dismiss();
                    chgKey() ; 
                }   
                }); 
                
                LinearLayout menuButtonAuto = (LinearLayout)popupWindow_view.findViewById(R.id.menuAuto); 
                menuButtonAuto.setOnClickListener(new Button.OnClickListener(){             	
                 public void onClick(View v)   
                 {   
                     popupWindow.dismiss();
                     cancelAutoLogin() ; 
                 }   
                }); 
                
                // Hidden rather than removed, so the 45 dp height chosen above fits the single
                // remaining row.
                if( strAutoLogin.equals("0") ) menuButtonAuto.setVisibility(View.GONE);	        	            	
	    	}
	    });
	    // The system menu button is shown only for "WY" logins. INVISIBLE keeps its space in the
	    // title bar layout.
	    if( !strLoginRb.equals("WY") ) buttonRight.setVisibility(View.INVISIBLE);	    
	        
		// This Handler is created on the UI thread, so worker threads post results here. Codes: 3
		// is ad load failure, 4/5 carry index/login image Uris, 6 is refreshed counts, 7 is
		// permissions loaded, 8 is permission load failure.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {				
				case   1: break;
				
				case   2:  break ;
				
				// Code 3 comes from GetAd when the request or parsing fails.
				case   3: Toast.makeText(MainWyActivity.this,"获取广告失败!", Toast.LENGTH_LONG).show(); break ;
				
				case   4: break ;
				
				case   5: break ;

				// 菜单未生成前(权限未取得)不刷新标记，取得权限后的7会用最新的数目刷新
				case   6: if( buttonWebmsg != null ) SetNewFlag() ; break ;
				
				// SetMenu must run before SetNewFlag. SetNewFlag writes to buttonWebmsg and the
				// other buttons, which only SetMenu assigns.
				case   7: SetMenu() ; SetNewFlag() ; break ;
				
				// Code 8 comes from GetZgqx when the permission request or parsing fails; no menu
				// is built in that case.
				case   8: Toast.makeText(MainWyActivity.this,"获取数据失败，请重试!", Toast.LENGTH_LONG).show(); break ;
				
				default:break;
				}
				super.handleMessage(msg);
			}
		};

		mTimerAd = new Timer(); 
		mTimerTaskAd = new TimerTask() { 
			@Override 
			public void run() {
				mHandler.sendEmptyMessage(1);
			} 
		};

		// Each run starts checkMsg, which does its network work on a new thread, so the Timer
		// thread is never blocked by the request.
		mTimerMsg = new Timer(); 
		mTimerTaskMsg = new TimerTask() { 
			@Override 
			public void run() {
				checkMsg() ;
			} 
		};   
		// First poll after 60 000 ms, then every 60 000 ms until the timer is cancelled.
		mTimerMsg.schedule(mTimerTaskMsg, 1000*60, 1000*60);  
		
		// 获取主菜单权限
		GetZgqx();
	}
	
	// Adds three items under fixed ids that onOptionsItemSelected switches on; only the label of
	// the exit item depends on the login kind.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if( strLoginRb.equals("WY") )
		    menu.add(0, 8888, 0, R.string.button_exit);
		else
			menu.add(0, 8888, 0, R.string.button_exitplot);
		menu.add(0, 9999, 0, R.string.button_chgkey);
		menu.add(0, 7777, 0, R.string.button_cancelautologin);
		return true;
	}

	// Exits, opens password change, or turns off auto-login. The base implementation's result is
	// returned in every case.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 8888:// 退出
			exitApp();
			break;

		case 9999:// 修改登录密码
			chgKey();
			break;

		case 7777:// 取消自动登录
			cancelAutoLogin();
			break;
		
		}
		return super.onOptionsItemSelected(item);

	}
	
	// Consumes the Back key. The first press shows a hint and records the time, and a second press
	// within 2000 ms exits.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean bReturn = false ;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{ 
			// Example: a press at time t shows the hint; a press at t+1500 calls exitApp, while a
			// press at t+2500 shows the hint again. Because mExitTime starts at 0, the first press
			// always shows the hint.
			if( System.currentTimeMillis()-mExitTime > 2000 )
			{
	            Toast.makeText(MainWyActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();  
	            mExitTime = System.currentTimeMillis();				
			}
			else exitApp();
			
			// Returning true stops the default Back handling, so the activity never finishes
			// through the base class.
			bReturn = true ;			
		} 
		else bReturn = super.onKeyDown(keyCode, event); 		

		return bReturn ;
	}
		
	/**
     * 获取广告列表
     */	
	public void GetAd()
	{
        // Runs the ad request on a new thread. The ad tables are rewritten there while other code
        // may read them, and the result is signalled with code 2 on success or 3 on failure.
        new Thread() {
            public void run() {
               try {
              	   // Cleared first, so GetMkAd finds no ads while loading and after a failed load.
              	   bGetAd = false ;
             	   // 转码
               	   String strTmpProvince = URLEncoder.encode(strProvince,"UTF-8");
               	   strTmpProvince        = URLEncoder.encode(strTmpProvince,"UTF-8");
             	   String strTmpCity     = URLEncoder.encode(strCity,"UTF-8");
               	   strTmpCity            = URLEncoder.encode(strTmpCity,"UTF-8");
             	   String strTmpArea     = URLEncoder.encode(strArea,"UTF-8");
               	   strTmpArea            = URLEncoder.encode(strTmpArea,"UTF-8");               	   
            	   
                   String baseUrl = strServerIp+"/adtfAction!MobileListAd.action?plotbh="+strPlotBh+
           			                "&province="+strTmpProvince+"&city="+strTmpCity+"&area="+strTmpArea ;
                   HttpGet httpGet         = new HttpGet(baseUrl);                	
                   HttpClient httpClient   = new DefaultHttpClient();
                   HttpResponse httpResponse = httpClient.execute(httpGet);
                   String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
                	
                   // The reply must be a JSON array of objects, each with adbh, fj and url; a
                   // missing key throws and leads to code 3.
                   JSONArray jsonArray  = new JSONArray(resultString);
                   // All three tables are blanked before refilling, so ads from a previous load do
                   // not remain after the new entries.
                   for(int i = 0 ; i < strAd.length; i++)
                   {
                	   strAd[i][0] = "" ;
                	   strAd[i][1] = "" ;
                	   strAd[i][2] = "" ;
                   }
                   for(int i = 0 ; i < 10; i++)
                   {
                	   strLoginAd[i][0] = "" ;
                	   strLoginAd[i][1] = "" ;
                	   strLoginAd[i][2] = "" ;
                	   
                	   strIndexAd[i][0] = "" ;
                	   strIndexAd[i][1] = "" ;
                	   strIndexAd[i][2] = "" ;
                   }
                   // Both counters restart at zero and are increments as matching ads are packed
                   // into their tables.
                   nLoginAdMax = 0 ;
                   nIndexAdMax = 0 ;
                   for(int i = 0 ; i < jsonArray.length(); i++)
                   {                     
                      JSONObject jsonobject = jsonArray.getJSONObject(i);
          	          // This local strBh hides the login number field of the same name inside the
          	          // loop.
          	          String     strBh      = jsonobject.getString("adbh").trim();
          	          String     strFj      = jsonobject.getString("fj").trim();
          	          String     strUrl     = jsonobject.getString("url").trim(); 
          	          
          	          strAd[i][0] = strBh ;
          	          strAd[i][1] = strFj ;
          	          strAd[i][2] = strUrl ;
          	          
          	          // Sorting uses the first five characters of adbh; LOGIN001 stays only in
          	          // strAd, where GetMkAd finds it by its full eight-character code.
          	          if( strBh.substring(0,5).equals("LOGIN") && !strBh.equals("LOGIN001") )
          	          {
          	        	  strLoginAd[nLoginAdMax][0] = strBh ;
          	        	  strLoginAd[nLoginAdMax][1] = strFj ;
          	        	  strLoginAd[nLoginAdMax][2] = strUrl ;          	        	  
          	        	  nLoginAdMax++;
          	          }
          	          else if( strBh.substring(0,5).equals("FLASH") )
          	          {
          	        	  strIndexAd[nIndexAdMax][0] = strBh ;
          	        	  strIndexAd[nIndexAdMax][1] = strFj ;
          	        	  strIndexAd[nIndexAdMax][2] = strUrl ;          	        	  
          	        	  nIndexAdMax++;
          	          }                	          
                   }                
                   // Set only after every row has been stored, so GetMkAd never sees a partly
                   // filled table as complete.
                   bGetAd = true ;
                   mHandler.sendEmptyMessage(2) ;
               } catch (Exception e) { 
            	   e.printStackTrace();
                   mHandler.sendEmptyMessage(3);
               } 
            }
        }.start(); 		
	}
	
	/**
     * 获取新信息标记 
     */	
	private void checkMsg()
	{
        // Polls the six pending counts on a new thread and posts code 6; on any exception the
        // stack trace is printed and the previous counts are kept.
        new Thread() {
            public void run() {
               try {
                   // Counts are requested for this plot and login number.
                   String baseUrl = strServerIp+"/checkMsgAction!MobileCheckWyMsg.action?plotbh="+strPlotBh+"&loginbh="+strBh ;
                   HttpGet httpGet         = new HttpGet(baseUrl);                	
                   HttpClient httpClient   = new DefaultHttpClient();
                   HttpResponse httpResponse = httpClient.execute(httpGet);
                   String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
                   
                   JSONObject jsonResult = new JSONObject(resultString);
                   // Counts are stored as strings exactly as received; SetNewFlag later parses
                   // them as integers.
                   strWebmsg = jsonResult.getString("iWebmsg");
                   strBxdg   = jsonResult.getString("iBxdg");
                   strTsdg   = jsonResult.getString("iTsdg");
                   strFwsq   = jsonResult.getString("iFwsq");
                   strFkdg   = jsonResult.getString("iFkdg");
                   strCgdg   = jsonResult.getString("iCgdg");
                   // Code 6 updates the badges only if the menu already exists; otherwise the code
                   // 7 path applies these counts once the menu is built.
                   mHandler.sendEmptyMessage(6) ;               	
               } catch (Exception e) { 
                   e.printStackTrace();
               } 
            }
        }.start(); 		
	}
	
	/**
     * 轮换显示广告图片
     */	
	public void DisplayAd()
	{	   
	   try {
		       // Advances each rotation position through 1..max and wraps to 1. Example with max
		       // 3: 0→1→2→3→1. With max 0 the position becomes 1, but no download is started
		       // below.
		       if( nLoginAdCur < nLoginAdMax ) nLoginAdCur++; else nLoginAdCur = 1 ;
		       if( nIndexAdCur < nIndexAdMax ) nIndexAdCur++; else nIndexAdCur = 1 ;
			   
	           // Each image is fetched on its own thread because getFileUri may download over the
	           // network. The Uri, or null, goes back in msg.obj with code 4 for index ads and
	           // code 5 for login ads.
	           if( nIndexAdMax >= 1 )
	           {
		          new Thread() {
		                 public void run() {
		                 Message msg = new Message();
		                 msg.what = 4;
		 	   	         // The image address is the server's adtffj path plus the ad's attachment
		 	   	         // name; the same name is used as the cache file name.
		 	   	         String strImageUrlLeft = strServerIp+"/adtffj/"+strIndexAd[nIndexAdCur-1][1] ;
		                 msg.obj = getFileUri(strImageUrlLeft,strIndexAd[nIndexAdCur-1][1]);
		                 mHandler.sendMessage(msg);
		                 }
		          }.start();			               
	           }
	        
	            if( nLoginAdMax >= 1 )
	            {
                   new Thread() {
                      public void run() {
          	               Message msg = new Message();
          	               msg.what = 5;
          	        	   String strImageUrlRight = strServerIp+"/adtffj/"+strLoginAd[nLoginAdCur-1][1] ;
                           msg.obj = getFileUri(strImageUrlRight,strLoginAd[nLoginAdCur-1][1]);
                           mHandler.sendMessage(msg);
                      }
                   }.start();		       
	            }
	   }
	   catch(Exception e){}		
	}
	
	/**
     *  刷新新消息标记并提示
     */	
	public void SetNewFlag()
	{
		// Updates each permitted button's badge from the current counts and builds a text summary
		// of the non-zero counts. The summary is shown as a toast the first time; after that a
		// notification is posted only when some count has changed since the last notification.
		String strMsg = "";	    
		
		// Integer.parseInt throws NumberFormatException for a count that is not a decimal integer.
		int nOrgWebmsg = Integer.parseInt(strWebmsg);
		int nOrgBxdg   = Integer.parseInt(strBxdg);
		int nOrgTsdg   = Integer.parseInt(strTsdg);
		int nOrgFwsq   = Integer.parseInt(strFwsq);
		int nOrgFkdg   = Integer.parseInt(strFkdg);
		int nOrgCgdg   = Integer.parseInt(strCgdg);
		
	    // The message count has no permission flag; its button exists once SetMenu has run, because
	    // row 101 is always added.
	    if( !strWebmsg.equals("0") )
	    {
	    	strMsg += "未读站内短信:"+strWebmsg+" 条\r\n";
	    	buttonWebmsg.setBackgroundResource(R.drawable.webmsgnew);
	    }
	    else buttonWebmsg.setBackgroundResource(R.drawable.webmsg);
	    
	    // Each optional count is reported only when its module button exists; a non-zero count
	    // without permission still enters the change comparison below but not the text.
	    if( bQxBxdg )
	    {
	        if( !strBxdg.equals("0") ) 
	        {
	        	strMsg += "未受理报修:"+strBxdg+" 个\r\n";
	        	buttonBxdg.setBackgroundResource(R.drawable.bxdgnew);
	        }
	        else buttonBxdg.setBackgroundResource(R.drawable.bxdg);
	    }	
	    if( bQxTsdg )
	    {
	        if( !strTsdg.equals("0") )
	        {
	        	strMsg += "未受理投诉:"+strTsdg+" 张\r\n";
	        	buttonTsdg.setBackgroundResource(R.drawable.tsdgnew);
	        }
	        else buttonTsdg.setBackgroundResource(R.drawable.tsdg);
	    }	
	    if( bQxFwsq )
	    {
	        if( !strFwsq.equals("0") ) 
	        {
	        	strMsg += "未受理服务请求:"+strFwsq+" 张\r\n";
	        	buttonFwsq.setBackgroundResource(R.drawable.fwsqnew);
	        }
	        else buttonFwsq.setBackgroundResource(R.drawable.fwsq);
	    }	
	    if( bQxFkdg )
	    {
	        if( !strFkdg.equals("0") ) 
	        {
	        	strMsg += "待审批付款单:"+strFkdg+" 张\r\n";
	        	buttonFkdg.setBackgroundResource(R.drawable.fkdgnew);
	        }
	        else buttonFkdg.setBackgroundResource(R.drawable.fkdg);
	    }	
	    if( bQxCgdg )
	    {
	        if( !strCgdg.equals("0") ) 
	        {
	        	strMsg += "待审批采购单:"+strCgdg+" 张\r\n";
	        	buttonCgdg.setBackgroundResource(R.drawable.cgdgnew);	        	
	        }
	        else buttonCgdg.setBackgroundResource(R.drawable.cgdg);
	    }
	    // An empty summary changes nothing: no toast, no notification, and the previous counts
	    // stay as they were.
	    if( !strMsg.equals("") )
	    {    	
	    	// The first summary sets nothing in the previous counts. Example: webmsg 3 shows a
	    	// toast; a minute later, 3 differs from the stored 0, so a notification fires and 3 is
	    	// stored; a further 3 then stays silent.
	    	if( bFirstMsg )
	    	{
	    		bFirstMsg = false ;
	    		Toast toast = Toast.makeText(MainWyActivity.this, strMsg, Toast.LENGTH_LONG) ;
        	    toast.setGravity(Gravity.CENTER, 0, 0);
        	    toast.show() ;	
	    	}
	    	else
	    	{
	    		// Any one of the six counts changing is enough. Example: counts 2, then 0, then 2
	    		// produce no second notification, because the 0 poll had an empty summary and
	    		// never replaced the stored 2.
	    		if( nOrgWebmsg != nPrevWebmsg || nOrgBxdg != nPrevBxdg || nOrgTsdg != nPrevTsdg ||
	    			   nOrgFwsq != nPrevFwsq || nOrgFkdg != nPrevFkdg || nOrgCgdg != nPrevCgdg  )
	    		{
	    	    	nPrevWebmsg  = nOrgWebmsg ;
	    	    	nPrevBxdg    = nOrgBxdg ;
	    	    	nPrevTsdg    = nOrgTsdg ;
	    	    	nPrevFwsq    = nOrgFwsq ;
	    	    	nPrevFkdg    = nOrgFkdg ;
	    	    	nPrevCgdg    = nOrgCgdg ;
	    	    	
		       		// Notifications use the launcher icon id, so cancelling it first replaces the
		       		// earlier one instead of adding a second.
		       		notificationManager.cancel(R.drawable.ic_launcher);
		       		
		    		// Built with the Notification constructor and setLatestEventInfo, which take
		    		// the icon, ticker text and time, then the title, text and tap action.
		    		Notification notification=new Notification(R.drawable.ic_launcher,"物业圈",System.currentTimeMillis());
		    		notification.defaults = Notification.DEFAULT_SOUND ;
		    		// Default sound, and the notification is removed when tapped.
		    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    		
		    		// Tapping relaunches this activity with the same Intent, so the new instance
		    		// receives the same login extras.
		    		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, this.getIntent(), 0);
		    		notification.setLatestEventInfo(this, "最新消息", strMsg, contentIntent);
		 
		    		notificationManager.notify(R.drawable.ic_launcher, notification);	    			
	    		}	    	   
	    	}
	    }	    
	}		
	
	/**
     * 下载广告图片到SD卡并返回其Uri
     */	
	public Uri getFileUri(String url,String filename)
	{
		// Returns a file Uri for the cached copy of an ad image, downloading it first if no file
		// of that name exists; returns null when storage is not mounted, the name leads outside
		// the cache folder, or the download fails.
		Uri uri = null ;
		
        // Images are cached under wuyequan/adtffj on external storage, and the folder is created
        // on first use.
        String strDir  = Environment.getExternalStorageDirectory().getPath();
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
        {
        	File dirFile = new File(strDir+"/wuyequan/adtffj");
        	if(!dirFile.exists())
        	{
        		dirFile.mkdirs();
        	}
        	File file=new File(strDir+"/wuyequan/adtffj/"+filename);
        	// Rejects names that resolve outside the cache folder, for example "../x.png".
        	if( !isInsideDir(dirFile, file) ) return uri ;
        	
        	// An existing file of that name is returned as is, without checking the server, so an
        	// image stays cached until the file is deleted.
        	if( file.exists() )
        	{
        		uri = Uri.fromFile(file);
        	}
        	else
        	{
                try {
                	URL myFileUrl = new URL(url);
    	        	HttpURLConnection conn;
    	        	conn = (HttpURLConnection) myFileUrl.openConnection();
    	        	// Only connecting is limited to 5000 ms; no read timeout is set.
    	        	conn.setConnectTimeout(5000);
    	        	conn.setDoInput(true);
    	        	conn.connect();
    	        	
    	            InputStream is = conn.getInputStream();
    	            FileOutputStream fos = new FileOutputStream(file);
    	            byte[] buffer = new byte[1024];
    	            int len = 0;
    	            // Copies the response body into the file in chunks of up to 1024 bytes until
    	            // read returns -1.
    	            while((len = is.read(buffer))!=-1){
    	                fos.write(buffer, 0, len);
    	            }
    	            is.close();
    	            fos.close(); 
    	            uri = Uri.fromFile(file);
				} catch (IOException e) { 
                    e.printStackTrace();
				}
        	}
        }
        else Toast.makeText(MainWyActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();  
                            
        // uri stays null on every failure path, and callers pass it on in the message as received.
        return uri;
	}
	
	// Reports whether file's canonical path lies below dir's. The separator is appended so that a
	// sibling such as adtffj2/x does not match the prefix adtffj; if a canonical path cannot be
	// resolved, the answer is false.
	private static boolean isInsideDir(File dir, File file)
	{
		try {
			String strBase = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 当Activity从后台重新回到前台被重新显示的时候
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Page statistics are reported to StatService in pairs: onResume here and onPause below.
		StatService.onResume(this);
	}

	/**
	 * 当前Activity跳转到其它Activity或被退出的时候
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * 界面销毁时停止定时检查新信息
	 */
	@Override
	protected void onDestroy() {
		// Stops the count polling so the Timer thread does not keep calling checkMsg after the
		// screen is gone; both fields are nulled so a later exitApp skips them.
		if( mTimerMsg != null ) { mTimerMsg.cancel(); mTimerMsg = null ; }
		if( mTimerTaskMsg != null ) { mTimerTaskMsg.cancel(); mTimerTaskMsg = null ; }
		super.onDestroy();
	}
		
	/**
     * 查找模块对应的广告
     */	
	public void GetMkAd(String strBh)
	{
	   // Finds the first ad for a module code and stores its attachment and link in strMkAdFj and
	   // strMkAdUrl. Both stay "" when ads are not loaded or nothing matches.
	   strMkAdFj  = "" ;
	   strMkAdUrl = "" ;
	   if( bGetAd )
	   {
          for(int i = 0 ; i < strAd.length; i++)
          {
       	     // The first row with an empty adbh marks the end of the ads from the last load.
       	     if( strAd[i][0].equals("") ) break ;
       	     // LOGIN001 is matched on the first eight characters; any other code is compared with
       	     // the first five characters of adbh, so the caller passes a five-character prefix
       	     // such as "FLASH".
       	     if( strBh.equals("LOGIN001") )
       	     {
       	    	 if( strAd[i][0].length() >= 8 && strAd[i][0].substring(0,8).equals(strBh) )
       	    	 {
             	    strMkAdFj  = strAd[i][1] ;
             	    strMkAdUrl = strAd[i][2] ;
             	    break ;
       	    	 }
       	     }
       	     else
       	     {      
       	    	if( strAd[i][0].substring(0,5).equals(strBh) )
          	    {
          	       strMkAdFj  = strAd[i][1] ;
          	       strMkAdUrl = strAd[i][2] ;
          	       break ;
          	    }
       	     }
          }
	   }	
	}
	
	/**
     * 获取菜单模块权限
     */	
	private void GetZgqx()
	{
	    // Loads the permission list on a new thread into strQxList, keeps the modules this screen
	    // knows, appends seven fixed modules and posts code 7; any exception posts code 8 instead.
	    new Thread() 
	    {
	        public void run() 
	        {
	           try 
	           {
	        	   // Permissions are requested for this plot and login number.
	        	   String baseUrl = strServerIp+"/zgqxAction!MobileListZgqx.action?plotbh="+strPlotBh+"&loginbh="+strBh ;
	               HttpGet httpGet = new HttpGet(baseUrl);                	
	               HttpClient httpClient = new DefaultHttpClient();
	               HttpResponse httpResponse = httpClient.execute(httpGet);
	               String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	            	            
	               // Every row is blanked first, so the empty column 0 after the last written row
	               // ends the list for SetMenu and GetMkRight.
	               for(int i = 0 ; i < 100; i++)
	               {
	                  strQxList[i][0] = "";
	                  strQxList[i][1] = "";
	                  strQxList[i][2] = "";
	                  strQxList[i][3] = "";
	                  strQxList[i][4] = "";
	                  strQxList[i][5] = "";
	                  strQxList[i][6] = "";
	                  strQxList[i][7] = "";
	                  strQxList[i][8] = "";
	               }
	               int      m = 0 ;
	               // Module numbers SetMenu has buttons for; server entries with any other mkbh
	               // are dropped. Rows keep the server's order, with m counting those kept.
	               String[] strMkList = {"1","2","4","5","6","9","12","13","25","28","29","30","57","61","70"};
	               JSONArray jsonArray = new JSONArray(resultString);
	               for(int i = 0 ; i < jsonArray.length(); i++)
	               {
	                  JSONObject jsonobject = jsonArray.getJSONObject(i);

	          	      String strMkbh = jsonobject.getString("mkbh").trim() ;

	          	      for(int j = 0 ; j < strMkList.length ; j++)
	          	      {
	          	    	  // The listed numbers are distinct, so each server entry is stored at
	          	    	  // most once, but two server entries with the same mkbh give two rows.
	          	    	  if( strMkbh.equals(strMkList[j]) )
	          	    	  {
	    	          	      strQxList[m][0] = jsonobject.getString("mkbh").trim();
	    	          	      strQxList[m][1] = jsonobject.getString("mc").trim();
	    	          	      strQxList[m][2] = jsonobject.getString("rbmc").trim();		              
	    	          	      strQxList[m][3] = jsonobject.getString("icon").trim();
	    	          	      strQxList[m][4] = jsonobject.getString("rn").trim();
	    	          	      strQxList[m][5] = jsonobject.getString("re").trim();
	    	          	      strQxList[m][6] = jsonobject.getString("rd").trim();
	    	          	      strQxList[m][7] = jsonobject.getString("rt").trim();
	    	          	      // For module 13 the rt column takes the rs value, so its Right_T
	    	          	      // extra carries rs.
	    	          	      if( strQxList[m][0].equals("13") ) strQxList[m][7] = jsonobject.getString("rs").trim();
	    	          	      // Column 8 is passed as Right_S only by modules 4 and 70.
	    	          	      strQxList[m][8] = jsonobject.getString("rs").trim();
	    	          	      m++;
	          	    	  }
	          	      }		     	         
	               }              
	            
	               // 通知公告
	               strQxList[m][0] = "100";   strQxList[m][1] = "通知公告";   
	               // Each fixed row sets columns 0 to 7 with all rights "0" and leaves column 8 as
	               // cleared; these rows come after the server's modules, so their buttons always
	               // close the grid.
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "tzgg.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;
	               
	               // 站内短信
	               strQxList[m][0] = "101";   strQxList[m][1] = "站内短信";   
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "webmsg.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;	   

	               // 新鲜事
	               strQxList[m][0] = "102";   strQxList[m][1] = "新  鲜  事";   
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "xxsq.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;	   

	               // 业主论坛
	               strQxList[m][0] = "103";   strQxList[m][1] = "业主论坛";   
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "post.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;	   

	               // 通讯录
	               strQxList[m][0] = "104";   strQxList[m][1] = "通  讯  录";   
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "txda.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;

	               // 业主投票
	               strQxList[m][0] = "105";   strQxList[m][1] = "业主投票";   
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "vote.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;

	               // 装修登记
	               strQxList[m][0] = "106";   strQxList[m][1] = "装修登记";   
	               strQxList[m][2] = "日常管理";   strQxList[m][3] = "zxdg.png";
	               strQxList[m][4] = "0";   strQxList[m][5] = "0";   strQxList[m][6] = "0";   strQxList[m][7] = "0";
	               m++;	               
	            
	               // Code 7 builds the menu and applies the current counts on the UI thread.
	               mHandler.sendEmptyMessage(7) ;
	               
	           } catch (Exception e) { 
	               e.printStackTrace(); 
	               // On failure strQxList may be partly filled, but no menu is built because code
	               // 7 is never sent.
	               mHandler.sendEmptyMessage(8) ;
	           }
	        }
	    }.start();
	}
	
	/**
     *  按权限生成主菜单按钮,每行三个
     */	
	private void SetMenu()
	{
		// Builds the menu grid from strQxList in order, three cells per row. Each cell holds a 48
		// dp icon button above its label, and the buttons with badges are stored in fields.
		// SetMenu runs only once per screen, on code 7, and appends to layoutMain.
		LinearLayout layoutLine = null ;
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int screenWidthPx  = dm.widthPixels;  //屏幕宽度px
	    float density = dm.density; //屏幕密度
		// n counts the cells in the current row, 0 to 2; a new row starts when it is 0.
		int n = 0 ;
		for(int i = 0 ; i < strQxList.length; i++)
		{
	        if( strQxList[i][0].equals("") )
	        {
	        	// At the end of the list a partly filled row is padded with empty cells up to
	        	// three, so every cell keeps a third of the width. Example: 8 modules give rows of
	        	// 3, 3 and 2, and the last row gets one blank cell.
	        	if( n > 0 )
	        	{
	        		while( true )
	        		{
	            	    LinearLayout layoutProg = new LinearLayout(MainWyActivity.this);
	            	    layoutProg.setOrientation(LinearLayout.VERTICAL);
	            		TableLayout.LayoutParams cellParams = new TableLayout.LayoutParams();
	            		cellParams.weight = 1 ;
	            		cellParams.topMargin    = (int)(5*density);
             	        cellParams.bottomMargin = (int)(5*density);
	            		cellParams.width  = screenWidthPx/3 ;
	            		layoutProg.setLayoutParams(cellParams);
	            	    layoutLine.addView(layoutProg);
	            	    n++;
	            		if( n == 3 )
	            		{
	            		   n = 0 ;
	            		   layoutMain.addView(layoutLine);
	            		   break ;
	            		}
	        		}
	        	}
	        	// The empty row ends the list, so building stops here.
	        	break ;
	        }

	        // The fixed rows always exist, so the first row is created before any padding needs
	        // layoutLine.
	        if( n == 0 ) layoutLine = new LinearLayout(MainWyActivity.this) ;
	       	    
    	    LinearLayout layoutProg = new LinearLayout(MainWyActivity.this);
    	    layoutProg.setOrientation(LinearLayout.VERTICAL);
    		// Each cell is a third of the screen width in pixels, with 5 dp above and below.
    		TableLayout.LayoutParams cellParams = new TableLayout.LayoutParams();
    		cellParams.weight       = 1 ;
    		cellParams.topMargin    = (int)(5*density);
    		cellParams.bottomMargin = (int)(5*density);
    		cellParams.width        = screenWidthPx/3 ;
    		layoutProg.setLayoutParams(cellParams);    		
    		
    	    TableLayout.LayoutParams buttonParams = new TableLayout.LayoutParams();
    	    buttonParams.width  = (int)(48*density) ;
    	    buttonParams.height = (int)(48*density) ;
    		buttonParams.gravity = Gravity.CENTER_HORIZONTAL ;
    		
    		Button button = new Button(MainWyActivity.this);
    		button.setLayoutParams(buttonParams);

    		// Each module number in the filter list, and each fixed row 100 to 106, has its own
    		// branch that sets the icon and the activity its button opens. Every launch passes
    		// ServerIp, Login_PlotBh, Login_Bh, Login_Name and Login_Key.
    		if( strQxList[i][0].equals("1") )
    		{
    			button.setBackgroundResource(R.drawable.house);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, HouseActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("2") )
    		{
    			button.setBackgroundResource(R.drawable.cwda);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, CwdaActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("5") )
    		{
    			// Buttons 5, 6, 57, 4 and 70 are also stored with their permission flag set, which
    			// lets SetNewFlag badge them.
    			buttonBxdg = button ;
    			bQxBxdg = true ;
    			button.setBackgroundResource(R.drawable.bxdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		// The row is looked up again at click time. It exists, because this button
                		// was built from it, so the index is not -1.
                		int nIndex = GetMkRight("5") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, BxdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("6") )
    		{
    			buttonTsdg = button ;
    			bQxTsdg = true ;
    			button.setBackgroundResource(R.drawable.tsdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("6") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, TsdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("9") )
    		{
    			button.setBackgroundResource(R.drawable.wxdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		// Module 9 passes Right_N and Right_D but no Right_T.
                		int nIndex = GetMkRight("9") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, WxdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("12") )
    		{
    			button.setBackgroundResource(R.drawable.visitor);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("12") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	 
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, VisitorActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("13") )
    		{
    			button.setBackgroundResource(R.drawable.mail);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("13") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, MailActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("25") )
    		{
    			button.setBackgroundResource(R.drawable.storage);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("25") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, StorageActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}

    		else if( strQxList[i][0].equals("28") )
    		{
    			button.setBackgroundResource(R.drawable.sbxc);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("28") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, SbxcActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("29") )
    		{
    			button.setBackgroundResource(R.drawable.zbdj);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("29") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, ZbdjActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("30") )
    		{
    			button.setBackgroundResource(R.drawable.sfdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("30") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, SfdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("57") )
    		{
    			buttonFwsq = button ;
    			bQxFwsq = true ;
    			button.setBackgroundResource(R.drawable.fwsq);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("57") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, FwsqActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("61") )
    		{
    			button.setBackgroundResource(R.drawable.zsrk);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("61") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, ZsrkActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}    		
    		else if( strQxList[i][0].equals("100") )
    		{
    			button.setBackgroundResource(R.drawable.tzgg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, TzggActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}    
    		else if( strQxList[i][0].equals("101") )
    		{
    			// The message button is always stored, because row 101 is always added.
    			buttonWebmsg = button ;
    			button.setBackgroundResource(R.drawable.webmsg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, WebmsgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("102") )
    		{
    			button.setBackgroundResource(R.drawable.xxsq);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, XxsqActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}    		
    		else if( strQxList[i][0].equals("103") )
    		{
    			button.setBackgroundResource(R.drawable.post);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, PostActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("104") )
    		{
    			button.setBackgroundResource(R.drawable.txda);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, TxdaActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("105") )
    		{
    			button.setBackgroundResource(R.drawable.vote);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						// The vote screen receives empty ad fields.
						bundle.putString("Ad_Fj","");
						bundle.putString("Ad_Url","");
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, VoteActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("106") )
    		{
    			button.setBackgroundResource(R.drawable.zxdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	                    
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, SetZxdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		
    		else if( strQxList[i][0].equals("4") )
    		{
    			// Modules 4 and 70 also pass Right_S from column 8.
    			buttonFkdg = button ;
    			bQxFkdg = true ;
    			button.setBackgroundResource(R.drawable.fkdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("4") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
	                    bundle.putString("Right_S",strQxList[nIndex][8]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, FkdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
    		else if( strQxList[i][0].equals("70") )
    		{
    			buttonCgdg = button ;
    			bQxCgdg = true ;
    			button.setBackgroundResource(R.drawable.cgdg);
                button.setOnClickListener(new Button.OnClickListener()
                {
                	public void onClick(View v) 
                	{
                		int nIndex = GetMkRight("70") ;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
	                    bundle.putString("Login_Bh",strBh);
	                    bundle.putString("Login_Name",strName);
	                    bundle.putString("Login_Key",strKey);	
	                    bundle.putString("Right_N",strQxList[nIndex][4]);
	                    bundle.putString("Right_D",strQxList[nIndex][6]);
	                    bundle.putString("Right_T",strQxList[nIndex][7]);
	                    bundle.putString("Right_S",strQxList[nIndex][8]);
						intent.putExtras(bundle);
						intent.setClass(MainWyActivity.this, CgdgActivity.class);
						startActivity(intent);                        	
                	}
                });
    		}
            
            // The button sits above its label in the vertical cell.
            layoutProg.addView(button);
            
            TextView label = new TextView(MainWyActivity.this) ;
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            // The label is the mc text from the server, or the fixed title for rows 100 to 106.
            label.setText(strQxList[i][1]);
            label.setTextColor(Color.BLACK);
            
            layoutProg.addView(label);
            
            layoutLine.addView(layoutProg);
            n++;
    		
    		// A complete row of three is attached to layoutMain at once; a partial row is attached
    		// only by the padding step at the end of the list.
    		if( n == 3 )
    		{
    		   n = 0 ;
    		   layoutMain.addView(layoutLine);
    		}
		}
	}
	
	/**
     * 返回模块在权限列表中的下标,找不到返回-1
     */	
	public int GetMkRight(String strBh)
	{
		// Linear search from the top of strQxList, stopping at the first empty row; with duplicate
		// module numbers the first one wins, and -1 means not found.
		int nReturn = -1 ;
		for(int i = 0 ; i < strQxList.length; i++)
		{
	        if( strQxList[i][0].equals("") ) break ;
	        if( strQxList[i][0].equals(strBh) )
	        {
	        	nReturn = i ;
	        	break ;
	        }
		}
		return nReturn ;
	}
	
	/**
     * 退出 
     */	
	public void exitApp()
	{
		   // Stops polling and removes the notification before finishing, so no badge or alert
		   // remains after exit.
		   if( mTimerMsg != null ) { mTimerMsg.cancel(); mTimerMsg = null ; }
		   if( mTimerTaskMsg != null ) { mTimerTaskMsg.cancel(); mTimerTaskMsg = null ; }
		   notificationManager.cancel(R.drawable.ic_launcher);
		   finish();
	}
	
	/**
     * 取消自动登录
     */
	public void cancelAutoLogin()
	{
		// commit() writes synchronously before returning.
		SharedPreferences share = getSharedPreferences("wuyequan", MODE_PRIVATE);  		  	 
  	    Editor editor = share.edit();  //取得编辑器 
  	    // The preference key depends on the login kind, so turning off auto-login for a "GS" login
  	    // leaves a "WY" login's setting unchanged, and the other way round.
  	    editor.putString(strLoginRb.equals("GS") ? "gsautologin" : "wyautologin", "0");  //添加一个内容   
  	    editor.commit();  //提交    		
  	    // The in-memory flag is updated too, so the next popup is built short and without the
  	    // cancel row.
  	    strAutoLogin = "0" ;
	}
	
	/**
     * 修改登录密码
     */
	public void chgKey()
	{
		// Starts the password change screen with the server, plot, login number, key, login kind
		// and WygsBh; the user name is not passed.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
	    bundle.putString("ServerIp",strServerIp);
	    bundle.putString("Login_PlotBh",strPlotBh);
	    bundle.putString("Login_Bh",strBh);
	    bundle.putString("Login_Key",strKey);
	    bundle.putString("LoginRb",strLoginRb);
	    bundle.putString("Login_WygsBh",strWygsBh);
	    intent.putExtras(bundle);
	    intent.setClass(MainWyActivity.this,ChgkeyActivity.class);
	    startActivity(intent);					
	}
	
}
