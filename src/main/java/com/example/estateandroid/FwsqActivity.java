/*
 * Shows a paged list of service request records fetched as JSON from the server, and lets the user
 * filter, add, open, accept or delete them. Network calls run on background threads (ListZl, Dgsl,
 * Dgdel) and report back through mHandler, whose message codes 2 to 7 update listItem, the adapter
 * and the title on the main thread. Paging state is shared: nCurrentPage is the page asked for,
 * nListPage is the last page shown, and nTotalPage comes from the server. Child screens return
 * through onActivityResult with request codes 100 (filter), 101 (add) and 102 (open). A 102 result
 * may trigger a delete or an accept of the row last clicked.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class FwsqActivity  extends Activity implements XListView.IXListViewListener {
	/**
	 * Index into listItem of the row last opened; Dgsl and Dgdel read it, so an item click must
	 * set it before either runs.
	 */
	int nCurrentRow;
	/**
	 * Session values copied from the launching Intent; strRight_N equal to "0" hides the add menu
	 * item, while strRight_D and strRight_T are only forwarded to the detail screen.
	 */
	String strServerIp,strRight_N,strRight_D,strRight_T,strBh,strName,strPlotBh,strKey;
	PopupWindow popupWindow;
	XListView listViewZl;
	TextView textTitle;
	/**
	 * nCurrentPage is the page being requested and is overwritten by the server's reply; nListPage
	 * keeps the last page that loaded, so a failed load can fall back to it, e.g. moving from page
	 * 2 to 3 and failing restores 2.
	 */
	int nCurrentPage,nTotalPage,nListPage=1;
	Dialog waitDialog;
	/**
	 * strSql holds the filter clause sent to the list action, strId the id of the clicked row, and
	 * strSlbz the value returned for an accept request.
	 */
	String strSql,strId,strSlbz;
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private Handler mHandler;
    SimpleAdapter listItemAdapter;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fwsq);
		// Relaxing the thread policy on API 14 and up lets network or disk work on the main thread
		// run without a StrictMode penalty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			 StrictMode.setThreadPolicy(policy);
		 }
		// The launching Intent must carry these extras; strRight_N is later compared with equals,
		// so it must not be null.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");	
		strBh=bundle.getString("Login_Bh");	
		strName=bundle.getString("Login_Name");	
		strKey=bundle.getString("Login_Key");	
		strPlotBh=bundle.getString("Login_PlotBh");
		strRight_N=bundle.getString("Right_N");	
		strRight_D=bundle.getString("Right_D");	
		strRight_T=bundle.getString("Right_T");
		nCurrentPage=1;
		strSql="";
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("服务请求");
		// Runs on the main thread and applies results posted by the worker threads; each what code
		// below pairs with one sender.
		mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {				
				// Code 2 carries the freshly parsed page: it replaces listItem, records the page
				// as shown, rebuilds the adapter and ends any pull gesture.
				case 2:
					if (waitDialog != null) 
    					waitDialog.cancel();	
    			    listItem.clear();
    			    listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
    			    nListPage=nCurrentPage;
    			    textTitle.setText("服务请求     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
                    listItemAdapter = new SimpleAdapter(FwsqActivity.this,listItem,R.layout.itemfwsq,
                	  new String[] {"title", "message","author","logo" },              		  
               		  new int[] { R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo});
                    listViewZl.setAdapter(listItemAdapter);  
                    listViewZl.stopRefresh();
                    listViewZl.stopLoadMore();
          	 	    listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// Code 3 means the list load failed; the page number returns to the last shown
				// page and the old adapter is reattached, because onRefresh and onLoadMore cleared
				// it before loading.
				case 3:
					if (waitDialog != null) 
    					waitDialog.cancel();	
					nCurrentPage=nListPage;
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(FwsqActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				// Code 4 marks the row accepted by editing the same map held in listItem, so a
				// data change notice is enough to redraw it.
				case 4:					
					HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
					mapRow.put("mansl",strBh);	
					mapRow.put("logo",R.drawable.fwsqlogoysl);	
					listItemAdapter.notifyDataSetChanged();	
					break;
				// Code 5 removes the first entry equal to the deleted row's map.
				case 5:					
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();						
					break;
				case 6:
					Toast.makeText(FwsqActivity.this, "受理失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(FwsqActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				}
			super.handleMessage(msg);
			}
		};
		ImageButton buttonRight = (ImageButton)findViewById(R.id.imageButtonRight);	
		buttonRight.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// Closing any earlier popup first keeps only one menu open.
    			if (popupWindow != null) {
    			      popupWindow.dismiss();
    			      popupWindow = null;
    			}
    			// The popup is 100dp square; with a density of 2.0 it becomes 200 by 200 pixels
    			// and sits 14 pixels below the button.
    			DisplayMetrics dm = new DisplayMetrics();    			
    			getWindowManager().getDefaultDisplay().getMetrics(dm);
    			float _Width = 100;//100dp
    			float _Height = 100;//100dp
    			float scale = dm.density; // 获得当前屏幕密度与默认密度的比值 
    			View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);
    		    popupWindow = new PopupWindow(popupWindow_view,(int)(_Width*scale),(int)(_Height*scale), true);
    		    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    		    popupWindow.showAsDropDown(v, 0, (int)(7*scale));
    	 	    popupWindow.setFocusable(true);
       	 	    popupWindow.setOutsideTouchable(true);
       	 	    popupWindow.update();
       	 	    LinearLayout menuButtonAdd=(LinearLayout)popupWindow_view.findViewById(R.id.menuAdd);
       	 	    menuButtonAdd.setOnClickListener(new View.OnClickListener(){
       	 	    	public void onClick(View v){     
       	 	    		popupWindow.dismiss();
    		    		Intent intent=new Intent();	  
    		    		Bundle bundle = new Bundle();
    		    		bundle.putString("ServerIp",strServerIp);
    		    		bundle.putString("Login_PlotBh",strPlotBh);
    		    		bundle.putString("Login_Bh",strBh);
    		    		bundle.putString("Login_Name",strName);
    		    		intent.putExtras(bundle);
    		    		intent.setClass(FwsqActivity.this,SetFwsqActivity.class);
    		    		// Request code 101 makes onActivityResult reload the current page after an
    		    		// add.
    		    		startActivityForResult(intent,101);
    		    	}	
       	 	    });       	 	    
    		    if(strRight_N.equals("0")){
    		    	menuButtonAdd.setVisibility(View.GONE);
    		    }
    		    LinearLayout menuButtonFind =(LinearLayout)popupWindow_view.findViewById(R.id.menuFind);
    		    menuButtonFind.setOnClickListener(new View.OnClickListener(){
       	 	    	public void onClick(View v){
       	 	    		popupWindow.dismiss();
		    			Intent intent=new Intent();	 
		    			Bundle bundle = new Bundle();    		    		
		    			bundle.putString("ServerIp",strServerIp);
		    			bundle.putString("Login_PlotBh",strPlotBh);
		    			bundle.putString("Login_Bh",strBh);
		    			bundle.putString("Login_Name",strName);
		    			intent.putExtras(bundle);
		    		    intent.setClass(FwsqActivity.this,SetFwsqFindActivity.class);
		    		    // Request code 100 returns a new filter clause in the SQL extra.
		    		    startActivityForResult(intent,100);	    			
       	 	    	}	
       	 	     });
       	 	}});
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
    		@Override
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
            	// Position is shifted down by one before indexing listItem, so list position 1
            	// maps to row 0.
            	int i =position-1;
            	if(i >= listItem.size()) 
            	{
            		System.out.println("found index>size error");
            		return;
            	}
                strId=listItem.get(i).get("id").toString();
    		    // Each row map must hold every key read here; ListZl fills all of them.
    		    String strMansl=listItem.get(i).get("mansl").toString();
    		    nCurrentRow=i;
    		    Intent intent=new Intent();	    		    
    		    Bundle bundle = new Bundle();
    		    bundle.putString("Rec_Id",strId);
    		    bundle.putString("ServerIp",strServerIp);
    		    bundle.putString("Login_PlotBh",strPlotBh);
    		    bundle.putString("Login_Bh",strBh);    
    		    bundle.putString("Login_Name",strName);
    		    bundle.putString("Login_Key",strKey);
    		    bundle.putString("Rqzd",listItem.get(i).get("rqzd").toString());
    		    bundle.putString("Sqinfo",listItem.get(i).get("sqinfo").toString());
    		    bundle.putString("Bh",listItem.get(i).get("bh").toString());
    		    bundle.putString("Sqdw",listItem.get(i).get("title").toString());
    		    bundle.putString("Mansl",strMansl); 
    		    bundle.putString("Slbz",listItem.get(i).get("slbz").toString());
    		    bundle.putString("Right_D",strRight_D);
    		    bundle.putString("Right_T",strRight_T);
   
    		    intent.putExtras(bundle);
    		    intent.setClass(FwsqActivity.this,BrowFwsqActivity.class);
    		    // Request code 102 lets the detail screen ask for a delete or an accept of this
    		    // row.
    		    startActivityForResult(intent,102);    			     
            }
        });
		// The first load uses page 1 with an empty filter.
		ListZl();		
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as the user backing out, change nothing.
		if (resultCode == RESULT_OK) {
			if(requestCode==100){				
				Bundle b = data.getExtras(); //data为B中回传的Intent	 			
	 			strSql = b.getString("SQL");
	 			// A new filter always restarts at page 1, because the old page count no longer
	 			// applies.
	 			nCurrentPage=1;
	 			ListZl();
	 		}else if(requestCode==101){	
	 			ListZl();
	 		}else if(requestCode==102){	
	 			Bundle b = data.getExtras(); //data为B中回传的Intent
	 			String strRb=b.getString("Rb");	 							
	 			// Rb "1" asks for a delete, and "2" asks for an accept carrying the Slbz value;
	 			// other values are ignored.
	 			if(strRb.equals("1"))
	 			{
	 				Dgdel();
	 			}else if(strRb.equals("2")){
	 				strSlbz=b.getString("Slbz");
	 				Dgsl();
	 			}
	 		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void ListZl(){
    	// The wait dialog is shown on the calling thread and is cancelled by handler code 2 or 3.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	    builder.setMessage("正在获取数据，请稍候....!");  
	    waitDialog = builder.create();    
	    waitDialog.show();
		new Thread(){ // 新开线程
         public void run(){
        	 String strTmpSql;
        	 try{
				 // An empty filter becomes a clause matching rows whose mansl is empty, and it is
				 // stored back into strSql so later pages keep it.
				 if(strSql.equals("")){
					 strSql="where mansl=''";
				 }
				 // The clause is encoded twice, so a space becomes "+" and then "%2B", and "="
				 // becomes "%3D" and then "%253D".
				 strTmpSql = URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"),"UTF-8");
				 String url = strServerIp+"/fwsqAction!MobileListWy.action?plotbh="+strPlotBh
				        +"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
				 HttpGet httpGet = new HttpGet(url);
				 HttpClient httpClient = new DefaultHttpClient();
				 HttpResponse httpResponse = httpClient.execute(httpGet);
				 String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
   				 JSONObject jsonResult = new JSONObject(resultString);
   				 // Any missing key, bad JSON or network error falls to the catch block and posts
   				 // code 3.
   				 nTotalPage=jsonResult.getInt("iTotalPage");
   				 // The server's page number replaces the requested one.
   				 nCurrentPage=jsonResult.getInt("iCurrentPage");
   				 JSONArray jsonArray = jsonResult.getJSONArray("aaData");
    			 ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
				 for(int i=0;i<jsonArray.length();i++) 
				 {
					 JSONObject jsonobject = jsonArray.getJSONObject(i);
					 String strId=Integer.toString(jsonobject.getInt("id"));
					 String strTitle = jsonobject.getString("sqdw");					 
					 String strMessage = "单号:"+jsonobject.getString("bh")+"\r\n请求情况:"+jsonobject.getString("sqinfo");		
					 String strAuthor="登记日期:"+jsonobject.getString("rqzd");
					 String strMansl = jsonobject.getString("mansl").trim();	
					 HashMap<String, Object> map = new HashMap<String, Object>();
					 map.put("id",strId);
					 map.put("title", strTitle);
					 map.put("message", strMessage);
					 map.put("author", strAuthor);  
					 map.put("mansl",strMansl);
					 // A non-empty mansl selects the accepted logo and an empty one the other
					 // logo; case 4 switches a row to the accepted logo after an accept.
					 if(!strMansl.equals("")){ 
	                      map.put("logo",R.drawable.fwsqlogoysl);		                 
					 }else{
						  map.put("logo",R.drawable.fwsqlogonsl);		                 
					 }
					 map.put("rqzd",jsonobject.getString("rqzd").trim());					 
					 map.put("slbz",jsonobject.getString("slbz").trim());	
					 map.put("bh",jsonobject.getString("bh").trim());	
					 map.put("sqinfo",jsonobject.getString("sqinfo").trim());	 
					 listNew.add(map);
				 }
				 // The new list is handed to the main thread rather than applied here, since
				 // listItem backs the adapter.
				 mHandler.obtainMessage(2, listNew).sendToTarget();	
 			  } catch (Exception e) {
 		 		  e.printStackTrace();
 				  mHandler.sendEmptyMessage(3);
 		  }
        }}.start();   
	}
	public void Dgsl(){
		// The row map is taken on the calling thread before the request, so the handler updates
		// that same row even if nCurrentRow changes meanwhile.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread(){ // 新开线程
			public void run(){
				try {	
					NameValuePair pairid = new BasicNameValuePair("id", strId);
					NameValuePair pairloginbh = new BasicNameValuePair("loginbh", strBh);
					NameValuePair pairplotbh = new BasicNameValuePair("plotbh", strPlotBh);
					NameValuePair pairloginname = new BasicNameValuePair("loginname", strName);		 			         
					NameValuePair pairslbz = new BasicNameValuePair("slbz", strSlbz);		 			         
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(pairid);
				    pairs.add(pairloginbh);
					pairs.add(pairplotbh);		 			         
					pairs.add(pairloginname);
					pairs.add(pairslbz);
					String url = strServerIp+"/fwsqAction!MobileFwsl.action";
					HttpEntity requestHttpEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
					HttpPost httpPost = new HttpPost(url);
					httpPost.setEntity(requestHttpEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					   
					// The body is read and discarded; only the status code decides between code 4
					// and code 6.
					EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(4, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(6);
					}
   			    } catch (Exception e) {
   				  e.printStackTrace();
   				  mHandler.sendEmptyMessage(6);
   			    }
			   }}.start();
	}
	public void Dgdel(){
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread(){ // 新开线程
			public void run(){
				try {	 			    	
					// The delete is a GET carrying the id in the query string; only status 200
					// posts code 5, and any other status or an exception posts code 7.
					String url = strServerIp+"/fwsqAction!MobileDelete.action?id="+strId;			         		         
					HttpGet httpGet = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(5, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(7);
					}
   			    } catch (Exception e) {
   				  e.printStackTrace();
   				  mHandler.sendEmptyMessage(7);
   			    }
			   }}.start();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Returns a file Uri for filename under the external storage folder, downloading it from url
	 * only when no copy exists yet; the download runs on the calling thread.
	 */
	public Uri getFileUri(String url,String filename){	
		String strDir =  Environment.getExternalStorageDirectory().getPath(); //获取文件夹路径
		String state = Environment.getExternalStorageState();  
        if (state.equals(Environment.MEDIA_MOUNTED)) {           
            File dirFile = new File(strDir+"/wuyequan/adtffj");  
            if(!dirFile.exists()){ //文件是否存在   
            	dirFile.mkdirs(); //创建目录   
         }      
            File file = new File(strDir+"/wuyequan/adtffj/"+filename); 
            // An existing file is reused as it is, without checking its size or contents.
            if(file.exists()){
            	return(Uri.fromFile(file));
            }else{	
				Uri imgUri = null;
				try {  
			         URL myFileUrl = new URL(url);  
			         HttpURLConnection conn = (HttpURLConnection) myFileUrl  
			                 .openConnection();  
			         // The connect timeout is 5000 ms; the copy loop writes only the bytes each
			         // read returned.
			         conn.setConnectTimeout(5000);  
			         conn.setDoInput(true);  
			         conn.connect(); 
			         InputStream is = conn.getInputStream();  
			         FileOutputStream fos = new FileOutputStream(file);  
			         byte[] buffer = new byte[1024]; 
			         int len = 0;  
			         while ((len = is.read(buffer)) != -1) {  
			             fos.write(buffer, 0, len);  
			         }  
			         is.close();  
			         fos.close();  
			         imgUri = Uri.fromFile(file);  
			      } catch (IOException e) {  
			         e.printStackTrace();  
			     }  
			     return imgUri;  
               }    
         }else{         	
             // When storage is not mounted, the user is told and null is returned.
             Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        }   
        return null;
	}
	@Override
	public void onRefresh() {
		// Pulling down steps back one page, e.g. from page 3 to 2; on page 1 it just calls
		// stopRefresh.
		if(nCurrentPage>1){
			listViewZl.setAdapter(null);	 
		    nCurrentPage--; 
		    ListZl();
		}else{
			listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		if(nCurrentPage<nTotalPage){
			// Loading more steps forward one page while pages remain, e.g. from 2 to 3 of 5;
			// handler code 2 or 3 reattaches an adapter after clearing it here.
			listViewZl.setAdapter(null);	 
		    nCurrentPage++; 
		    ListZl();
		}else{
			listViewZl.stopLoadMore();
		}
	}
}
