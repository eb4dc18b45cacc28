/*
 * Shows a paged list of parking-space records fetched as JSON from a server, one page at a time.
 * ListZl shows a wait dialog and starts a worker thread that builds the request from strServerIp,
 * strPlotBh, strSql and nCurrentPage, parses the reply into row maps and posts them to mHandler.
 * Message 2 swaps in the new rows, and message 3 rolls the page number back. Pulling down or up on
 * the XListView moves one page back or forward, the search screen replaces strSql and restarts at
 * page 1, and tapping a row opens a dialog with its details. getFileUri separately caches a
 * downloaded file on external storage.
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
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CwdaActivity extends Activity implements XListView.IXListViewListener {

	TextView			textTitle;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	String				strServerIp;
	String				strBh;
	String				strName;
	String				strPlotBh;
    XListView      	   	listViewZl;
	/**
	 * nCurrentRow and strId record the row last tapped in the list.
	 */
	int            	    nCurrentRow;
	Dialog		   	    waitDialog;
	String         		strSql;
	String         		strKey;
	String				strId;
	/**
	 * Comes from the server's iTotalPage and stays 0 until the first successful load, so
	 * onLoadMore does nothing before then.
	 */
	int   		   		nTotalPage;
	/**
	 * The page being requested; the worker thread overwrites it with the server's iCurrentPage.
	 */
	int                	nCurrentPage;
	/**
	 * The page whose rows are currently displayed; a failed load restores nCurrentPage to this
	 * value.
	 */
	int                	nListPage = 1;

	private Handler mHandler;
												
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cwda);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// permitAll lifts every StrictMode thread check for the main thread, so disk or
			// network work done there is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// These extras are reused for every request and passed on to the search screen; getExtras
		// returns null when the intent carries none.
		Bundle myBundle    = this.getIntent().getExtras();
		strServerIp    	   = myBundle.getString("ServerIp");
		strBh              = myBundle.getString("Login_Bh");
		strName            = myBundle.getString("Login_Name");
		strKey             = myBundle.getString("Login_Key");
		strPlotBh          = myBundle.getString("Login_PlotBh");                                 
		nCurrentPage       = 1;
		strSql             = "";
		
		textTitle          = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("车位资料");

	    mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Success: msg.obj holds the rows parsed by ListZl, which replace the current list
				// wholesale rather than being appended.
				case 2:
					if (waitDialog != null)
						waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					// Records the page now displayed, so a later failure can roll back to it.
					nListPage = nCurrentPage;
					textTitle.setText("车位资料     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
					// The from-keys must match the map keys written in ListZl, and each key is
					// bound to the TextView at the same array index.
					listItemAdapter =  new SimpleAdapter(CwdaActivity.this,listItem,R.layout.itemcwda,
							new String[]{"title","yzbh","name","phone","cpzh","crzh","address","sx"},new int[]{R.id.textViewItemTitle,
							R.id.textViewItemYzbh,R.id.textViewItemName,R.id.textViewItemPhone,R.id.textViewItemCpzh,R.id.textViewItemCrzh,R.id.textViewItemAddress,
							R.id.textViewItemSx});				
					listViewZl.setAdapter(listItemAdapter);		
					listViewZl.stopRefresh();
			        listViewZl.stopLoadMore();
			        listViewZl.setRefreshTime(new JspCalendar().getDateTime());	
					break;
				// Failure: undoes the increment or decrement made by onRefresh or onLoadMore and
				// reattaches the previous adapter, which those methods had cleared. On a
				// first-load failure listItemAdapter is still null.
				case 3:
					if (waitDialog != null)
						waitDialog.cancel();
					nCurrentPage = nListPage;
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(CwdaActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

 	    ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
	    buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent();
				Bundle myBundle = new Bundle();
				myBundle.putString("ServerIp", strServerIp);
				myBundle.putString("Login_PlotBh",strPlotBh);
				myBundle.putString("Login_Bh", strBh);
				myBundle.putString("Login_Name", strName);
				myIntent.putExtras(myBundle);
				myIntent.setClass(CwdaActivity.this, SetCwdaFindActivity.class);
				// Request code 100 is the one onActivityResult checks before taking the returned
				// SQL.
				startActivityForResult(myIntent,100);											
			}	    	
	    });	           
		
	    listViewZl = (XListView)findViewById(R.id.listViewZl);

		// Pull-up then triggers onLoadMore, and pull-down triggers onRefresh, through the listener
		// registered next.
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);		
	   	
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				int index=position-1;
				if(index < 0 || index >= listItem.size()){
					 System.out.println("found index>size error");
					 return;
				}
					
				// message is the multi-line text assembled in ListZl from all of the record's
				// fields.
				String strTitle = listItem.get(index).get("title").toString();
				String strMessage = listItem.get(index).get("message").toString();
				strId = listItem.get(index).get("id").toString();
				
				nCurrentRow=index;
				
	        	AlertDialog.Builder builder = new AlertDialog.Builder(CwdaActivity.this);
                builder.setTitle(strTitle);
	    		builder.setIcon(android.R.drawable.ic_dialog_info);
	    		builder.setMessage(strMessage);
	    		builder.setNegativeButton("关  闭", null);
	    		builder.create().show();
			}
	    });
		ListZl();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A new filter from the search screen always restarts at page 1.
		if(resultCode == Activity.RESULT_OK && requestCode==100){
	    	Bundle bundle = intent.getExtras();
	       	strSql = bundle.getString("SQL");
	       	nCurrentPage = 1;
			ListZl();						 	
		}  
		super.onActivityResult(requestCode, resultCode, intent);
	}		
	/**
	 * Runs on the UI thread only to show the wait dialog; the request and parsing run on a new
	 * thread, and the result is delivered to mHandler as message 2 or 3.
	 */
	public void ListZl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("正在获取数据，请稍候....!");
	    waitDialog = builder.create();			
	    waitDialog.show();			
		new Thread(){ 
			public void run(){
				try {	
					String strTmpSql = "";
					// The SQL is URL-encoded twice: for example "a=b" becomes "a%3Db" and then
					// "a%253Db", so a single decode still yields the once-encoded text.
					strTmpSql = URLEncoder.encode(strSql,"UTF-8");
					strTmpSql = URLEncoder.encode(strTmpSql,"UTF-8");
					String baseurl = strServerIp+"/cwdaAction!MobileList.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
		    		HttpGet httpRequest = new HttpGet(baseurl); 
		    		HttpClient httpclient = new DefaultHttpClient(); 
		    		HttpResponse httpResponse = httpclient.execute(httpRequest);
		    		String result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");   
		    		
		    		JSONObject jsonResult = new JSONObject(result);
		    		// Any missing key or non-JSON reply throws here and ends in message 3.
		    		nTotalPage     = jsonResult.getInt("iTotalPage");	 
		    		nCurrentPage   = jsonResult.getInt("iCurrentPage");	
		    		
	                JSONArray jsonarray = jsonResult.getJSONArray("aaData");
	                ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
	                for (int index = 0; index < jsonarray.length(); index++) {
	                    JSONObject jsonobject = jsonarray.getJSONObject(index);

	                    // The id is stored as a string so that onItemClick can call toString on it
	                    // uniformly.
	                    String strId = Integer.toString(jsonobject.getInt("id"));	
	                    String strTitle = jsonobject.getString("bh");	

						// Joins every field with CRLF for the detail dialog opened by onItemClick.
						String strMessage = "房号:"+jsonobject.getString("yzbh")+"\r\n"+
											"业主:"+jsonobject.getString("name")+"\r\n"+
	                    					"电话:"+jsonobject.getString("phone")+"\r\n"+
											"车号:"+jsonobject.getString("cpzbh")+"\r\n"+
											"出入证号:"+jsonobject.getString("crzbh")+"\r\n"+
											"地点:"+jsonobject.getString("address")+"\r\n"+
											"车位属性:"+jsonobject.getString("sx");
	                    
	        			HashMap<String, Object> map = new HashMap<String, Object>();
	        			map.put("id", strId);
	        			map.put("title",strTitle );
	        			map.put("message",strMessage );
	        			 
	        			map.put("yzbh","房号:"+jsonobject.getString("yzbh") );	        			
	        			map.put("name","业主:"+jsonobject.getString("name") );	        			
	        			map.put("phone","电话:"+jsonobject.getString("phone") );
	        			// The JSON keys cpzbh and crzbh are stored under cpzh and crzh, the names
	        			// the adapter binds.
	        			map.put("cpzh","车号:"+jsonobject.getString("cpzbh") );
	        			map.put("crzh","出入证号:"+jsonobject.getString("crzbh") );
	        			map.put("address","地点:"+jsonobject.getString("address") );
	        			map.put("sx","车位属性:"+jsonobject.getString("sx") );
		
	        			listNew.add(map);
	                }  
	                
					// The handler runs on the main thread, so the list and views are only touched
					// there.
					mHandler.obtainMessage(2, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();  
			    	// Any failure, whether network, HTTP body or JSON, yields message 3 and leaves
			    	// listItem unchanged.
			    	mHandler.sendEmptyMessage(3);
				}
			}			
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns a file Uri for filename under wuyequan/adtffj on external storage and downloads url
	 * there only when the file is absent. It returns null when storage is not mounted or the
	 * download throws an IOException.
	 */
	public Uri getFileUri(String url,String filename){ 

		URL myFileUrl = null; 
		Uri imageUri = null;
		String strDir = Environment.getExternalStorageDirectory().getPath();

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){

			File dirFile = new File(strDir+"/wuyequan/adtffj");
		    if(!dirFile.exists())
		        dirFile.mkdirs();
			
			File f=new File(strDir+"/wuyequan/adtffj/"+filename);
			// An existing file is reused without checking it against the url.
			if(f.exists()){
				imageUri = Uri.fromFile( f ); 		
			} else {
			      try { 
			    	  myFileUrl = new URL(url); 
			    	  HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection(); 
			    	  // Only the connect step is limited, to 5000 ms; reads have no timeout set
			    	  // here.
			    	  conn.setConnectTimeout(5000);  
			    	  conn.setDoInput(true);    
			    	  conn.connect(); 
			    	  InputStream is = conn.getInputStream();                 
			    	 
			          FileOutputStream fos = new FileOutputStream(f);
			          byte[] tmpbyte=new byte[1024];
			          while(true){
			               int count=is.read(tmpbyte);
			               if(count==-1) break;
			               fos.write(tmpbyte,0,count);
			          }
			          is.close();
			          fos.close();
			          	imageUri = Uri.fromFile( f );	
			    	  
			      } catch (IOException e) { 
			        e.printStackTrace(); 
			      } 
			}		
		}
		else{
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		
		return imageUri;
		    
	}		
	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		// Pull-down moves to the previous page instead of reloading: page 3 requests page 2, and
		// on page 1 it only ends the refresh animation.
		if(nCurrentPage>1){
			// Clearing the adapter hides the old rows while loading; the handler attaches a new or
			// the previous adapter afterwards.
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		}
		else{
			listViewZl.stopRefresh();
		}
	}
	/** 
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Pull-up moves to the next page while pages remain; with nTotalPage 0 before any load, 1
		// < 0 fails and only the animation stops.
		if(nCurrentPage<nTotalPage){
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		}
		else{
			listViewZl.stopLoadMore();
		}
	}	
}
