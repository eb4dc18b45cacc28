/*
 * Shows one page at a time of a forum thread's posts, fetched from a server as JSON, and lets the
 * user page through them, open a post or start a new one. onCreate reads the server address, login
 * values and the parent post's fields from the launching Intent, wires the buttons and list, then
 * calls ListZl for the first page. ListZl requests the page named by nCurrentPage on a background
 * thread, then posts message 1 with the new rows, or message 2 on any failure, to mHandler, which
 * updates the list on the main thread. onRefresh and onLoadMore step nCurrentPage down or up
 * before calling ListZl, and nListPage keeps the last page that loaded so a failed step can be
 * undone.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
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
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh and load-more listener for listViewZl: pulling down moves to the
 * previous page and pulling up moves to the next.
 */
@SuppressLint("NewApi")
public class SubPostActivity extends Activity implements XListView.IXListViewListener{
	XListView listViewZl;
	String strKey;
	String strBh;
	String strPlotBh;
	/**
	 * Both page counters are overwritten from the server's iTotalPage and iCurrentPage on each
	 * successful fetch. nCurrentPage is also changed by onRefresh and onLoadMore before a request,
	 * so it names the page being asked for.
	 */
	int nTotalPage;
	int nCurrentPage;
	Dialog waitDialog;
	TextView textTitle;
	String strServerIp;
	/**
	 * Rows shown by the adapter. Each map carries id, title, zy, message, author, rqzd, fj,
	 * plotbh, sqjgbh and a logo drawable id, and the list is cleared and refilled in place rather
	 * than replaced.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	/**
	 * Page number of the last successful load. Case 2 of the handler copies it back into
	 * nCurrentPage, so a failed page step leaves the counter on the page still shown.
	 */
	int nListPage=1;
	
	/**
	 * Receives results from the worker thread in ListZl, so list and dialog changes happen on the
	 * thread that created the handler.
	 */
	private Handler mHandler;
	String strPid;
	String strPtitle;
	String strPzy;
	String strPmessage;
	String strPfj;
	String strPauthor;
	int nScreenWidth;
	int nScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subpost);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
		     // permitAll lifts the thread policy's disk and network checks, so work done on the
		     // main thread, such as the download in getFileUri, is not stopped by StrictMode.
		     StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
		     StrictMode.setThreadPolicy(policy);
		}		
		
        // getExtras is used without a null check, so the launching Intent must carry extras; any
        // key that is not present comes back as null.
        Bundle bundle=this.getIntent().getExtras();
        strServerIp=bundle.getString("ServerIp");
        strBh=bundle.getString("Login_Bh");
        strKey=bundle.getString("Login_Key");
        strPlotBh=bundle.getString("Login_PlotBh");
        strPid=bundle.getString("Pid");
        strPtitle=bundle.getString("Ptitle");
        strPzy=bundle.getString("Pzy");
        strPmessage=bundle.getString("Pmessage");
        strPfj=bundle.getString("Pfj");
        strPauthor=bundle.getString("Pauthor");
        
        nCurrentPage=1;
        textTitle=(TextView)findViewById(R.id.textTitle);
        textTitle.setText("业主论坛");   
        
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth= dm.widthPixels;
		nScreenHeight= dm.heightPixels;		  
        
        
		
		// Message 1 carries the ArrayList built in ListZl as obj. Message 2 has no payload and
		// signals that the fetch or parsing failed.
		mHandler = new Handler(){        	   
        	public void handleMessage(Message msg)
        	{
        		switch (msg.what)
        		{ 
        			case 1:        			
        				//取消等待
        				if(waitDialog!=null)
        					waitDialog.cancel();
        				listItem.clear();
        				listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
        				// Recording the page here is what lets case 2 restore it after a later
        				// failure.
        				nListPage=nCurrentPage;
        				textTitle.setText("业主论坛     " + Integer.toString(nCurrentPage) + "/" + Integer.toString(nTotalPage) + "页");
        				// A new adapter is built each time because onRefresh and onLoadMore detach
        				// the old one with setAdapter(null) before fetching.
        				listItemAdapter=new SimpleAdapter(SubPostActivity.this,
        					listItem,
        			        R.layout.itemsubpost,
        			        new String[]{"zy","author","logo"},
        			        new int[]{R.id.textViewItemTitle,R.id.textViewItemAuthor,R.id.imageLogo}	
        			     );	
        				listViewZl.setAdapter(listItemAdapter);         				     				
        				listViewZl.stopRefresh();
        				listViewZl.stopLoadMore();
        				listViewZl.setRefreshTime(new JspCalendar().getDateTime());        				
        				break;
        			case 2:
        				//取消等待
        				if(waitDialog!=null)
        			      waitDialog.cancel();	           				
        				// Example: on page 3, pulling up sets nCurrentPage to 4. If that request
        				// fails, nCurrentPage returns to 3 and the previous adapter, still holding
        				// page 3's rows, is set again.
        				nCurrentPage=nListPage;
        				listViewZl.setAdapter(listItemAdapter);
        				listViewZl.stopRefresh();
        				listViewZl.stopLoadMore();
        				Toast.makeText(SubPostActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
        				break;
        		}
        		super.handleMessage(msg);
        	};
        };
        
        // Opens SetPostActivity with the server, plot, user and parent post id, but not the login
        // key.
        ImageButton buttonNew=(ImageButton)findViewById(R.id.imageButtonRight);
        buttonNew.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		Intent intent=new Intent();
        	    Bundle bundle=new Bundle();
        	    bundle.putString("ServerIp", strServerIp);
        	    bundle.putString("Login_PlotBh",strPlotBh);
        	    bundle.putString("Login_Bh", strBh);
        	    bundle.putString("Pid", strPid);
        	    intent.putExtras(bundle);
        	    intent.setClass(SubPostActivity.this, SetPostActivity.class);          
			    startActivity(intent);

        	}
        });

        ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) {
        		SubPostActivity.this.finish();
        	}
        });      
        
        listViewZl=(XListView)findViewById(R.id.listViewZl);
        listViewZl.setPullLoadEnable(true);
        listViewZl.setXListViewListener(this);
        
        // Clicking a row opens BrowPostActivity with that post's title, text, date and attachment
        // details, plus the login values.
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		//跳转到帖子浏览界面
        		int index=position-1;
        		String strTitle;
        		String strMessage;
        		String strFj;
        		if(index>=listItem.size())
        		{
        			System.out.println("found index>size error");
        		}
        		else
        		{
        		   strTitle=listItem.get(index).get("title").toString();
        		   strMessage=listItem.get(index).get("message").toString();
        		   strFj=listItem.get(index).get("fj").toString().trim();
	
	        	   Intent intent=new Intent();
	        	   Bundle bundle=new Bundle();
	        	   bundle.putString("ServerIp", strServerIp);
	        	   bundle.putString("Login_PlotBh",strPlotBh);
	        	   bundle.putString("Login_Bh", strBh);
	        	   bundle.putString("Login_Key", strKey);
	        	   bundle.putString("Title", strTitle);
	        	   bundle.putString("Message", strMessage);
	        	   
	        	   String strImageFj; 
	               String strTmpPlotbh=listItem.get(index).get("plotbh").toString();
	               String strTmpSqjgbh=listItem.get(index).get("sqjgbh").toString();
		           // Attachments are stored under a folder named by the row's plotbh, or by "sq"
		           // plus sqjgbh when plotbh is empty. For example, plotbh "" with sqjgbh "12" and
		           // fj "a.jpg" gives ServerIp/postfj/sq12/a.jpg, while plotbh "A1" gives
		           // ServerIp/postfj/A1/a.jpg.
		           if(strTmpPlotbh.equals(""))
		           {
		        	   strImageFj=strServerIp + "/postfj/sq" + strTmpSqjgbh + "/" + strFj;
		           }
		           else
		           {
		        	   strImageFj=strServerIp + "/postfj/" + strTmpPlotbh + "/" + strFj;
		           }		           		           		
	        	   // When there is no attachment name, Fj_url is sent as an empty string instead
	        	   // of a folder-only path.
	        	   bundle.putString("Fj_url", strFj.equals("") ? "" : strImageFj);
	        	   bundle.putString("Fj_name", strFj);	
	        	   bundle.putString("Fj_dir", "postfj");
	        	   
	        	   bundle.putString("Pid", strPid);
	        	   bundle.putString("Ptitle", strPtitle);	
	        	   bundle.putString("Rqzd", listItem.get(index).get("rqzd").toString().trim());
	        	   
	        	   
	        	   intent.putExtras(bundle);
	        	   intent.setClass(SubPostActivity.this, BrowPostActivity.class);
		           startActivity(intent);
        		}
        	}
        });            
        
        // Loads page 1 as soon as the screen is set up.
        ListZl();
	}
	
	//获取帖子列表
	public void ListZl()
	{
  	    // Each call creates and shows a new wait dialog and stores it in waitDialog. Both handler
  	    // cases cancel it once the result or the failure arrives.
  	    AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("正在获取数据，请稍候....!");			
        waitDialog=builder.create();
        waitDialog.show();		  	  	  
        
        new Thread()
        {	            		
    		public void run()
    		{
    			try
    			{            	    			

            	    // The page requested is the value nCurrentPage holds at this moment, sent
            	    // along with the plot and parent post ids.
            	    String strSearchUrl=strServerIp + "/postAction!MobileList.action?" + "plotbh="+ strPlotBh + "&pid="+strPid +"&pageindex=" + Integer.toString(nCurrentPage);
            	    //执行发送
            	    HttpGet grequest = new HttpGet(strSearchUrl); 
            	    HttpClient hclient = new DefaultHttpClient();
            	    HttpResponse hresponse = hclient.execute(grequest);
            	    
            	    //取得返回	
            	    String strResultTemp=EntityUtils.toString(hresponse.getEntity(), "UTF-8");  
            	    // The response must be a JSON object with iTotalPage, iCurrentPage and an
            	    // aaData array. A missing key or a non-JSON body throws and is reported
            	    // through message 2.
            	    JSONObject jsonResult = new JSONObject(strResultTemp);   
                    
            	    
            	    nTotalPage=jsonResult.getInt("iTotalPage");	
            	    nCurrentPage=jsonResult.getInt("iCurrentPage");
            	    
            	    JSONArray jsonArray = jsonResult.getJSONArray("aaData");   
            	    ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
            	    for (int i = 0; i < jsonArray.length(); i++) {
            	    	JSONObject jsonobject = jsonArray.getJSONObject(i);   
            	        //封装数据
            	        String strId=Integer.toString(jsonobject.getInt("id"));
            	        String strTitle=jsonobject.getString("title");   
            	        String strMessage=jsonobject.getString("message");
            	        String strZy=jsonobject.getString("zy");
            	        String strFj=jsonobject.getString("fj");
            	        
            	        //重构author
            	        String strAuthor="<" + jsonobject.getString("manzd") +  ">  " + jsonobject.getString("rqzd").substring(0, 16);
            	        
            	        
            	        HashMap<String, Object> map = new HashMap<String, Object>();
	        			map.put("id",strId);
	        			map.put("title",strTitle);
	        			map.put("zy", strZy);
	        			map.put("message", strMessage);
	        			map.put("author", strAuthor);
	        			
	        			
	        			map.put("rqzd", jsonobject.getString("rqzd").substring(0, 16));	        			
	        			
	        			map.put("fj", strFj);	
	        			map.put("plotbh", jsonobject.getString("plotbh").trim());	  
	        			map.put("sqjgbh", jsonobject.getString("sqjgbh").trim());
	        			
	        			//取得logo
	        			int nLogo=(int)Math.round(Math.random()*5+1);
	        			if(nLogo==1)
	        				map.put("logo", R.drawable.headphoto1);
	        			else if(nLogo==2)
	        				map.put("logo", R.drawable.headphoto2);
	        			else if(nLogo==3)
	        				map.put("logo", R.drawable.headphoto3);
	        			else if(nLogo==4)
	        				map.put("logo", R.drawable.headphoto4);
	        			else if(nLogo==5)
	        				map.put("logo", R.drawable.headphoto5);
	        			else
	        				map.put("logo", R.drawable.headphoto6);				        			
	        			
	        			listNew.add(map);
            	    }  
            	    
            	    //更新界面
            	    mHandler.obtainMessage(1, listNew).sendToTarget();   
    			}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            		mHandler.sendEmptyMessage(2);	            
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
     * Returns a file URI for filename in the wuyequan/adtffj folder on external storage,
     * downloading it from url first when no local copy exists. It returns null when storage is not
     * mounted, the URL is malformed or the download throws.
     */
    public Uri getFileUri(String url,String filename)   
    {   
    	String strDir;
    	Uri fileUri=null;  
    	
		//建立目录
        strDir=Environment.getExternalStorageDirectory().getPath();
		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{		  
			//先在手机中创建目录
			File dirFile = new File(strDir + "/wuyequan/adtffj");			
			if(!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			
		    //本地已存在已存在直接取出
	        File file=new File(strDir + "/wuyequan/adtffj/" + filename);	
	        // An existing file with that name is reused as it is, without contacting the server.
	        if(file.exists())
	        {
	        	fileUri=Uri.fromFile(file);
	        }
	        else
	        {
	        	URL myFileUrl;   
	        	try {   
	        		myFileUrl = new URL(url);   
	        		try {   
	        			HttpURLConnection conn = (HttpURLConnection) myFileUrl  
	        					.openConnection();   
	        			// The 5 second timeout applies to connecting only; reads use the
	        			// connection's default.
	        			conn.setConnectTimeout(5000);   
	        			conn.setDoInput(true);   
	        			conn.connect();   
	        			InputStream is = conn.getInputStream();   
	        			
	        			file=new File(strDir + "/wuyequan/adtffj/" + filename);	
	        			
	        			FileOutputStream fos = new FileOutputStream(file);
	        			byte[] buffer = new byte[1024];
	        			int len = 0;
	        			// Copies the stream in 1024-byte chunks until read returns -1 at the end
	        			// of the stream.
	        			while((len = is.read(buffer)) != -1){
	        				fos.write(buffer, 0, len);
	        			}
	        			is.close();
	        			fos.close();	        			
		        		fileUri=Uri.fromFile(file);
	        			
	        		} catch (IOException e) {   
	        			e.printStackTrace();   
	        		}   
	        	} catch (MalformedURLException e) {   
	        		e.printStackTrace();   
	        	} 
	        	
	        }
		}
		else
		{
			Toast.makeText(SubPostActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
      
		return fileUri;
    }	

	@Override
	public void onRefresh() {
        // On page 1 there is nothing earlier to fetch, so only the refresh indicator is stopped.
        if(this.nCurrentPage>1)
        {
        	// The adapter is detached before the request and attached again by the handler in both
        	// the success and the failure case.
        	listViewZl.setAdapter(null);
        	this.nCurrentPage--;
        	ListZl();
        }
        else
        {		
        	listViewZl.stopRefresh();
        }
		
	}

	@Override
	public void onLoadMore() 
	{
        // nTotalPage is 0 until the first fetch succeeds, so load-more does nothing before then.
        if(this.nCurrentPage<this.nTotalPage)
        {
        	listViewZl.setAdapter(null);
        	this.nCurrentPage++;
        	ListZl();
        }
        else
        {		
        	listViewZl.stopLoadMore();
        }		
	}	
}
