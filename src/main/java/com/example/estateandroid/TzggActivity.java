/*
 * Shows notices fetched from the server one page at a time, and opens a detail screen with the
 * chosen notice and its attachment link. ListZl shows a wait dialog and downloads the page
 * numbered nCurrentPage on a worker thread. It turns each aaData entry into a row map, then posts
 * the new rows in message 3, or posts message 4 on any exception. The UI-thread handler swaps the
 * rows into listItem, rebinds the XListView and shows the page count in the title. On failure the
 * handler rolls nCurrentPage back to the last page shown. Pulling the list down or up steps
 * nCurrentPage by one and calls ListZl again.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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

/**
 * Serves as its own XListView listener, so onRefresh and onLoadMore can page through the notices.
 */
public class TzggActivity extends Activity implements XListView.IXListViewListener{
	private Handler mHandler;
	XListView listViewZl; 
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    SimpleAdapter listItemAdapter;
    TextView textTitle;
    String strServerIp;
    String strBh;
    String strKey;
    String strPlotBh;//小区编号
    /**
     * Page to request next; after a successful fetch the worker overwrites it with the server's
     * iCurrentPage.
     */
    int nCurrentPage;
    /**
     * Total pages reported by the server; it stays 0 until the first fetch succeeds, so onLoadMore
     * requests nothing before then.
     */
    int nTotalPage;
    /**
     * Last page whose rows are on screen, kept so a failed load can restore nCurrentPage.
     */
    int nListPage=1;
    int nScreenWidth;//屏幕宽度
    int nScreenHeight;//屏幕高度
	Dialog waitDialog; 
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tzgg);
		
		// Permits network and disk work on the UI thread, which getFileUri performs
		// synchronously.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			 StrictMode.ThreadPolicy policy=new 
					 StrictMode.ThreadPolicy.Builder().permitAll().build();  
		     StrictMode.setThreadPolicy(policy); 
		}
		Bundle bundle = this.getIntent().getExtras();//接受传过来的数据
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		
		nCurrentPage=1;
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("通知公告");
		
	    //获得屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;//宽度
		nScreenHeight = dm.heightPixels;//高度
	    

		
		//获取查询反馈信息
	    mHandler = new Handler(){
	       	public void handleMessage(Message msg){//定义一个Handler，用于处理下载线程与UI间通讯
	       	  switch (msg.what) { 	
	          case 3:
	        	  if(waitDialog != null)
	        	  {
	        		  waitDialog.cancel();
	        	  }
	        	  // listItem is cleared and refilled only here on the UI thread, from the list the
	        	  // worker passed in msg.obj.
	        	  listItem.clear();
	        	  listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
	        	  // Records the page now shown, which case 4 uses to undo a page change that
	        	  // failed.
	        	  nListPage=nCurrentPage;
	        	  
	        	  // For page 2 of 5 the title reads "通知公告     2/5页".
	        	  textTitle.setText("通知公告     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
	        	  
	        	  //使用SimpleAdapter构建数组
		   		  //创建一个SimpleAdapter
		          listItemAdapter = new SimpleAdapter(TzggActivity.this, listItem,
		          //定义每一列的布局  
	                  R.layout.itemtzgg,                              
	                  //定义每一列的组成，分别对应HashMap中的每个元素 
	                  new String[] {"title", "message","author","flag"},
	                  new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageViewFlag}
		          );
		          //添加并且显示
		          listViewZl.setAdapter(listItemAdapter);
	        	   // Ends the pull animations started by onRefresh or onLoadMore.
	        	   listViewZl.stopRefresh();
			       listViewZl.stopLoadMore();
                   //刷新时间
				   listViewZl.setRefreshTime(new JspCalendar().getDateTime());
	          break;
                           
	          case 4:
	        	  if(waitDialog != null)
	        	  {
	        		  waitDialog.cancel();
	        	  }
	        	  // Example: on page 3 a pull-up sets nCurrentPage to 4; if the fetch fails it
	        	  // drops back to 3 and the adapter onLoadMore cleared is put back.
	        	  nCurrentPage=nListPage;
	        	  listViewZl.setAdapter(listItemAdapter);
	        	  listViewZl.stopRefresh();
	        	  listViewZl.stopLoadMore();
	        	  Toast.makeText(TzggActivity.this,"获取数据失败，请重试!", Toast.LENGTH_LONG).show(); 
	          break;
	                            
	          }
	          super.handleMessage(msg); 
	       	}
	    };		
		
		
		//处理返回按钮
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});		
		

		// 实例化ListView组件
	    listViewZl = (XListView) findViewById(R.id.listViewZl);
	        // 默认可上拉刷新
	        listViewZl.setPullLoadEnable(true);
	        //设置监听器
	        listViewZl.setXListViewListener(this);
		
		//处理ListView的点击事件
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 public void onItemClick(AdapterView<?> parent,View view,int position,long id){ 
	           //点击了列表项就转到相应的activity画面

	        	 int index = position - 1;  //减去列表头
	             
	             // XListView puts a header at position 0, so the item index is position - 1. Taps on
	             // the header or the footer fall outside 0..size-1 and are ignored.
	             if (index < 0 || index >= listItem.size())
	             {  
	            	System.out.println("found index>size error");    	 
	             }
	             else
	             {
		        	 @SuppressWarnings("unchecked")
					String strTitle=listItem.get(index).get("title").toString();
		        	 @SuppressWarnings("unchecked")
					String strMessage=listItem.get(index).get("message").toString();
		        	 @SuppressWarnings("unchecked")
					String strFj=listItem.get(index).get("fj").toString().trim();
		        	 @SuppressWarnings("unchecked")
					String strTmpPlotBh=listItem.get(index).get("plotbh").toString().trim();
		        	 @SuppressWarnings("unchecked")
					String strTmpSqjgBh=listItem.get(index).get("sqjgbh").toString().trim();

		        	 Intent intent=new Intent();
	                 Bundle bundle = new Bundle();//用于存放需要传入的值	           
		        	 bundle.putString("ServerIp", strServerIp);//服务器地址
		   		     bundle.putString("Login_PlotBh", strPlotBh);//小区编号
		   		     bundle.putString("Login_Bh", strBh);//登陆编号
		             bundle.putString("Login_Key", strKey);//密钥	   		     

		   		     bundle.putString("Rqzd",listItem.get(index).get("rqzd").toString());//日期制单	                                            
			         bundle.putString("Fbdw",listItem.get(index).get("fbdw").toString());//发布单位 	   		     
		        	 bundle.putString("Title",strTitle);//标题
		        	 bundle.putString("Message",strMessage);//内容
		        	 
		        	 String strImageFj="否";//是否附件图片
		        	 String strFj_url="";//附件url
		        	   
		        	 if(!strFj.equals(""))//存在附件
		        	 {
		        		 // The last four characters decide the type: "Plan.PNG" gives ".png" and
		        		 // counts as an image, while "x.jpeg" gives "jpeg" and does not.
		        		 String strExt=strFj.substring(strFj.length()-4);//获得后4位
		        		 strExt=strExt.toLowerCase();
		        		 // An empty plotbh marks a community notice stored under sq plus its
		        		 // sqjgbh; otherwise the plot number is the folder, so plotbh P01 and fj
		        		 // a.png give strServerIp/tzggfj/P01/a.png.
		        		 if(strTmpPlotBh.equals(""))//社区通知
		        		 {
		        			 strFj_url=strServerIp+"/tzggfj/sq"+strTmpSqjgBh+"/"+strFj; 
		        		 }
		               
		   			     if(!strTmpPlotBh.equals(""))//小区通知
		   	             {
		   			    	strFj_url=strServerIp+"/tzggfj/"+strTmpPlotBh+"/"+strFj; 
             	 
		   	             }  
		                                         
		        		 if(strExt.equals(".jpg") || strExt.equals(".bmp") || strExt.equals(".png"))
		        		 {
		        			 strImageFj="是";
		        		 } 	 
		        	 }
		        	 
		        	 // Without an attachment Fj_image stays 否 and both Fj_url and Fj_name are
		        	 // empty.
		        	 bundle.putString("Fj_image",strImageFj); 			                 
			         bundle.putString("Fj_url",strFj_url);//附件路径
			         bundle.putString("Fj_name",strFj);//附件名称
			         bundle.putString("Fj_dir","tzggfj");//附件目录
		             intent.putExtras(bundle);

		             intent.setClass(TzggActivity.this,BrowTzggActivity.class);
		             startActivity(intent);
	             }
	        	 }
	        });     
			
		//检索通知公告
	    ListZl();

	}

	
	public void ListZl()//最新通知
    {             
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);             
	       builder.setMessage("正在获取数据，请稍候....!"); 
	       waitDialog = builder.create(); //创建
	       waitDialog.show();
		
	      new Thread(){
		   public void run() {
		    try{        	      

		          // The page number is read from nCurrentPage when the request is built, which is
		          // why onRefresh and onLoadMore change it before calling ListZl.
		          String baseUrl=strServerIp+"/tzggAction!MobileList.action?plotbh="+strPlotBh+"&loginrb=1&pageindex="+Integer.toString(nCurrentPage);

		    	 
		    	  HttpGet httpGet = new HttpGet(baseUrl);
		    	  HttpClient httpClient = new DefaultHttpClient();
			      HttpResponse httpResponse = httpClient.execute(httpGet);
			      String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8"); 
			      // A body that is not valid JSON, or one missing any key read below, throws, and
			      // the catch turns that into message 4.
			      JSONObject jsonResult = new JSONObject(resultString);
			      nTotalPage=jsonResult.getInt("iTotalPage");
			      nCurrentPage=jsonResult.getInt("iCurrentPage");
			      JSONArray jsonArray=jsonResult.getJSONArray("aaData");
				          
	              // Rows are built in a fresh list and handed over whole, so listItem is never
	              // changed on this worker thread.
	              ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();		     
			      
			      for (int i = 0; i < jsonArray.length(); i++) //生成列表向量
		          {
			    	  JSONObject jsonobject = jsonArray.getJSONObject(i);
			          
			          String strId=Integer.toString(jsonobject.getInt("id"));
			          String strTitle=jsonobject.getString("title");
			          String strMessage=jsonobject.getString("info");
			          String strFj=jsonobject.getString("fj");
			          String strFlagzy=jsonobject.getString("flagzy").trim();
			          // Shown under the title as the publisher in angle brackets, two spaces, then
			          // the rqzd value.
			          String strAuthor="<"+jsonobject.getString("fbdw")+">  "+jsonobject.getString("rqzd");	  
			          
			    	  HashMap<String, Object> map = new HashMap<String, Object>();		    
			          map.put("id", strId);
			          map.put("title", strTitle );
			          map.put("message", strMessage);
			          map.put("author",strAuthor);
			          map.put("fj",strFj);
			          map.put("fbdw",jsonobject.getString("fbdw").trim());
			          map.put("rqzd",jsonobject.getString("rqzd").trim());
			          map.put("sqjgbh",jsonobject.getString("sqjgbh").trim());
			          map.put("plotbh",jsonobject.getString("plotbh").trim());

			          // Only a flagzy of exactly 是 after trimming gets the zy icon; any other
			          // value gets nzy.
			          if(strFlagzy.equals("是"))
                      {
			             map.put("flag",R.drawable.zy);
                      } 
			          else
                      {
                         map.put("flag",R.drawable.nzy);
                      } 
				      listNew.add(map);
		          }
                  // obtainMessage carries listNew as msg.obj for case 3 of the handler.
                  mHandler.obtainMessage(3, listNew).sendToTarget();			          
			    }catch (Exception e) {
				    e.printStackTrace();
				    mHandler.sendEmptyMessage(4);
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
	
	   //获取网络图片(广告)
	    public Uri getFileUri(String url,String filename) 
	    {   
	    	// Returns the file already stored under the adtffj folder on external storage, or else
	    	// downloads url into it; the result is null on an IOException or when storage is not
	    	// mounted.
	    	Uri uri;
	    	
	    	String strDir;
	    	
	    	strDir=Environment.getExternalStorageDirectory().getPath();

	    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    	{     
	    		 File dirFile=new File(strDir+"/wuyequan/adtffj");
	             if(!dirFile.exists())
	             {
	    		     dirFile.mkdirs();
	    	     }
	    	    
	             File file = new File(strDir+"/wuyequan/adtffj/"+filename);
		         if (file.exists()) 
		         {
		         	  uri = Uri.fromFile(file);
		              return uri;
		         } 
		         else 
		         {     
	                 URL myFileUrl;	               

	                 try {  
	    	             myFileUrl = new URL(url);  
	                     HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
	                     // Only the connect is limited to 5000 ms; no read timeout is set.
	                     conn.setConnectTimeout(5000);  
	                     conn.setDoInput(true);  
	                     conn.connect();  
	                     InputStream is = conn.getInputStream();
	                     FileOutputStream fos = new FileOutputStream(file);
	                     byte[] buffer = new byte[1024];
	                     int len = 0;  
	                     // Copies in 1024-byte chunks until read returns -1 at end of stream.
	                     while ((len = is.read(buffer)) != -1) {
	                    	 fos.write(buffer,0,len);
	                     }
	                     is.close();  
	                     fos.close();
	    	             
		                 uri = Uri.fromFile(file);
		              } catch (IOException e) {  
		                    e.printStackTrace();  
		                    uri=null;
		                    } 
		               
		              return uri;
		         }
	    	} else {
	    		 Toast.makeText(this,"请先安装好SD卡", Toast.LENGTH_LONG).show();
	    		 uri=null;
	    		 return uri;
	         }
	    }	     

	    // 下拉：加载上一页
	    @Override
	    public void onRefresh() {
	        // Page 1 has no earlier page, so the pull just ends without a request.
	        if (nCurrentPage > 1) {
	            // The list is emptied while the new page loads; on failure case 4 of the handler
	            // puts the previous adapter back.
	            listViewZl.setAdapter(null);
	            nCurrentPage--;
	            ListZl();
	        } else {
	        	listViewZl.stopRefresh();
	        }        
	    }          

	    // 上拉：加载下一页
        @Override
        public void onLoadMore() {
            // With nCurrentPage 5 of 5, or nTotalPage still 0, no request is made and only the
            // footer animation stops.
            if (nCurrentPage < nTotalPage) {
            	listViewZl.setAdapter(null);            	
               	nCurrentPage++;		              
                ListZl();
            } else {
            	listViewZl.stopLoadMore();
            }
        }	    
	    
}
