/*
 * Shows one page at a time of forum posts, fetched as JSON from the server named in the launching
 * intent, and opens either a post's detail screen or a new-post screen with the login values
 * passed along. ListZl shows a wait dialog and fetches the current page on a background thread.
 * The result comes back through mHandler as message 2 (new rows) or message 3 (failure). The
 * handler runs on the UI thread, swaps listItem, rebuilds the adapter and ends the list's refresh
 * or load-more state. The pull-down and load-more callbacks step nCurrentPage down or up and call
 * ListZl again, so nCurrentPage, nTotalPage and nListPage are shared between the worker thread and
 * the UI thread.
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
 * Acts as its own XListView listener, so the list's pull callbacks arrive in onRefresh and
 * onLoadMore.
 */
public class PostActivity extends Activity implements  XListView.IXListViewListener{

	XListView listViewZl;
    /**
     * Rows currently bound to the adapter; each map holds the id, title, message, zy, fj, author
     * and logo keys set in ListZl, and only the handler replaces its contents.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    SimpleAdapter listItemAdapter;
	String strServerIp,strPlotBh,strBh,strKey;     
	TextView textTitle; 
	String strPid;
	private Handler mHandler;
	Dialog waitDialog;
	/**
	 * nCurrentPage is the page requested or last reported by the server, nTotalPage is the
	 * server's page count, and nListPage is the page whose rows are on screen, used to roll back
	 * nCurrentPage when a fetch fails.
	 */
	int nCurrentPage,nTotalPage,nListPage=1;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		// Allows everything on this thread, so network calls made on the main thread, such as in
		// getFileUri, do not throw.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The launching intent must carry these extras; without any extras, bundle is null and the
		// reads below throw.
		Bundle bundle=this.getIntent().getExtras();
		strServerIp=bundle.getString("ServerIp"); 
		strBh=bundle.getString("Login_Bh");
		strKey=bundle.getString("Login_Key");
		strPlotBh=bundle.getString("Login_PlotBh");
		nCurrentPage=1;
		textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText("业主论坛");
		
		// Created on the main thread in onCreate, so messages posted from the fetch thread are
		// handled here on the UI thread, where the views may be touched.
		mHandler = new Handler() { 
            public void handleMessage(Message msg) { 
            	switch (msg.what)
            	{
            		case 2:
            		     if (waitDialog!=null)
            		     {
                  	    	 waitDialog.cancel();
            		     }     
            		     // Replaces the rows in place, so listItem stays the same list object the
            		     // new adapter is built on.
            		     listItem.clear();
            		     listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
            		     // Records the page now on screen; for example, after page 3 of 5 loads,
            		     // nListPage becomes 3 and the title ends in 3/5.
            		     nListPage=nCurrentPage;
            		     textTitle.setText("业主论坛     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
                    	 // Maps the four keys onto the four views of itempost in order; logo holds
                    	 // a drawable resource id, which SimpleAdapter shows as the image.
                    	 listItemAdapter = new 
                  			 SimpleAdapter(PostActivity.this,
                                        listItem,    
                                        R.layout.itempost,                    
                                        new String[] {"title", "zy","author","logo"},     
                                        new int[] {R.id.textViewItemTitle, R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo}                                                                             
                                    );
                    	 listViewZl.setAdapter(listItemAdapter); 
                    	 // Both stops are called because the same message ends either a pull-down
                    	 // refresh or a load-more.
                    	 listViewZl.stopRefresh();
                    	 listViewZl.stopLoadMore();
                    	 listViewZl.setRefreshTime(new JspCalendar().getDateTime());                    	 
            		     break;
            		case 3:
                   	     if (waitDialog!=null)
                   	     {
                      	     waitDialog.cancel();
                   	     }   
                   	     // Undoes the step made by onRefresh or onLoadMore; for example, if moving
                   	     // from page 2 to page 3 fails, nCurrentPage returns to 2.
                   	     nCurrentPage=nListPage;
                   	     // Reattaches the previous adapter, since onRefresh and onLoadMore cleared
                   	     // it before fetching; on the first load it is still null.
                   	     listViewZl.setAdapter(listItemAdapter);
                   	     listViewZl.stopRefresh();
                   	     listViewZl.stopLoadMore();
         		         Toast toast=Toast.makeText(PostActivity.this,"获取数据失败，请重试!",Toast.LENGTH_LONG);  
        		         toast.show();     
            			break;
            	}
               
                super.handleMessage(msg); 
            } 
    };            
		
	    ImageButton  buttonNew = (ImageButton) this.findViewById(R.id.imageButtonRight);
	    buttonNew.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) { 
	    		Intent intent = new Intent();	
	    		Bundle bundle = new Bundle();  	    			     
	    		bundle.putString("ServerIp",strServerIp);
	    		bundle.putString("Login_PlotBh",strPlotBh);
	    		bundle.putString("Login_Bh",strBh);  
	    		// Pid 0 is the same parent id that the list request filters on.
	    		bundle.putString("Pid","0");
	    		intent.putExtras(bundle);	    			    	    	  
	    		intent.setClass(PostActivity.this, SetPostActivity.class);
	    	    startActivity(intent);	   	    	    	    	    	
	    	                  
	        } 
	    });
	    		     
	    ImageButton  buttonClose = (ImageButton) this.findViewById(R.id.imageButtonLeft);
	    buttonClose.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {    
	        	finish();
	    	                  
	        } 
	    });
	    
        listViewZl = (XListView) findViewById(R.id.listViewZl); 
        listViewZl.setPullLoadEnable(true); 
        listViewZl.setXListViewListener(this);
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
            {	    	     	    	
              	// Shifts by one because the list reports positions one higher than the row index
              	// in listItem; position 0 and any position past the last row only print a message.
              	int index=position-1;
              	String strTitle,strZy,strFj,strAuthor,strMessage;
              	if (index<0 || index>=listItem.size())
              	{
              		System.out.println("found index>size error");              		
              	}
              	else{             	              		
	              	strPid=listItem.get(index).get("id").toString();	              		
	              	strTitle=listItem.get(index).get("title").toString();	              		
	              	strZy=listItem.get(index).get("zy").toString();	              		
	              	strMessage=listItem.get(index).get("message").toString();	              		
	              	strFj=listItem.get(index).get("fj").toString();	              		
	              	// Author is trimmed before it is passed on; ListZl built it from a bracketed
	              	// name followed by a time.
	              	strAuthor=listItem.get(index).get("author").toString().trim();	              		
	              	
		    		Intent intent = new Intent();	
		    		Bundle bundle = new Bundle();  	    			     
		    		bundle.putString("ServerIp",strServerIp);
		    		bundle.putString("Login_PlotBh",strPlotBh);
		    		bundle.putString("Login_Bh",strBh);  	    		
		    		bundle.putString("Pid",strPid);
		    		bundle.putString("Ptitle",strTitle);
		    		bundle.putString("Pzy",strZy);
		    		bundle.putString("Pmessage",strMessage);
		    		bundle.putString("Pauthor",strAuthor);	
		    		bundle.putString("Pfj",strFj);	
		    		intent.putExtras(bundle);	    			    	    	  
		    		intent.setClass(PostActivity.this, SubPostActivity.class);
		    	    startActivity(intent);	   	    	    	    	    	         		
              	}
            } 
        });
	    
 		// Runs after listViewZl and mHandler are set, since the handler uses both when the first
 		// page arrives.
 		ListZl();

	}
    
	public void ListZl()
	{	  
	
    	// Each call creates a new wait dialog and overwrites waitDialog, and the handler cancels
    	// only the dialog last stored.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage("正在获取数据，请稍候....!");
        waitDialog = builder.create();  
        waitDialog.show(); 
    	
		 new Thread()
		 {
			 public void run() 
			 {
				 try
				 {    
					 // The page number is read from nCurrentPage when the request is built, so
					 // callers adjust it before calling; for example, page 2 appends pageindex=2.
					 String strUri=strServerIp+"/postAction!MobileList.action?loginrb=1&plotbh="+strPlotBh+"&pid=0&pageindex="+Integer.toString(nCurrentPage);
					 HttpGet httpRequest = new HttpGet(strUri); 
					 
					 HttpClient httpclient = new DefaultHttpClient(); 
				  
					 HttpResponse response = httpclient.execute(httpRequest); 
					 String strResult=EntityUtils.toString(response.getEntity(), "UTF-8");	

					 JSONObject jsonResult = new JSONObject(strResult); 
					 // Both counters take the server's values, so nCurrentPage ends as the page
					 // the server reports, not necessarily the one asked for.
					 nTotalPage=jsonResult.getInt("iTotalPage");
					 nCurrentPage=jsonResult.getInt("iCurrentPage");	
					 JSONArray jsonArray = jsonResult.getJSONArray("aaData");
					 // The new page is built apart and handed to the UI thread, which replaces listItem.
					 ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>(); 
					 
				     for (int i = 0; i < jsonArray.length(); i++) 
				     {	
							JSONObject jsonobject = jsonArray.getJSONObject(i);
							String strId=Integer.toString(jsonobject.getInt("id"));
							String strTitle=jsonobject.getString("title");
							String strMessage=jsonobject.getString("message");
							String strZy=jsonobject.getString("zy");
							String  strFj=jsonobject.getString("fj");

							// Puts the manzd value in angle brackets, followed by the first 16
							// characters of rqzd; an rqzd shorter than 16 characters throws and,
							// like any parse error, leads to message 3.
							String strAuthor="<"+jsonobject.getString("manzd")+">  "+jsonobject.getString("rqzd").substring(0,16);
							HashMap<String, Object> map = new HashMap<String, Object>(); 
							map.put("id", strId); 
							map.put("title", strTitle); 
							map.put("message",strMessage); 
							map.put("zy",strZy); 
							map.put("author",strAuthor); 
							map.put("fj",strFj); 
				            // Math.random()*5+1 lies in [1,6), so rounding yields 1 to 6, with 1
				            // and 6 half as likely as the others; for example, 0.5 gives 3.5,
				            // which rounds to 4 and picks headphoto4.
				            int nLogo= (int)Math.round(Math.random()*5 + 1);	//1-6间的随机数  
				            if (nLogo==1)
				            {
				            	map.put("logo",R.drawable.headphoto1); 
				            }
				            else if (nLogo==2)
				            {
				            	map.put("logo",R.drawable.headphoto2); 
				            }  
				            else if (nLogo==3)
				            {
				            	map.put("logo",R.drawable.headphoto3); 
				            }  
				            else if (nLogo==4)
				            {
				            	map.put("logo",R.drawable.headphoto4); 
				            }
				            else if (nLogo==5)
				            {
				            	map.put("logo",R.drawable.headphoto5); 
				            }
				            else
				            {
				            	map.put("logo",R.drawable.headphoto6); 
				            }
				            
							listNew.add(map);						
				     }
				 
				     // The new list travels as the message object, so listItem is changed only on
				     // the UI thread.
				     mHandler.obtainMessage(2, listNew).sendToTarget(); 
					 
				 }
			     catch (Exception e) 
				 { 
			    	 e.printStackTrace(); 
			    	 // Any failure, whether network, JSON or otherwise, is reported as message 3
			    	 // with no payload.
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
     * Returns a file Uri for filename in the wuyequan/adtffj folder on external storage,
     * downloading from url only when the file is not already there. Returns null when storage is
     * not mounted or the download throws, and runs the network IO on the calling thread.
     */
    public Uri getFileUri(String url,String filename) {
 	   
  	   String strDir = Environment.getExternalStorageDirectory().getPath();// 获得根目录
  	   Uri uri;
  	   
  	   if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
  	   {
  		   File dirFile = new File(strDir+"/wuyequan/adtffj");
  	       // 判断文件是否存在
  	       if (!dirFile.exists()) 
  	       {
  	         // 创建文件夹
  	    	 dirFile.mkdirs();
  	       }
  	   }   
  	   else
  	   {
  		   Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();  		  
  		   return null;
  	   }
  	   
         
  	   // An existing file with this name is reused as it is, whatever its contents.
  	   File file=new File(strDir + "/wuyequan/adtffj/"+filename);

         if (file.exists())
         {
        	 uri= Uri.fromFile(file);
         }
         else
         {
   	        try {
   	        	URL myFileUrl = new URL(url);
   	        	 HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
   	        	 conn.setConnectTimeout(5000);
   	        	 conn.setDoInput(true);
   	        	 conn.connect();
   	        	 InputStream is = conn.getInputStream();
                                 
   	        	 //按下载的图片名字创建一个空文件
   	        	 FileOutputStream fos = new FileOutputStream(file);
   	        	 //下面是写数据到本地的过程
   	        	 byte[] buffer = new byte[1024];
   	        	 int len;
   	        	 // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
   	        	 // stream.
   	        	 while((len = is.read(buffer))!=-1){
    	        				
   	        		 fos.write(buffer, 0, len);
   	        	 }
   	        	 is.close();
   	        	 fos.close();
   	        	 uri= Uri.fromFile(file);
   	        	        				
   	        	        				
   	        } catch (IOException e) {
   	        	 uri=null;
   	        	 // Removes any partly written file so that a later call does not treat it as
   	        	 // already downloaded.
   	        	 file.delete();
   	        	 e.printStackTrace();
   	        		}
         }
         
        return uri;
   }   
    
	@Override
	public void onRefresh() {
		// Pull-down moves to the previous page; on page 1 there is nothing earlier, so the refresh
		// indicator is just stopped.
		if (nCurrentPage>1)
		{
		    // Clearing the adapter empties the list while the fetch runs; the handler sets an
		    // adapter again on both success and failure.
		    listViewZl.setAdapter(null); 
			nCurrentPage--;			
			ListZl(); 
        }
		else
		{
	       listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more moves to the next page while one remains; for example, on page 5 of 5 it only
		// stops the load-more indicator.
		if (nCurrentPage<nTotalPage)
		{
		  listViewZl.setAdapter(null); 
		  nCurrentPage++; 
		  ListZl();
        }
		else
		{
		    listViewZl.stopLoadMore();
        }
	}	    
    
}
