/*
 * Shows a paged list of complaint and suggestion records fetched from a server, and lets the user
 * filter, add, open, accept or delete them. ListZl fetches one page on a background thread and
 * posts the parsed rows to mHandler, which copies them into listItem and rebuilds the adapter on
 * the UI thread. Dgsl and Dgdel send accept and delete requests for the row picked by the last
 * item click, and report back through the same handler. Child screens are started with request
 * codes 100 (filter), 101 (new record) and 102 (view record), and onActivityResult acts on each
 * one. Pulling the list down or up moves nCurrentPage by one and fetches again.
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

/**
 * Implements the list's pull callbacks onRefresh and onLoadMore, which step between server pages.
 */
public class TsdgActivity extends Activity implements XListView.IXListViewListener {
	
	Dialog	waitDialog;//等待对话框
	
	XListView		listViewZl;
	SimpleAdapter   listItemAdapter;
	/**
	 * Rows backing the adapter. Each map holds the display keys title, message, author and logo,
	 * plus the raw fields id, mansl, mancl, rqzd, slbz, bh, tsinfo and tsdx, which are read back
	 * when an item is clicked. Background threads never fill it directly; they build a new list
	 * and hand it over through mHandler.
	 */
	ArrayList<HashMap<String,Object>> listItem=new ArrayList<HashMap<String, Object>>();
	/**
	 * Created in onCreate on the UI thread, so every message is handled there. Codes 2 and 3 are
	 * list fetch success and failure, 4 and 6 are accept success and failure, and 5 and 7 are
	 * delete success and failure.
	 */
	private Handler mHandler;
	TextView 		textTitle;
	PopupWindow 	popupWindow;//下拉弹出列表
	
	/**
	 * Set by the item click and sent as the record id by both Dgsl and Dgdel.
	 */
	String 			strId;//当前系统记录ID
	String			strPlotBh;//项目编号
	/**
	 * Stays empty until the filter screen returns a condition. ListZl replaces an empty value with
	 * a default clause on mansl before sending it.
	 */
	String			strSql;//查询条件
	String			strBh;//登录者编号
	String			strKey;
	String			strName;//处理者名称
	String			strServerIp;//服务器地址
	String			strRight_N;//新建 0-无权限 1-有权限
	String			strRight_D;//删除 0-无权限 1-有权限
	String			strRight_T;//调岗 0-无权限 1-有权限{1-本部门 2-全部}
	/**
	 * Index into listItem of the last clicked row. Dgsl and Dgdel act on the row at this index.
	 */
	int 			nCurrentRow;//当前行号
	int    			nTotalPage;//共几页
	/**
	 * The page being requested. After a fetch it is overwritten with the page the server reports.
	 */
	int    			nCurrentPage;//当前页
	/**
	 * The page actually on screen. If a fetch fails, nCurrentPage is rolled back to it; for
	 * example, on page 3 a pull up sets 4, and a failure resets it to 3.
	 */
	int    			nListPage=1;//列表所显示的页
	/**
	 * Taken from the record screen's result just before Dgsl runs, and sent as the slbz parameter.
	 */
	String			strSlbz;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tsdg);
		// On API 14 and up this lifts the thread policy, so disk or network work on the UI thread
		// is allowed, for example getFileUri's download if it is called there.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		Bundle bundle = this.getIntent().getExtras();
		//接收服务器地址
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strRight_N = bundle.getString("Right_N");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
		nCurrentPage = 1;
		strSql = "";
		//find
		textTitle = (TextView)this.findViewById(R.id.textTitle);
		textTitle.setText("投诉建议");
		
		//接收线程发来的消息
		mHandler = new Handler() { 
			@Override
			public void handleMessage(Message msg) { 
			  	// Every branch runs on the UI thread, so listItem and the adapter are only changed
			  	// here and in other UI callbacks.
			  	switch (msg.what) {
			  	case 2://获取列表数据成功
			  		if(waitDialog!=null)
			  			waitDialog.cancel();
			  		listItem.clear();
			  		// The list from ListZl is copied into the existing listItem, so the adapter
			  		// keeps pointing at the same list object.
			  		listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
			  		// Records the page now on screen, which the failure branch falls back to.
			  		nListPage=nCurrentPage;
			  		
			  		// The title shows the position in the form current/total, for example 3/7
			  		// followed by 页.
			  		textTitle.setText("投诉建议     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
			  		//填充数据
					listItemAdapter = new SimpleAdapter(TsdgActivity.this, listItem,  
								R.layout.itemtsdg, //ListItem的XML实现
								//动态数组与ImageItem对应的子项         
								new String[] {"title","message","author","logo"},
								//ImageItem的XML文件里面的一个ImageView,三个TextView ID
								new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo} 
					);
					//添加并且显示
					listViewZl.setAdapter(listItemAdapter);
					
					// Ends whichever pull indicator started this fetch.
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
			        
			        listViewZl.setRefreshTime(new JspCalendar().getDateTime());
			    	
			  		break;
			  	case 3://获取列表数据失败
			  		if(waitDialog!=null)
			  			waitDialog.cancel();
			  		//回到列表所显示的页
			  		nCurrentPage=nListPage;
			  		// onRefresh and onLoadMore detach the adapter before fetching, so on failure
			  		// the old adapter is attached again and the previous rows in listItem
			  		// reappear.
			  		listViewZl.setAdapter(listItemAdapter);
			  		listViewZl.stopRefresh();
			  		listViewZl.stopLoadMore();
			  		Toast.makeText(TsdgActivity.this,"获取数据失败，请重试!",Toast.LENGTH_LONG).show();
			  		break;
			  	case 4://受理成功
			  		// msg.obj is the same map object Dgsl took from listItem. Changing it marks
			  		// that row as accepted by the current login and switches its logo without a
			  		// refetch.
			  		HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
			  		mapRow.put("mansl",strBh);
			  		mapRow.put("logo",R.drawable.tsdglogoysl);
			  		listItemAdapter.notifyDataSetChanged();
			  		break;
			  	case 5://删除成功
			  		// Removes the first row equal to the map Dgdel captured, then redraws the
			  		// list.
			  		listItem.remove(msg.obj);
			  		listItemAdapter.notifyDataSetChanged();
			  		break;
			  	case 6://受理失败
			  		Toast.makeText(TsdgActivity.this,"受理失败，请重试!",Toast.LENGTH_LONG).show();
			  		break;
			  	case 7://删除失败
			  		Toast.makeText(TsdgActivity.this,"删除失败，请重试!",Toast.LENGTH_LONG).show();
			  		break;
				}
			  	super.handleMessage(msg);
			}
		};

		
		//按钮
		ImageButton buttonRight = (ImageButton)this.findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v) { 
		    	// Dismisses any open popup so that repeated taps do not stack popups.
		    	if(popupWindow!=null){
		    		popupWindow.dismiss();
		    		popupWindow = null;
		    	}
		    	
		    	DisplayMetrics dm = new DisplayMetrics(); 
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale=dm.density;
				
				View popupWindow_view =  getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);  
				// The popup is 100 dp square and sits 7 dp below the button; at a density of 2.0
				// it measures 200 by 200 px with a 14 px offset.
				popupWindow = new PopupWindow(popupWindow_view,(int)(100*scale),(int)(100*scale),true);
				// A background drawable lets the popup close when the user touches outside it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v,0,(int)(7*scale));
				popupWindow.setFocusable(true); 
				popupWindow.setOutsideTouchable(true); 
				popupWindow.update();
    
				LinearLayout menuButtonAdd = (LinearLayout) popupWindow_view.findViewById(R.id.menuAdd);
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {         
	                 public void onClick(View v) {
	                	 popupWindow.dismiss();
	                	 Intent intent = new Intent();
							Bundle bundle = new Bundle();   
							bundle.putString("ServerIp", strServerIp);
							bundle.putString("Login_PlotBh", strPlotBh);
							bundle.putString("Login_Bh", strBh);
							bundle.putString("Login_Name", strName);
							intent.putExtras(bundle);  
						intent.setClass(TsdgActivity.this, SetTsdgActivity.class);
						// Request code 101; a successful result reloads the current page.
						startActivityForResult(intent,101);	 
	                }  
				});
				// The add entry is hidden when the new-record right is "0". The find entry is
				// always shown.
				if(strRight_N.equals("0")){//无新建
					menuButtonAdd.setVisibility(View.GONE);
				}
				
				LinearLayout menuButtonFind = (LinearLayout) popupWindow_view.findViewById(R.id.menuFind);
				menuButtonFind.setOnClickListener(new View.OnClickListener() {         
	                 public void onClick(View v) {
	                	 popupWindow.dismiss();
	                	 
	                	 Intent intent = new Intent();
							Bundle bundle = new Bundle();   
							bundle.putString("ServerIp", strServerIp);
							bundle.putString("Login_PlotBh", strPlotBh);
							bundle.putString("Login_Bh", strBh);
							bundle.putString("Login_Name", strName);
							intent.putExtras(bundle);  
						intent.setClass(TsdgActivity.this,SetTsdgFindActivity.class);
						// Request code 100; the returned SQL becomes the new filter and the list
						// goes back to page 1.
						startActivityForResult(intent,100);
	                		 
	                 }  
				});
				
		    }
		});
		//按钮
		ImageButton buttonClose = (ImageButton)this.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v) {  
				finish();
		    }
		});
		
		//列表
        listViewZl = (XListView)findViewById(R.id.listViewZl);  
        //上下拉
        listViewZl.setPullLoadEnable(true);
        listViewZl.setXListViewListener(this);
       
        listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()  
        {
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id)   
            { 
            	// List positions are one ahead of listItem, so position 1 maps to row 0.
            	int nListIndex = position-1;
            	// Ignores clicks on positions past the last row.
            	if(nListIndex>=listItem.size()){//找不到相应位置，返回
            		System.out.println("found index>size error");
            		return;
            	}
            	
				   //记录Rec_Id
         		strId = listItem.get(nListIndex).get("id").toString();
         		// Each key read here is always put by ListZl, so toString has a value to work on.
         		String strMansl = listItem.get(nListIndex).get("mansl").toString();
         		String strMancl = listItem.get(nListIndex).get("mancl").toString();
				//当前选择行
         		nCurrentRow = nListIndex;
					Intent intent = new Intent();
					Bundle bundle = new Bundle();   
					bundle.putString("Rec_Id", strId);
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("Login_Bh", strBh);
					bundle.putString("Login_Name", strName);
					bundle.putString("Login_Key", strKey);
					bundle.putString("Rqzd", listItem.get(nListIndex).get("rqzd").toString());
			    	bundle.putString("Tsinfo",listItem.get(nListIndex).get("tsinfo").toString());
			    	bundle.putString("Bh", listItem.get(nListIndex).get("bh").toString());
			    	bundle.putString("Tsdw", listItem.get(nListIndex).get("title").toString());
			    	bundle.putString("Tsdx", listItem.get(nListIndex).get("tsdx").toString());
			    	bundle.putString("Mansl", strMansl);
			    	bundle.putString("Mancl", strMancl);
			    	bundle.putString("Slbz", listItem.get(nListIndex).get("slbz").toString());
			    	bundle.putString("Right_D", strRight_D);
			    	bundle.putString("Right_T", strRight_T);
			    	 	
					intent.putExtras(bundle);   
					intent.setClass(TsdgActivity.this, BrowTsdgActivity.class);
					// Request code 102. The returned Rb value decides whether the row at
					// nCurrentRow is deleted or accepted.
					startActivityForResult(intent,102);
         	            	
            }
        });  		
		
        //首次获取数据
		ListZl();
		
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Results other than RESULT_OK, such as a cancelled child screen, are ignored for every
        // request code.
        if (resultCode == RESULT_OK) { 
        	if (requestCode == 100) {
        		//查询语句返回
        		strSql = data.getExtras().getString("SQL");
        		//当前第一页
        		nCurrentPage = 1;
        		//重新获取列表
        		ListZl();
    		}else if (requestCode == 101) {
		          //新建成功，重新加载
        		ListZl();
    		}else if (requestCode == 102) {
		          // Rb "1" triggers a delete. Rb "2" stores Slbz and then triggers an accept.
		          Bundle bundle=data.getExtras();  
		          String strRb = bundle.getString("Rb");
		          //删除
		          if(strRb.equals("1")){
		        	  //执行删除操作
		        	  Dgdel();
		          }else if (strRb.equals("2")){
		        	//受理标志
		  			strSlbz = bundle.getString("Slbz");
		        	  //执行受理操作
		        	  Dgsl();
		          }
    		}
        }  
        // Runs for every result, including ignored ones.
        super.onActivityResult(requestCode, resultCode, data);  
    } 
	
	//获取列表
	public void ListZl(){
		// The wait dialog is cancelled by the handler on either message 2 or message 3.
		AlertDialog.Builder builder = new AlertDialog.Builder(TsdgActivity.this);   
		builder.setMessage("正在获取数据，请稍候....!");    //    设置内容   
		waitDialog=builder.create();
		waitDialog.show();
		
		
    	new Thread() {
    		public void run() {
    			 try {
    				 //生成查询条件
    				 if(strSql.equals("")){
    					 // With no filter set, the query defaults to rows whose mansl is empty.
    					 // The default is written back into strSql, so later pages keep it.
    					 strSql = "where mansl=''"+" ";
    				 }
    				 
    				 //查询条件两次编码
    				 String strTmpSql =  URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"),"UTF-8");
    				 
    			 // The filter is URL-encoded twice. For example, "=" becomes "%3D" and then
    			 // "%253D", and a space becomes "+" and then "%2B". The page number is sent as
    			 // pageindex.
    			 String baseUrl=strServerIp+"/tsdgAction!MobileListWy.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
    			 
	        	 // 根据URL创建HttpGet
				HttpGet httpGet = new HttpGet(baseUrl);
			    // Instantiate an HttpClient
			    HttpClient httpClient = new DefaultHttpClient();
			    // Instantiate an HttpResponse
			    HttpResponse httpResponse = httpClient.execute(httpGet);
			   
			    //返回数据
			    String resultString = EntityUtils.toString(   
			            httpResponse.getEntity(), "UTF-8");
			    //转成JSON
			    JSONObject jsonResult = new JSONObject(resultString); 
		        
			    // The server's values replace the requested page, so an out-of-range request ends
			    // up at whatever page the server reports.
			    nTotalPage = jsonResult.getInt("iTotalPage");
		        nCurrentPage = jsonResult.getInt("iCurrentPage");
		        
		        JSONArray jsonArray = jsonResult.getJSONArray("aaData");
		        
		        //新的列表数据，在界面线程中替换
		 		ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();  
		       
		        // Each JSON record becomes one map. Any missing key throws, which drops the whole
		        // page and sends message 3.
		        for (int i = 0; i < jsonArray.length(); i++) {     
		        	JSONObject jsonobject = jsonArray.getJSONObject(i);//每条记录
		        	//记录ID
		        	String strId = Integer.toString(jsonobject.getInt("id"));
		        	//标题  
		        	String strTitle = jsonobject.getString("tsdw");
		        	
		        	//单号、投诉对象与投诉情况
		    		String strMessage = "单号:"+jsonobject.getString("bh")+"\r\n投诉对象:"+jsonobject.getString("tsdx")+"\r\n投诉情况:"+jsonobject.getString("tsinfo");
		             //已经处理标志
		    		String strMancl = jsonobject.getString("mancl").trim();
		    		// The date shown is the first 16 characters of rqzd; a shorter value throws.
		    		// The handled flag reads 否 (no) when mancl is blank and 是 (yes) otherwise.
		    		String strAuthor = "";
		            if(strMancl.equals(""))
		            	strAuthor = "登记日期:"+jsonobject.getString("rqzd").substring(0,16)+"   处理:否";
		            else
		            	strAuthor = "登记日期:"+jsonobject.getString("rqzd").substring(0,16)+"   处理:是";
		            //受理标记
					String strMansl = jsonobject.getString("mansl").trim();		            
		            HashMap<String, Object> map = new HashMap<String, Object>();  
		            map.put("id",strId);
		            map.put("title", strTitle);  
		            map.put("message", strMessage);    
		            map.put("author", strAuthor);
		            map.put("mansl", strMansl);
		            map.put("mancl", strMancl);
		            // A non-blank mansl selects the accepted logo; a blank one selects the
		            // unaccepted logo.
		            if(!strMansl.equals(""))
		            	map.put("logo", R.drawable.tsdglogoysl);
		            else
		            	map.put("logo", R.drawable.tsdglogonsl);
		            
		    		//登记时间
		    		map.put("rqzd", jsonobject.getString("rqzd").trim());
		    		//受理标志
		    		map.put("slbz", jsonobject.getString("slbz").trim());
		    		//编号
		    		map.put("bh", jsonobject.getString("bh").trim());
		    		//投诉情况
		    		map.put("tsinfo", jsonobject.getString("tsinfo").trim());
		    		//投诉对象
		    		map.put("tsdx", jsonobject.getString("tsdx").trim());
		            
		    		
		            listNew.add(map);   
		        } 
		        // The new list reaches listItem only through the UI-thread handler.
		        mHandler.obtainMessage(2, listNew).sendToTarget();
        	 } catch (Exception e) {   
                 e.printStackTrace();	
                 // Any failure, whether network, HTTP or JSON, is reported as message 3.
                 mHandler.sendEmptyMessage(3);	
             } 
    		}
		}.start();
	}
	
	
	//执行受理
	public void Dgsl(){
    	// The row map is captured on the calling thread before the request starts, so the success
    	// message updates that exact object.
    	final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
    	new Thread() {
    		public void run() {
    			 try {
        			 
    	        	  // 要传递的参数.
    		          BasicNameValuePair ParaId = new BasicNameValuePair(
    		        		  "id", strId);
    		          BasicNameValuePair ParaBh = new BasicNameValuePair(
    		        		  "loginbh", strBh);
    		          BasicNameValuePair ParaPlotBh = new BasicNameValuePair(
    		        		  "plotbh", strPlotBh);
    		          BasicNameValuePair ParaName = new BasicNameValuePair(
    		        		  "loginname", strName);
    		          BasicNameValuePair ParaSlbz = new BasicNameValuePair(
    		        		  "slbz", strSlbz);
    		          
    		          // 生成请求对象.
    		          List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
    		         
    		          paramsList.add(ParaId);
    		          paramsList.add(ParaBh);
    		          paramsList.add(ParaPlotBh);
    		          paramsList.add(ParaName);
    		          paramsList.add(ParaSlbz);
    		          
    		          // The parameters are sent as a UTF-8 form body in a POST request.
    		          String baseUrl=strServerIp+"/tsdgAction!MobileTssl.action";
            		  //转码
   					  HttpEntity httpEntity = new UrlEncodedFormEntity(paramsList,"UTF-8");
   					  // 生成 HTTP POST 请求
   			          HttpPost httpPost = new HttpPost(baseUrl);
   			          httpPost.setEntity(httpEntity);
				    
				      // Instantiate an HttpClient
				      HttpClient httpClient = new DefaultHttpClient();
					  // Instantiate an HttpResponse
			          HttpResponse httpResponse = httpClient.execute(httpPost);
			          //读取返回数据
				      EntityUtils.toString(   
				            httpResponse.getEntity(), "UTF-8");
				    
				      // The response body is read but not used; only HTTP status 200 counts as an
				      // accepted record.
				      if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				    	  mHandler.obtainMessage(4, mapRow).sendToTarget();
				      } else {
				    	  mHandler.sendEmptyMessage(6);
				      }
        	 } catch (Exception e) {   
                 e.printStackTrace();	
                 mHandler.sendEmptyMessage(6);
             } 
    		}
		}.start();
	}

	//执行删除
	public void Dgdel(){
    	// As in Dgsl, the target map is captured before the thread starts so message 5 can remove
    	// it.
    	final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
    	new Thread() {
    		public void run() {
    			 try {
        			 
    				 // The record id is passed in the query string of a GET request.
    				 String baseUrl=strServerIp+"/tsdgAction!MobileDelete.action?id="+strId;
        			 
		        	 // 根据URL创建HttpGet
					HttpGet httpGet = new HttpGet(baseUrl);
				    // Instantiate an HttpClient
				    HttpClient httpClient = new DefaultHttpClient();
				    // Only HTTP status 200 counts as a deleted record; any other status or
				    // exception sends message 7.
				    if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				    	mHandler.obtainMessage(5, mapRow).sendToTarget();
				    } else {
				    	mHandler.sendEmptyMessage(7);
				    }
        	 } catch (Exception e) {   
                 e.printStackTrace();	
                 mHandler.sendEmptyMessage(7);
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
	 * 下载图片，如果SD卡里有图片文件了，并且已经下载了，就直接返回路径。
	 */
	public Uri getFileUri(String url,String filename) {
		// Returns null when external storage is not mounted or the download throws an IOException.
		Uri uri=null;
		String strDir = Environment.getExternalStorageDirectory().getPath();// 获取SD卡根目录
		//检测SD卡可用
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			// 文件不存在时，就在SD卡里建目录
			File dirFile = new File(strDir + "/wuyequan/adtffj");
			// Creates the cache directory on first use, including any missing parent directories.
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			//如果目录存在，就直接为文件路径赋值。如果文件存在就直接赋值。
			File file = new File(strDir + "/wuyequan/adtffj/"+filename);
			//文件存在时，直接返回文件路径。
			if (file.exists()) {
				// An existing file with the same name is returned without being downloaded again
				// or checked.
				uri = Uri.fromFile(file);//
			} else {
				//否则就下载
				try {
					URL myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					// Waits at most 5 seconds for the connection to open.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);  
                    conn.connect();  
                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(file);  
                    // Copies the response to the file in chunks of 1024 bytes until read returns
                    // -1.
                    byte[] buffer = new byte[1024];
                    int len = 0;  
                    while((len=is.read(buffer))!=-1){  
                        fos.write(buffer, 0, len);  
                    }  
                    is.close();
                    fos.close();
                    uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else{
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		
		return uri;
		}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// A pull down moves to the previous page. On page 1 there is nothing earlier, so the
		// indicator is simply stopped.
		if (nCurrentPage > 1){
			 //列表清空
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		}else{
			listViewZl.stopRefresh();
		}
	}
	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore(){
		// A pull up moves to the next page while pages remain. On the last page the indicator is
		// simply stopped.
		if (nCurrentPage < nTotalPage){
			 //列表清空
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		}else{
			listViewZl.stopLoadMore();
		}	
	}
	
	
}
