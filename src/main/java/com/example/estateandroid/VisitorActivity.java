/*
 * Lists visitor records from a server page by page in a pull-to-refresh list. From a record the
 * user can check it out or delete it, and a popup menu opens the entry and search screens. ListZl,
 * Dgout and Dgdel each send one HTTP GET on a new thread and report back only through mHandler
 * messages, so listItem and the adapter are changed on the UI thread. Pulling down loads the
 * previous page through onRefresh, and pulling up loads the next page through onLoadMore; both go
 * through ListZl. An item click must set strId and nCurrentRow before Dgout or Dgdel run, because
 * both read those fields.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorActivity extends Activity implements XListView.IXListViewListener{
	
	TextView textTitle;// 定义头部标题文件对象
	PopupWindow popupWindow;//定义PopupWindow对象
	
	//定义全局变量
	String strServerIp;
	/**
	 * Login identity and rights passed in by the caller. strBh is also written into a row's manout
	 * after a successful check-out.
	 */
	String strBh;
	String strName;
	String strKey;
	/**
	 * Right flags compared as strings: Right_N "0" hides the add menu item, and Right_D or Right_T
	 * "1" adds the delete or check-out button to the item dialog.
	 */
	String strRight_N;
	String strRight_D;
	String strRight_T;
	/**
	 * Set by the item click listener and read later by Dgout and Dgdel, which use the id and row
	 * of the record last clicked.
	 */
	String strId;
	int nCurrentRow;
	
	//定义变量，查询时
	String strSql;
	/**
	 * Page being requested. It is overwritten by the server's iCurrentPage on success and rolled
	 * back to nListPage on failure.
	 */
	int nCurrentPage;
	int nListPage=1;//列表当前显示的页
	/**
	 * Page count from the last successful response; onLoadMore stops at this value.
	 */
	int nTotalPage;
	String strPlotBh;
	
	//定义对象
	XListView listViewZl;
	SimpleAdapter listItemAdapter;
	
	/**
	 * Backing list of the adapter. One map per record with keys id, title, message, author, manout
	 * and flag, replaced or edited only inside mHandler.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
	Dialog waitDialog;//定义等待对话框对象
	private Handler mHandler;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//初始变量
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitor);
		
		// On API 14 and later, StrictMode thread checks are switched off for the UI thread.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
		//获取外部传入参数
		Bundle bundle = this.getIntent().getExtras();
        // Every extra read here is expected to be present; the right strings are later called with
        // equals, so a missing one would throw.
        strServerIp = bundle.getString("ServerIp");
        strBh = bundle.getString("Login_Bh");
        strName = bundle.getString("Login_Name");
        strKey = bundle.getString("Login_Key");
        strPlotBh = bundle.getString("Login_PlotBh");
        strRight_N = bundle.getString("Right_N");
        strRight_D = bundle.getString("Right_D");
        strRight_T = bundle.getString("Right_T");
        
       
        //初始查询变量
        nCurrentPage = 1;
		strSql="";
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("访客管理" );
		
		//定义线程处理
        mHandler = new Handler() {
            // Message codes from the worker threads: 2 page loaded, 3 page failed, 4 check-out
            // done, 5 delete done, 6 delete failed, 7 check-out failed.
            public void handleMessage(Message msg) {
 
                switch (msg.what) { 
                case 2:
        		   if(waitDialog!=null){ //如果进度条不为空
        				waitDialog.cancel();//关闭进度条
        			}
                   // Records nCurrentPage as the shown page so that a later failed load can roll
                   // back to it.
                   listItem.clear();
                   listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
                   nListPage=nCurrentPage;
                   // Title shows the page the server reported, e.g. "3/7页" for page 3 of 7.
                   textTitle.setText("访客管理     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
        		   // A new adapter is built on each load, because onRefresh and onLoadMore detach
        		   // the old one with setAdapter(null).
        		   listItemAdapter = new SimpleAdapter(VisitorActivity.this,listItem,//数据源
        				   R.layout.itemvisitor,//ListItem的XML实现
        		                //动态数组与ImageItem对应的子项
        		                new String[] {"title","message", "author","flag"},
        		                //ImageItem的XML文件里面的三个TextView,一个ImageView ID
        		                new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageViewFlag}
        		            );
                   	//添加并且显示
                	listViewZl.setAdapter(listItemAdapter);
                	//通知停止刷新
                	listViewZl.stopRefresh();
                	listViewZl.stopLoadMore();
                	listViewZl.setRefreshTime(new JspCalendar().getDateTime());
        			break;
        		case 3: //列表信息读取失败
        			if(waitDialog!=null){ //如果进度条不为空
        				waitDialog.cancel();//关闭进度条
        			}
        			//恢复显示原有页
        			nCurrentPage=nListPage;
        			listViewZl.setAdapter(listItemAdapter);
        			listViewZl.stopRefresh();
        			listViewZl.stopLoadMore();
        			Toast.makeText(VisitorActivity.this,"获取数据失败，请重试!",Toast.LENGTH_LONG ).show();
        			break;
                case 4: //执行销访操作成功
                	// msg.obj is the same map object that Dgout took from listItem. Setting manout
                	// to the login number and the checked-out icon makes the row behave like a
                	// checked-out record from the server.
                	HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
                	mapRow.put("manout",strBh );
					mapRow.put("flag",R.drawable.ybtzyq);
                	listItemAdapter.notifyDataSetChanged();	
         			break;
                case 5: //执行删除操作成功
                	// Removes the map that Dgdel captured, so the row goes away without reloading
                	// the page.
                	listItem.remove(msg.obj);
                	listItemAdapter.notifyDataSetChanged();	
         			break;
                case 6: //执行删除操作失败
                	Toast.makeText(VisitorActivity.this,"删除失败，请重试!",Toast.LENGTH_LONG ).show();
         			break;
                case 7: //执行核销操作失败
                	Toast.makeText(VisitorActivity.this,"核销失败，请重试!",Toast.LENGTH_LONG ).show();
         			break;
                }
                super.handleMessage(msg);
            }
        };
			
        //处理右上角新增按钮事件,显示弹出菜单
        ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
        buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//如果视图已经存在，隐藏窗口对象
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				
				//获取分辨率
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density;
								
				//获得菜单布局
				LayoutInflater cInflater = VisitorActivity.this.getLayoutInflater();
				View popupWindow_view = cInflater.inflate(R.layout.activity_popmenu, null, false);
				//定义菜单窗口对象
				popupWindow = new PopupWindow(popupWindow_view,(int)(100.0f*scale),(int)(100.0f*scale), true);
				
				//菜单设置背景图片
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				
				//设置窗口对象显示在视图位置
				popupWindow.showAsDropDown(v, 0, (int)(7.0f*scale));
				
			    //设置窗口对象获得焦点
			    popupWindow.setFocusable(true);
			    popupWindow.setOutsideTouchable(true);
			    popupWindow.update();
			    //处理菜单访客登记事件
			    LinearLayout menuButtonAdd = (LinearLayout) popupWindow_view.findViewById(R.id.menuAdd);
			    menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();  //隐藏菜单
	            		//启动登记界面
	                	Intent intent=new Intent();
                		Bundle bundle =new Bundle();
                		bundle.putString("ServerIp", strServerIp);
                		bundle.putString("Login_PlotBh", strPlotBh);
                		bundle.putString("Login_Bh", strBh);
                		bundle.putString("Login_Name", strName);
                		intent.putExtras(bundle); 
	         			intent.setClass(VisitorActivity.this, SetVisitorActivity.class);
	         			// Request code 101 marks the entry screen; onActivityResult reloads the
	         			// current page when it returns OK.
	         			startActivityForResult(intent,101); 
					}
			    });
			    //如果无增加权限隐藏按钮
			    if( strRight_N.equals("0"))  menuButtonAdd.setVisibility(View.GONE);
			    	
			    //处理菜单查询事件
			    LinearLayout menuButtonFind = (LinearLayout) popupWindow_view.findViewById(R.id.menuFind);
			    menuButtonFind.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();  //隐藏菜单
	            		//启动查询界面
	                	Intent intent=new Intent();
                		Bundle bundle =new Bundle();
                		bundle.putString("ServerIp", strServerIp);
                		bundle.putString("Login_PlotBh", strPlotBh);
                		bundle.putString("Login_Bh", strBh);
                		bundle.putString("Login_Name", strName);
                		intent.putExtras(bundle); 
	         			intent.setClass(VisitorActivity.this, SetVisitorFindActivity.class);
	         			// Request code 100 marks the search screen; its result supplies a new SQL
	         			// condition.
	         			startActivityForResult(intent,100); 
					}
			    });
			}
		});
        
        //关闭按钮事件
        ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        //ListModules列表初始化操作
        listViewZl = (XListView) findViewById(R.id.listViewZl);
        //下拉刷新、上拉加载更多设置
  		listViewZl.setPullLoadEnable(true);
  		listViewZl.setXListViewListener(this);
        //Module配置列表单项按钮事件
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				//由于第一列为查询列,列表显示都减1
				int i=position-1;
				if (i<0 || i>=listItem.size()) 
				{
					System.out.println("found index>size error");
				}else
				{
					//获取要展示的内容
					String strTitle=listItem.get(i).get("title").toString();
					String strMessage=listItem.get(i).get("message").toString();
					strId=listItem.get(i).get("id").toString();
					//判断是否已经销访
					String strManout=listItem.get(i).get("manout").toString();
					nCurrentRow=i;
					//创建一个警告框
				    final AlertDialog.Builder builder = new AlertDialog.Builder(VisitorActivity.this); // 定义一个弹出框对象
				    builder.setTitle(strTitle);//标题
				    builder.setIcon(android.R.drawable.ic_dialog_info);//图标
				    builder.setMessage(strMessage );//消息体
				    				    
				    // A record with an empty manout has not been checked out. Only then, and only
				    // with the matching right, are check-out and delete offered; checked-out
				    // records get just a close button.
				    if (strManout.equals("")) {//如果可以核销
				    	//添加按钮
				    	if (strRight_T.equals("1")) {
				    		builder.setPositiveButton("核  销", new DialogInterface.OnClickListener() {  
				    			public void onClick(DialogInterface dialog, int which) {  
				    		           Dgout();
				    		           dialog.dismiss();
				    		     }  
				    		}); 
				    	}
				    	//添加删除按钮
				    	if (strRight_D.equals("1")) {
				    		builder.setNeutralButton("删  除", new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				//删除记录操作
				    				dialog.dismiss();
			    					Dgdel();
			    				}
						    });
				    	}
				    }
				    //添加关闭按钮
				    builder.setNegativeButton("关  闭", null);
				    //显示警告框
				    builder.create().show();
				}
			}
		});
        
        //初始加载列表
        ListZl();
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){   
		if (resultCode==RESULT_OK){//返回成功
    		// Search returns a new condition and restarts at page 1; entry only reloads the page
    		// currently requested.
    		if (requestCode==100) //响应访客查询
    		{
    			Bundle bundle = data.getExtras(); 
    			strSql=bundle.getString("SQL");
    			nCurrentPage=1;
    			ListZl();
    		}else if (requestCode==101) //响应登记界面
    		{
    			ListZl();
    		}
    			
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	//列出Module列表
    @SuppressWarnings("deprecation")
	public void ListZl() {  	 
     	//显示等待信息框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("正在获取数据，请稍候....!");
        // The wait dialog is cancelled by mHandler on both message 2 and message 3.
        waitDialog = builder.create();
        waitDialog.show();
        //启动线程获取列表数据
	    new Thread()
	    {
	        public void run() 
	        {
		    	try
		    	{
			    	HttpClient httpClient;//定义客户端请求链接对象
	    			HttpGet httpGet;//定义请求方式
		    		HttpResponse httpResponse; //定义请求反馈对象
		    		JSONArray jsonArray;//Json集合对象		    		
	    			String resultString;//请求结果对象
		    		//防止传入条件为空时，数据出错。
		    		if (strSql.equals("")) 
		    		{
		    			// An empty condition is replaced before sending, which also keeps it for
		    			// later page loads.
		    			strSql="where datediff(day,rqzd,getdate())<=30";
				    		
		    		}
		    		//对条件进行双编码处理,防止条件中含有中文
		    		String tempSql= URLEncoder.encode(URLEncoder.encode(strSql, "UTF-8"), "UTF-8");
		    		//拼合服务URL
		    		String strUrl=strServerIp+"/visitorAction!MobileList.action?plotbh="+strPlotBh+"&sql="+tempSql;
		    		strUrl+="&pageindex="+Integer.toString(nCurrentPage);
		    		//处理请求过程
			    	httpGet = new HttpGet(strUrl);//Http请求对象
			    	httpClient = new DefaultHttpClient();//定义客户端请求链接对象
			    	httpResponse = httpClient.execute(httpGet);//请求数据
			    	//解析请求结果
			    	resultString=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");//抓取数据
		       		// The response must be a JSON object with iTotalPage, iCurrentPage and aaData;
		       		// a missing key throws, which leads to message 3.
		       		JSONObject jsonResult=new JSONObject(resultString);
		       		//获取总页数
		       		nTotalPage=jsonResult.getInt("iTotalPage");
		       		nCurrentPage=jsonResult.getInt("iCurrentPage");
		       		jsonArray=jsonResult.getJSONArray("aaData");
		       		//新建数据集合，在界面线程中替换原有数据
	       			ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
	       			//遍历所有访客信息
	       			for (int i = 0; i < jsonArray.length(); i++) 
	        		{
	       				String strId;	String strTitle;	String strMessage;//定义变量
	       				String strManout;
	       				String strAuthor;
	       				JSONObject jsonobject=jsonArray.getJSONObject(i);
	       				strId =Integer.toString(jsonobject.getInt("id"));
	       				strTitle=jsonobject.getString("fkdx");
	       				strMessage="单号:"+jsonobject.getString("bh") +"\r\n";
	       				strMessage+="访客姓名:"+jsonobject.getString("fkdw")+"\r\n";
	       				strMessage+="人数:"+jsonobject.getString("rs")+"\r\n";
	       				strMessage+="证件号:"+jsonobject.getString("zjbh")+"\r\n";
	       				strMessage+="车号:"+jsonobject.getString("cpzh")+"\r\n";
	       				strMessage+="出入证号:"+jsonobject.getString("crzh");
	       				strAuthor="登记日期:"+jsonobject.getString("rqzd");
	       				// manout is trimmed, so a value of only spaces counts as not checked out.
	       				strManout= jsonobject.getString("manout").trim();
	       				//添加数据行
						HashMap<String, Object> map = new HashMap<String, Object>();		
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("manout", strManout);
						// flag holds a drawable resource id, which SimpleAdapter binds to
						// imageViewFlag.
						if (!strManout.equals("")) map.put("flag",R.drawable.ybtzyq);
						else map.put("flag",R.drawable.ybtzwq);
						//添加元素到集合
						listNew.add(map);			
	        		}			
	       			//发送消息给前台线程
	       			mHandler.obtainMessage(2, listNew).sendToTarget();
		       	}catch(Exception e){
		       		e.printStackTrace();
		       		// Any failure, whether network, JSON or encoding, takes the same path to
		       		// message 3.
		       		mHandler.sendEmptyMessage(3);//发送消息
				}
	       	}
	    }.start();
    }
   
    //设置访客销访
    public void Dgout() 
    {
		//启动线程提交销访请求
	    final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
	    new Thread()
	    {
	        public void run() 
	        {
		    	try
		    	{	
		    		//防止人名中含有中文，对人名进行双编码处理
		    		String strTmpName= URLEncoder.encode(URLEncoder.encode(strName, "UTF-8"), "UTF-8");
		    		//拼合服务URL
		    		String strUrl=strServerIp+"/visitorAction!MobileFkhs.action?id="+strId+"&loginbh="+strBh+"&loginname="+strTmpName;
		    		
		    		HttpGet httpGet = new HttpGet(strUrl);//Http请求对象
			    	HttpClient httpClient = new DefaultHttpClient();//定义客户端请求链接对象
			    	// Only status 200 counts as success, and the response body is not read.
			    	if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {//请求数据
			       		//发送消息给前台线程
			           	mHandler.obtainMessage(4, mapRow).sendToTarget();
			    	} else {
			    		mHandler.sendEmptyMessage(7);//发送核销失败
			    	}
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		mHandler.sendEmptyMessage(7);//发送核销失败
				}
	        	
	       	}
	    
	    }.start();
    	
    }
	
    //删除访客信息
    public void Dgdel() 
    {
		//启动线程提交删除请求
	    final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
	    new Thread()
	    {
	        public void run() 
	        {
		    	try
		    	{
		    		//拼合服务URL
		    		String strUrl=strServerIp+"/visitorAction!MobileDelete.action?id="+strId;
		    		
		    		HttpGet httpGet = new HttpGet(strUrl);//Http请求对象
			    	HttpClient httpClient = new DefaultHttpClient();//定义客户端请求链接对象
			    	// Success is decided by HTTP status 200 alone; any other status or an
			    	// exception sends message 6.
			    	if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {//请求数据
			    		//发送删除成功
			    		mHandler.obtainMessage(5, mapRow).sendToTarget();
			    	} else {
			    		mHandler.sendEmptyMessage(6);//发送删除失败
			    	}
		    	}catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		mHandler.sendEmptyMessage(6);//发送删除失败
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
     * Returns a file Uri for filename under the external storage folder, downloading url into that
     * file only if it is not already there. Returns null if no storage is mounted or the download
     * throws IOException. The download runs on the calling thread with a 5 s connect timeout.
     */
    public Uri getFileUri(String url,String filename) {
    	 Uri uri = null;
    	 String strDir = Environment.getExternalStorageDirectory().getPath();//获取SD卡跟目录
    	 //第一步，检查SD卡
    	 if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        //第二步，检查文件夹
	        File dirFile = new File(strDir+"/wuyequan/adtffj");
			//如果文件夹不存在，就新建目录
			if(!dirFile.exists()){
			    //新建目录文件夹
			    dirFile.mkdirs();
			}	        
	        File file = new File(strDir+"/wuyequan/adtffj/"+filename);
	        //第三步，检查文件
			if (file.exists()) {
				uri = Uri.fromFile(file);
			}else {
				try {
					URL myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos=new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) !=-1) {
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	 }else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
    	 return uri;
 	}
    
  //上一页动作用于向下刷新
	public void onRefresh() {
		// Pulling down moves one page back. On page 1 nothing is loaded and only the refresh
		// indicator is stopped.
		if (nCurrentPage>1) {
			listViewZl.setAdapter(null);
			nCurrentPage-=1;
			ListZl();
		}
		else{
			//通知停止刷新
        	listViewZl.stopRefresh();
		}
	}
	//下一页动作用于向上加载动作	
	public void onLoadMore() {
		// Pulling up moves one page forward until nTotalPage. Example: on page 7 of 7 only the
		// load-more indicator is stopped.
		if (nCurrentPage<nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage+=1;
			ListZl();
		}else{
			//通知停止加载
        	listViewZl.stopLoadMore();
		}
	}
}
