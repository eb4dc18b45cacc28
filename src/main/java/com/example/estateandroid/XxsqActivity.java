/*
 * Shows a server-fed list of posts one page at a time, with pull gestures to move between pages
 * and taps that open a detail screen. onCreate reads the server address and login values from the
 * starting intent, wires the buttons and the list, then calls ListZl. ListZl fetches the page
 * numbered nCurrentPage on a worker thread, turns the JSON items into maps, and posts message 2
 * with the new list or message 3 on any exception. The main-thread handler replaces the list
 * contents and records the shown page in nListPage, so a failed load can restore nCurrentPage.
 * onRefresh steps back one page and onLoadMore steps forward one, bounded by 1 and nTotalPage.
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

public class XxsqActivity extends Activity implements XListView.IXListViewListener{

	/**
	 * Prefix for every request and attachment URL, taken unchanged from the ServerIp extra.
	 */
	String strServerIp;
	String strBh;
	String strKey;
	String strPlotBh;
	
	/**
	 * Page to request; set before a fetch by onRefresh or onLoadMore, then overwritten by the
	 * server's iCurrentPage on success.
	 */
	int nCurrentPage;
	/**
	 * Page actually on screen; a failed fetch copies it back into nCurrentPage.
	 */
	int nListPage=1;//列表当前显示的页
	/**
	 * Stays 0 until the first successful fetch, so before that onLoadMore's check 1 < 0 fails and
	 * paging forward does nothing.
	 */
	int nTotalPage; 
	
	XListView listViewZl;
	SimpleAdapter listItemAdapter;
	TextView textTitle;
	Dialog	waitDialog;
	
	/**
	 * Built on the main thread in onCreate, so handleMessage runs there and may touch views; the
	 * worker thread only posts to it.
	 */
	private Handler mHandler;

	int nScreenWidth;
	int nScreenHeight;
	
	/**
	 * Backing list for the adapter, changed only inside the handler on the main thread.
	 */
	ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		//获取数据
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xxsq);
		//--------------------------------------------------------------------------
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   
	        // Lifts all thread-policy checks, so network or disk calls made on the main thread are
	        // not rejected.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();   
	        StrictMode.setThreadPolicy(policy);   
	     }   		
		//--------------------------------------------------------------------------		
		final Bundle bundle = this.getIntent().getExtras();
		strServerIp=bundle.getString("ServerIp");
		strBh=bundle.getString("Login_Bh");    
    	// strKey is never sent to the server here; it is only forwarded to the detail screen.
    	strKey=bundle.getString("Login_Key");
    	strPlotBh=bundle.getString("Login_PlotBh");
    	
    	nCurrentPage=1;
    	
    	//define
    	textTitle=(TextView)findViewById(R.id.textTitle);
    	textTitle.setText("新鲜事");

    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth= dm.widthPixels;
        nScreenHeight= dm.heightPixels;

		mHandler=new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what){
				// Success: the list is replaced, not appended, so it always holds exactly one
				// page, and a fresh adapter binds the zy, author and logo keys to the item views.
				case 2:	
					if (waitDialog!=null){waitDialog.cancel();}	        
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					// nCurrentPage already holds the server's page number, written by the worker
					// before posting.
					nListPage=nCurrentPage;
					// For page 2 of 5 the title ends in "2/5" followed by the page suffix.
					textTitle.setText("新鲜事"+"     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
					listItemAdapter=new SimpleAdapter(XxsqActivity.this, listItem,
							R.layout.itemxxsq,
							new String[]{"zy","author","logo"},
							new int[]{R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo}
							);
					listViewZl.setAdapter(listItemAdapter);
					// Both indicators are stopped because either gesture may have started this
					// load.
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// Failure: for example, page 3 is shown, load-more sets nCurrentPage to 4, the
				// fetch fails, and nCurrentPage returns to 3 with the old adapter reattached after
				// onLoadMore had cleared it.
				case 3:	  
					if (waitDialog!=null){waitDialog.cancel();}	        
					//恢复显示原有页
					nCurrentPage=nListPage;
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(XxsqActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}			
		};
		//add btn
		ImageButton buttonNew=(ImageButton)findViewById(R.id.imageButtonRight);
		// The new-post screen gets the server, plot and user values but not the key.
		buttonNew.setOnClickListener(new View.OnClickListener(){
			public  void onClick(View v){
				Intent intent = new Intent(); 
	    		Bundle bundle=new Bundle();
	    		bundle.putString("ServerIp", strServerIp);
	    		bundle.putString("Login_PlotBh", strPlotBh);
	    		bundle.putString("Login_Bh", strBh);	    		
	    		intent.putExtras(bundle); 		
	    		intent.setClass(XxsqActivity.this, SetXxsqActivity.class);
	    		startActivity(intent); 
			}
		});		
		System.out.println("2");		
		//close
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}			
		});
		System.out.println("3");
		listViewZl=(XListView) findViewById(R.id.listViewZl);
        listViewZl.setPullLoadEnable(true);
        listViewZl.setXListViewListener(this);
        
		listViewZl.setOnItemClickListener (new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{		
				// The adapter position is shifted down by one before indexing listItem; an index
				// at or past the end, the footer row, is only logged.
				int index = position-1;
				if (index>=listItem.size())//footer 
				{
					System.out.println("found index>size error");;
				}
				else
				{
					String strTitle=listItem.get(index).get("title").toString();	
					String strMessage=listItem.get(index).get("message").toString();	
					
					String strFj=listItem.get(index).get("fj").toString().trim();	
					
					Intent intent = new Intent(); 
		    		Bundle bundle = new Bundle();
		    		bundle.putString("ServerIp", strServerIp);
		    		bundle.putString("Login_PlotBh", strPlotBh);
		    		bundle.putString("Login_Bh", strBh);
		    		bundle.putString("Login_Key", strKey);
		    		
		    		bundle.putString("Title",strTitle);
		    		bundle.putString("Message",strMessage);

		    		String strImageFj="";
		    		String strTmpPlotbh=listItem.get(index).get("plotbh").toString();
		    		String strTmpSqjgbh=listItem.get(index).get("sqjgbh").toString();
		    		// An empty plotbh selects the folder named "sq" plus sqjgbh: with sqjgbh "7"
		    		// and fj "a.jpg" the URL ends "/xxsqfj/sq7/a.jpg", while plotbh "P01" gives
		    		// "/xxsqfj/P01/a.jpg".
		    		if (strTmpPlotbh.equals(""))
		    		{
		    			strImageFj=strServerIp+"/xxsqfj/sq"+strTmpSqjgbh+"/"+strFj;
		    		}
		    		else
		    		{
			    		strImageFj=strServerIp+"/xxsqfj/"+strTmpPlotbh+"/"+strFj;
		    		}
		    		
		    		// Items without an attachment pass an empty URL rather than a path ending in a
		    		// slash.
		    		bundle.putString("Fj_url", strFj.equals("") ? "" : strImageFj);
		    		bundle.putString("Fj_name", strFj);
		    		bundle.putString("Fj_dir", "xxsqfj");	
		    		// Rqzd receives the author text, which ListZl built as the label plus a
		    		// timestamp.
		    		bundle.putString("Rqzd", listItem.get(index).get("author").toString().trim());		    		
		    		intent.putExtras(bundle);   
		    		intent.setClass(XxsqActivity.this,BrowXxsqActivity.class);
		    		startActivity(intent);	
				}
			}
		});		
		
		
		
		//set cont
		ListZl();
	}
	
	/**
	 * Each call shows a new wait dialog that the handler cancels on either outcome; the request
	 * uses nCurrentPage as read when the thread runs.
	 */
	public void ListZl()//从服务器取得数据
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();				
					
		new Thread(){    //提交请求 
		    @Override
		    public void run(){
		    	try{
		            // For page 2 this requests strServerIp +
		            // "/xxsqAction!MobileList.action?loginrb=1&plotbh=<plot>&pageindex=2".
		            String url = strServerIp+"/xxsqAction!MobileList.action?loginrb=1&plotbh="+strPlotBh+"&pageindex="+Integer.toString(nCurrentPage);
		            HttpGet httpGet = new HttpGet(url);   
		            HttpClient  httpClient = new DefaultHttpClient();   		            
		            HttpResponse httpResponse = httpClient.execute(httpGet);  
		            
		            String result=EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			        //--------------------------------------------------------------------------------------
		            JSONObject jsonResult = new JSONObject(result);//通过JSONObject并将String返回值作为参数传入 
		            // Both fields are written on the worker thread, and the page number the server
		            // reports replaces the requested one.
		            nTotalPage=jsonResult.getInt("iTotalPage");
		            nCurrentPage=jsonResult.getInt("iCurrentPage");
		            JSONArray jsonArray=jsonResult.getJSONArray("aaData");
		            
		            ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
		            
		            for (int i=0;i<jsonArray.length();i++)
		            {
		            	JSONObject jsonobject=jsonArray.getJSONObject(i);		            	
		                
		            	String strId=Integer.toString(jsonobject.getInt("id"));
		                String strTitle=jsonobject.getString("title");
		                String strZy=jsonobject.getString("zy");
		                String strMessage=jsonobject.getString("message").trim();
		                //去除特殊字符串
		                strMessage=strMessage.replaceAll("\\&[a-zA-Z]{1,10};", "");
		                strMessage=strMessage.replaceAll("<[^>]*>", "");
		                strMessage=strMessage.replaceAll("[(/>)<]", "").trim();

		                String strFj=jsonobject.getString("fj");
		                // Keeps the first 16 characters of rqzd; a shorter value throws, and the
		                // catch turns that into message 3.
		                String strAuthor="发布时间:"+jsonobject.getString("rqzd").substring(0, 16);
				    	
		            	HashMap<String, Object> map = new HashMap<String, Object>();					    						    								    	
				    	map.put("id", strId);
				    	map.put("title", strTitle);
				    	map.put("zy", strZy);
				    	map.put("message", strMessage);
				    	map.put("author", strAuthor);	
			    
				    	map.put("plotbh", jsonobject.getString("plotbh").trim());	
				    	map.put("sqjgbh", jsonobject.getString("sqjgbh").trim());	
				    	map.put("fj", strFj);
				    	
				    	// Math.random()*5+1 lies in [1,6), so rounding yields 1 to 6, with 1 and 6
				    	// each half as likely as 2 to 5.
				    	int nLogo=(int)Math.round(Math.random()*5+1);//1到6
				    	if (nLogo==1){map.put("logo", R.drawable.headphoto1);}
				    	else if (nLogo==2){map.put("logo", R.drawable.headphoto2);}
				    	else if (nLogo==3){map.put("logo", R.drawable.headphoto3);}
				    	else if (nLogo==4){map.put("logo", R.drawable.headphoto4);}
				    	else if (nLogo==5){map.put("logo", R.drawable.headphoto5);}
				    	else {map.put("logo", R.drawable.headphoto6);}
				    				    	
				    	
				    	listNew.add(map);
		            } 		     
		            //--------------------------------------------------------------------------------------
			       mHandler.obtainMessage(2, listNew).sendToTarget();
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		mHandler.sendEmptyMessage(3);
		    	}	    			        
		    };
		}.start();	
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Returns a file URI under the external storage folder wuyequan/adtffj, downloading into it
	 * first when absent; the result is null if storage is not mounted or the download throws. The
	 * download blocks the calling thread.
	 */
	public Uri getFileUri(String url, String filename){//下载图片
		Uri uri=null;
		String strDir =(Environment.getExternalStorageDirectory()).getPath();  
		String stateSDCARD = Environment.getExternalStorageState();    
		if (Environment.MEDIA_MOUNTED.equals(stateSDCARD))//如果存储卡存在    
		{    
		    File dirFile = new File(strDir+"/wuyequan/adtffj");    
		    if (!dirFile.exists()) {dirFile.mkdirs();} //如果不存在文件夹，则新建文件夹    
			File file =new File(strDir+"/wuyequan/adtffj/"+filename);    
			// A cached file is matched by name only, so a file of that name is never fetched
			// again.
			if(file.exists()){//存在，不需要下载			
				uri = Uri.fromFile(file);//返回			
			}else{//不存在，需要从服务下载			
				try{     
				     //从服务器中下载指定文件并且返回
				    URL myFileUrl = new URL(url);      
				    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
				    // Connecting waits at most 5000 ms.
				    conn.setConnectTimeout(5000);  
			        conn.setDoInput(true);  
			        conn.connect();  
			        //请求输入流                   
			        InputStream is = conn.getInputStream();               
			        FileOutputStream fos = new FileOutputStream(file);  
			        //存入SDcard  
			        byte[] buffer = new byte[1024];  
			        int len = 0;  
			        // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			        while((len = is.read(buffer)) != -1){  
			            fos.write(buffer, 0, len);  
			        }  			                   
			        //释放资源  
			        is.close();  
			        fos.close();  					
			        uri = Uri.fromFile(file);//返回	
				}catch(IOException e){     
				   e.printStackTrace();     
				}
			}
		}    
		else{Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();}
			 
		return uri;	    
	}

	@Override
	public void onRefresh() {
		// Pulling down loads the previous page; on page 1 it only stops the indicator. Clearing
		// the adapter hides the old page while loading.
		if (nCurrentPage>1)
		{
			listViewZl.setAdapter(null);
			nCurrentPage=nCurrentPage-1;
			ListZl(); 
		}
		else{
			listViewZl.stopRefresh();
		}			
	}

	@Override
	public void onLoadMore() {
		// Pulling up loads the next page while one remains, otherwise it only stops the indicator.
		if (nCurrentPage<nTotalPage)
		{
			listViewZl.setAdapter(null);
			nCurrentPage=nCurrentPage+1;
			ListZl(); 
		}
		else{
			listViewZl.stopLoadMore();
		}		
	}
}
