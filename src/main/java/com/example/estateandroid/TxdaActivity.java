/*
 * Shows a fixed menu of three contact categories and opens the matching contact screen when a row
 * is tapped. onCreate reads the server address and login values from the launching intent and
 * builds a Handler on the UI thread. It then wires the back button and list clicks, and calls
 * ListZl last. ListZl shows a wait dialog and fills listItem on a worker thread. It then posts
 * message 3 so the handler binds the rows to the list, or message 4 so it shows an error toast.
 * getFileUri keeps a downloaded file under external storage and returns its Uri.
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
import android.widget.ListView;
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

public class TxdaActivity extends Activity{
    private Handler mHandler;
    /**
     * Rows shared by the worker thread that fills them and the adapter built in the handler; each
     * map holds id, logo, title and message.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    ListView listViewZl;
    String strServerIp;
    String strBh;
    String strKey;
    String strBuilding;
    String strUnit;
    String strPlotBh;
    int nCurrentPage;
    int nTotalPage;
    int nScreenWidth;//屏幕宽度
    int nScreenHeight;//屏幕高度
	/**
	 * Created by ListZl and cancelled by the handler on either result message.
	 */
	Dialog waitDialog;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_txda);

		// Lifts the thread policy so getFileUri can do network and file I/O on whichever thread
		// calls it, including the UI thread.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			 StrictMode.ThreadPolicy policy=new 
					 StrictMode.ThreadPolicy.Builder().permitAll().build();  
		     StrictMode.setThreadPolicy(policy); 
		}
		// The launching screen must supply extras; a key it leaves out makes the matching field
		// null.
		Bundle bundle = this.getIntent().getExtras();//接受传过来的数据
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strKey = bundle.getString("Login_Key");
		strBuilding = bundle.getString("Login_Building");
		strUnit = bundle.getString("Login_Unit");
		strPlotBh = bundle.getString("Login_PlotBh");
		
	    nCurrentPage=1;
		
		//获得屏幕尺寸
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;//宽度
		nScreenHeight = dm.heightPixels;//高度

	    //设置标题
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("通讯录");
	    
	    
		//获取查询反馈信息
	    mHandler = new Handler(){
	       	// Runs on the UI thread: what 3 means listItem is filled and ready to bind, what 4
	       	// means the worker threw.
	       	public void handleMessage(Message msg){//定义一个Handler，用于处理下载线程与UI间通讯
	       	  switch (msg.what) { 	
	          case 3:
	        	  if(waitDialog != null)
	        	  {
	        		  waitDialog.cancel();
	        	  }
	        	  
	        	  setTitle("通讯录") ;
	        	  //使用SimpleAdapter构建数组
		          SimpleAdapter listItemAdapter = new SimpleAdapter(TxdaActivity.this, listItem,
		          //定义每一列的布局  
	                  R.layout.itemtxda,                              
	                  //定义每一列的组成，分别对应HashMap中的每个元素 
	                  new String[] {"title", "message","logo"},
	                  new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.imageLogo}
		          );
		          listViewZl.setAdapter(listItemAdapter);

	          break;
                           
	          case 4:
	        	  if(waitDialog != null) waitDialog.cancel();
	        	  Toast.makeText(TxdaActivity.this,"获取数据失败，请重试!", Toast.LENGTH_LONG).show(); 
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
		
		//处理ListView的点击事件
		listViewZl = (ListView) findViewById(R.id.listViewZl);
		// Here position indexes listItem directly, since this plain ListView has no header row.
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 public void onItemClick(AdapterView<?> parent,View view,int position,long id){ 
	           //点击了列表项就转到相应的activity画面
	        	 @SuppressWarnings("unchecked")
				String strId=listItem.get(position).get("id").toString();	          	 
	        	 Intent intent=new Intent();
                 Bundle bundle = new Bundle();//用于存放需要传入的值	           
	        	 bundle.putString("ServerIp", strServerIp);//服务器地址
	   		     bundle.putString("Login_PlotBh", strPlotBh);//小区编号
	   		     bundle.putString("Login_Bh", strBh);//登陆编号
	             bundle.putString("Login_Key", strKey);//密钥	   		     
	             // Ad_Fj and Ad_Url are always sent empty from this screen.
	             bundle.putString("Ad_Fj", "");//推荐广告
	             bundle.putString("Ad_Url", "");//链接地址
	             intent.putExtras(bundle);
	             if(strId.equals("1"))//公共通讯
	             { 
	                    intent.setClass(TxdaActivity.this,ContactActivity.class);
	             }
	             if(strId.equals("2"))//物业通讯
	             {
	                    intent.setClass(TxdaActivity.this,WytxActivity.class);
	             }
	             if(strId.equals("3"))//业委通讯
	             {
	                    intent.setClass(TxdaActivity.this,YwtxActivity.class);
	             } 
	             startActivity(intent);
	        	 }
	        });     
			
		//检索通讯地址
	    ListZl();

	}

	
	public void ListZl()//生成通讯录分类列表
    {             
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);             
	       builder.setMessage("正在获取数据，请稍候....!"); 
	       waitDialog = builder.create(); //创建
	       waitDialog.show();
		
	      new Thread(){
		   public void run() {
		    try{           	
		    	  
	              // Clearing first keeps a repeated call from adding the three rows twice.
	              listItem.clear();//先清空列表项
		    	
		    	  //通用通讯录
		    	  HashMap<String, Object> map1 = new HashMap<String, Object>();		    
		          map1.put("id", 1);
		          map1.put("logo", R.drawable.contactlogo);
		          map1.put("title", "公共通讯" );
		          map1.put("message", "社会公共常用通讯录");                                                         
		          listItem.add(map1);	    
		          
		          //物业通讯录
		          HashMap<String, Object> map2 = new HashMap<String, Object>();		    
		          map2.put("id", 2);
		          map2.put("logo", R.drawable.wytx);
		          map2.put("title", "物业通讯" );
		          map2.put("message", "小区物业通讯录");                                                         
		          listItem.add(map2);	
		          
		          //业委通讯
		          HashMap<String, Object> map3 = new HashMap<String, Object>();		    
		          map3.put("id", 3);
		          map3.put("logo", R.drawable.ywtx);
		          map3.put("title", "业委通讯" );
		          map3.put("message", "小区业委通讯录");                                                         
		          listItem.add(map3);	
		          
                  // Hands control back to the UI thread; the handler reads the rows from the
                  // shared listItem field, not from the message.
                  mHandler.sendEmptyMessage(3);			          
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
	
	   //获取网络广告图片
	    public Uri getFileUri(String url,String filename) 
	    {   
	    	// When the file already exists its Uri is returned at once, so the network is only
	    	// used the first time a given filename is asked for.
	    	Uri uri;
	    	
	    	String strDir;
	    	
	    	strDir=Environment.getExternalStorageDirectory().getPath();

	    	// With storage not mounted nothing is created or downloaded; the caller gets null
	    	// after a toast.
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
	                     // Only the connect step is limited to 5000 ms; no read timeout is set on
	                     // the stream.
	                     conn.setConnectTimeout(5000);  
	                     conn.setDoInput(true);  
	                     conn.connect();  
	                     InputStream is = conn.getInputStream();
	                     FileOutputStream fos = new FileOutputStream(file);
	                     byte[] buffer = new byte[1024];
	                     int len = 0;  
	                     // Copies in 1024-byte chunks until read returns -1, so a 2500-byte body
	                     // takes writes of 1024, 1024 and 452 bytes.
	                     while ((len = is.read(buffer)) != -1) {
	                    	 fos.write(buffer,0,len);
	                     }
	                     is.close();  
	                     fos.close();
	    	            
		                 uri = Uri.fromFile(file);
		                 
		                 	               		                
		              } catch (IOException e) {  
		                    e.printStackTrace();  
		                    // Any IOException while connecting or copying makes the method return
		                    // null.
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
	    
}
