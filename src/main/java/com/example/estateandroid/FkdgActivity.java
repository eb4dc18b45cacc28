/*
 * Shows a paged list of records fetched from a server, filtered to rows where the logged-in name
 * is the approver (mansp) or the creator (manzd), and lets the user open, add, search, delete and
 * approve them. Login details and rights arrive as intent extras in onCreate and are passed on to
 * child activities started for result with request codes 100, 101 and 102. ListZl and Dgdel do
 * their HTTP work on background threads and report back only through mHandler messages 2, 3, 5 and
 * 6, so listItem and the adapter are changed on the main thread. onRefresh and onLoadMore move
 * nCurrentPage by one and refetch, while nListPage remembers the last page that loaded so a failed
 * fetch can roll back.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FkdgActivity extends Activity implements XListView.IXListViewListener {

	TextView textTitle;
	String strServerIp;
	String strBh;
	String strName;
	String strKey;
	String strPlotBh;
	String strRight_N;
	String strRight_D;
	String strRight_T;
	String strRight_S;
	/**
	 * Extra where clause returned by the search page; empty means no filter, and ListZl always
	 * adds the name condition to it.
	 */
	String strSql;
	String strId;
	/**
	 * One-based page number sent to the server; ListZl overwrites it with the server's
	 * iCurrentPage once a reply arrives.
	 */
	int nCurrentPage;
	/**
	 * Page whose rows are currently in listItem; case 3 copies it back into nCurrentPage when a
	 * fetch fails.
	 */
	int nListPage=1;
	/**
	 * Total page count from the server's iTotalPage, the upper bound for onLoadMore; it stays 0
	 * until the first reply.
	 */
	int nTotalPage;
	/**
	 * Index into listItem of the last tapped row, the row that case 4 and Dgdel act on.
	 */
	int nCurrentRow;
	XListView listViewZl;
	Dialog waitDialog;
	private Handler mHandler;
	/**
	 * Backs the adapter; each map holds display keys plus the raw fields passed on to the browse
	 * page.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	PopupWindow popupWindow;
	/**
	 * Approval result and approver returned by the browse page, stored here for case 4 to write
	 * into the tapped row.
	 */
	String strSpjg;
	String strMansp;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fkdg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(policy); 
        } // 如果不添加这段代码，在访问webserver时将会出现android.os.NetworkOnMainThreadException异常。 
        // All extras are read once here; strName and strRight_N are dereferenced later, so the
        // caller must supply Login_Name and Right_N.
        Bundle bundle = this.getIntent().getExtras();
		strServerIp=bundle.getString("ServerIp");
		strBh=bundle.getString("Login_Bh");
		strName=bundle.getString("Login_Name");
		strKey=bundle.getString("Login_Key");
		strPlotBh=bundle.getString("Login_PlotBh");
		strRight_N=bundle.getString("Right_N");
		strRight_D=bundle.getString("Right_D");
		strRight_T=bundle.getString("Right_T");
		strRight_S=bundle.getString("Right_S");
		// Start on page 1 with no search filter; ListZl at the end of onCreate fetches it.
		nCurrentPage=1;
		strSql="";
		
        // 处理标题
        textTitle = (TextView) this.findViewById(R.id.textTitle);
        textTitle.setText("付款单管理");
        
	    mHandler=new Handler()
	    {
	    	// The Handler is created in onCreate, so it is bound to the main looper and this
	    	// method runs on the UI thread.
	    	public void handleMessage(Message msg){
	    	switch(msg.what)
	    	{
		    	case 2:     //获取数据成功
					// 取消等待提示框
					if (waitDialog != null) {
						waitDialog.cancel();
					}
					// Case 2 replaces the whole list with the new page rather than appending, so
					// only one page is shown at a time.
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					nListPage=nCurrentPage;
					// 显示当前页/总页数
					textTitle.setText("付款单管理     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
		    		//将查询出来的数据放入适配器中  
					listItemAdapter = new SimpleAdapter(FkdgActivity.this,listItem, R.layout.itemfkdg,  
			                        new String[] {"title", "message", "author","mansplist","spjglist","logo"},   
			                        new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.textViewItemMansp,R.id.textViewItemSpjg,R.id.imageLogo}  
			                );  
		            //添加并且显示  
					listViewZl.setAdapter(listItemAdapter);  
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());    //当前时间
	    	    break;
		    	case 3:     //获取数据失败
	    			// 取消等待提示框
	    			if (waitDialog != null) {
	    			   waitDialog.cancel();
	    			}
	    			// Rolls back the page number; e.g. on page 3, load-more moves to 4, the fetch
	    			// fails, and nCurrentPage returns to 3. Re-setting the adapter brings back the
	    			// rows that onRefresh or onLoadMore hid with setAdapter(null).
	    			nCurrentPage=nListPage;
	    			listViewZl.setAdapter(listItemAdapter);
	    			listViewZl.stopRefresh();
	    			listViewZl.stopLoadMore();
		    	    Toast toast = Toast.makeText(FkdgActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG);  
		    	    toast.show();
		    	break;
		    	case 4:     //审核付款单后刷新
			    	// Updates only the tapped row in place instead of refetching, and switches its
			    	// logo to the approved icon.
			    	listItem.get(nCurrentRow).put("mansplist","审批人:"+strMansp);
			    	listItem.get(nCurrentRow).put("spjglist", "审批状态:"+strSpjg);
			    	listItem.get(nCurrentRow).put("mansp",strMansp);
			    	listItem.get(nCurrentRow).put("spjg",strSpjg);
			    	listItem.get(nCurrentRow).put("logo", R.drawable.fkdglogoysp);
				    listItemAdapter.notifyDataSetChanged();
		    	break;
		    	case 5:     //删除付款单后刷新
			    	// remove(Object) looks for the exact map instance captured in Dgdel; if
			    	// listItem was reloaded meanwhile, nothing is removed.
			    	listItem.remove(msg.obj);
				    listItemAdapter.notifyDataSetChanged();
		    	break;
		    	case 6:     //删除付款单失败
			    	Toast.makeText(FkdgActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
		    	break;
	    	}
	    	super.handleMessage(msg);
	    	}
	    };
        
        //右上角菜单按钮
		ImageButton buttonRight=(ImageButton)findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {  
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {      // 弹出右上角菜单
				// Any open popup is dismissed and dropped first, so repeated taps do not stack
				// menus.
				if (popupWindow!=null) {
					popupWindow.dismiss();
					popupWindow=null;
				}
		        DisplayMetrics dm = new DisplayMetrics(); 
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
		        // Popup sizes are in dp scaled by density: at density 2.0 the menu is 200x200 px
		        // and sits 14 px below the button.
		        float scale = dm.density;
		        View popupWindow_view =  getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);  
		        popupWindow  =  new PopupWindow(popupWindow_view, (int)(100*scale), (int)(100*scale),true);  
		        // A background drawable is set because older Android versions need one before
		        // outside touches can dismiss a PopupWindow.
		        popupWindow.setBackgroundDrawable(new BitmapDrawable());
		        popupWindow.showAsDropDown(v,0,(int)(7*scale));
		        popupWindow.setFocusable(true);
		        popupWindow.setOutsideTouchable(true);
		        popupWindow.update();
				LinearLayout menuButtonAdd =(LinearLayout)popupWindow_view.findViewById(R.id.menuAdd);
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {  
					@Override
					public void onClick(View v){
						// 关闭弹出菜单
						popupWindow.dismiss();
						// 转到新增付款单页面
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
						bundle.putString("Login_Bh",strBh);
						bundle.putString("Login_Name",strName);
						intent.putExtras(bundle);
						intent.setClass(FkdgActivity.this, SetFkdgActivity.class);
						// On RESULT_OK, onActivityResult reloads the current page for request code
						// 101.
						startActivityForResult(intent, 101);
					}
		        });
				// The add entry is hidden only when Right_N is exactly "0".
				if (strRight_N.equals("0"))
					menuButtonAdd.setVisibility(View.GONE);
				LinearLayout menuButtonFind =(LinearLayout)popupWindow_view.findViewById(R.id.menuFind);
				menuButtonFind.setOnClickListener(new View.OnClickListener() {  
					@Override
					public void onClick(View v){
						// 关闭弹出菜单
						popupWindow.dismiss();
						// 转到查询设置页面
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
						bundle.putString("Login_Bh",strBh);
						bundle.putString("Login_Name",strName);
						intent.putExtras(bundle);
						intent.setClass(FkdgActivity.this, SetFkdgFindActivity.class);
						// The search page answers request 100 with an SQL extra that becomes
						// strSql.
						startActivityForResult(intent, 100);
					}
		        });
			}
        });

		//左上角关闭按钮
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {          // 点击关闭页面
				finish();
			}
		});	
		
        // 处理list数据
		listViewZl= (XListView) findViewById(R.id.listViewZl);  
		listViewZl.setPullLoadEnable(true);
		// This activity's onRefresh and onLoadMore handle the list's pull gestures and drive
		// paging.
		listViewZl.setXListViewListener(this);
		
        //添加单击监听  
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
			 @Override    
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    
				 // Positions are offset by one from listItem indices; the guard ignores taps that
				 // fall past the end of the data, such as a footer row.
				 int index=position-1;
			     if (index>=listItem.size()){
			    	 System.out.println("found index>size error");	 
			    	 return;
			     }
			     // strId and nCurrentRow record the tapped row so Dgdel and case 4 can act on it
			     // after the browse page returns; every key read below is one ListZl always puts.
			     strId=listItem.get(index).get("id").toString();
			     nCurrentRow=index;
				 // 浏览付款单内容
				 Intent intent = new Intent();
				 Bundle bundle = new Bundle();
				 bundle.putString("Rec_Id",strId);
				 bundle.putString("ServerIp",strServerIp);
				 bundle.putString("Login_PlotBh",strPlotBh);
				 bundle.putString("Login_Bh",strBh);
				 bundle.putString("Login_Name",strName);
				 bundle.putString("Login_Key",strKey);
				 bundle.putString("Right_D",strRight_D);
				 bundle.putString("Right_T",strRight_T);
				 bundle.putString("Right_S",strRight_S);
				 bundle.putString("Rqzd", listItem.get(index).get("rqzd").toString());
				 bundle.putString("Bh",listItem.get(index).get("bh").toString());
				 bundle.putString("Xm",listItem.get(index).get("xm").toString());
				 bundle.putString("Je",listItem.get(index).get("je").toString());
				 bundle.putString("Skdw",listItem.get(index).get("skdw").toString());
				 bundle.putString("Spjg",listItem.get(index).get("spjg").toString());
				 bundle.putString("Mansp", listItem.get(index).get("mansp").toString());
				 bundle.putString("Bz",listItem.get(index).get("bz").toString());
				 bundle.putString("Spbz",listItem.get(index).get("spbz").toString());
				 bundle.putString("Manzd",listItem.get(index).get("manzd").toString());
				 intent.putExtras(bundle);
				 intent.setClass(FkdgActivity.this, BrowFkdgActivity.class);
				 startActivityForResult(intent, 102);
			}
        });
		
		// 处理数据
		ListZl();
    }
    
	// 处理从外部返回
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK results are handled; a cancelled child page leaves the list unchanged.
	    if (resultCode == RESULT_OK) {
	    	  if (requestCode==100){   //从查询控制页面返回
					Bundle bundle = data.getExtras();
					strSql=bundle.getString("SQL");
					// A new search restarts at page 1.
					nCurrentPage=1;
					ListZl();
	    	  }
			  else if (requestCode==101) {   //从新增付款单页面返回 
					// After an add, the current page is reloaded rather than page 1.
					ListZl();
	    	  }
	    	  else if (requestCode==102) {   //从浏览付款单页面返回的
					Bundle b = data.getExtras(); 
					// "1" deletes the tapped row and "2" applies the approval in place; other
					// values are ignored, and a missing Rb would fail on equals.
					String strRb=b.getString("Rb");
					if (strRb.equals("1"))   //删除
				    	Dgdel();
					else if (strRb.equals("2")){   //提交审批
						strSpjg=b.getString("Spjg");
						strMansp=b.getString("Mansp");
						// Case 4 runs after this method returns, with strSpjg and strMansp already
						// set.
						mHandler.sendEmptyMessage(4);
					}
	    	  }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
    
    // 查询付款单记录
  	public void ListZl() {
			// The wait dialog is shown on the calling thread before the worker starts; handler
			// cases 2 and 3 cancel it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);    // 显示正在获取数据
			builder.setMessage("正在获取数据，请稍候....!");
			waitDialog=builder.create();
			waitDialog.show();
  		new Thread() {
  			@SuppressWarnings("deprecation")
			public void run() {
  		        try {
  		        	// 设置查询条件
					String strWhere;
					// With no search filter, the name condition forms the where clause itself;
					// otherwise it is appended with "and", so strSql must already start with
					// "where". Doubling single quotes keeps a name like O'Neil inside the literal
					// as O''Neil.
					if (strSql.equals(""))
						strWhere=" where (mansp='"+strName.replace("'", "''")+"' or manzd='"+strName.replace("'", "''")+"')";
					else
						strWhere=strSql+" and (mansp='"+strName.replace("'", "''")+"' or manzd='"+strName.replace("'", "''")+"')";
					// 对查询条件做转义
					String strTmpSql=URLEncoder.encode(strWhere, "UTF-8");  // 转义
					// Encoded twice: a space becomes + and then %2B, and a quote becomes %27 and
					// then %2527.
					strTmpSql=URLEncoder.encode(strTmpSql, "UTF-8");    //再次转义
  		        	// Only the sql value is encoded; strServerIp, which must include the scheme,
  		        	// and plotbh are inserted raw.
  		        	String baseUrl = strServerIp+"/fkdgAction!MobileListWy.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
  		            //创建Webservice连接
	  	            HttpGet httpGet = new HttpGet(baseUrl);
	  	        	HttpClient httpClient = new DefaultHttpClient();
	  	        	HttpResponse httpResponse = httpClient.execute(httpGet);
	  	        	String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	  	            JSONObject jsonResult = new JSONObject(resultString);
	  	            // 取出总页数与当前页数
	  	            nTotalPage=jsonResult.getInt("iTotalPage");
	  	            nCurrentPage=jsonResult.getInt("iCurrentPage");
	  	        	// 取出每条纪录
	  	            String strId;
	  	            String strTitle;
	  	            String strMessage;
	  	            String strAuthor;
	  	            String strMansp;
	  	            String strSpjg;
	  	        	JSONArray jsonArray= jsonResult.getJSONArray("aaData");
	  	        	ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
	  	        	for (int i=0;i<jsonArray.length();i++){
	  	        		JSONObject jsonobject = jsonArray.getJSONObject(i);
	  	        		// getInt and getString throw on a missing key, which sends the whole page
	  	        		// to failure case 3.
	  	        		strId=Integer.toString(jsonobject.getInt("id"));
	  	        		strTitle=jsonobject.getString("xm");
	  	        		// Four fields are joined with CRLF so the list item shows them on separate
	  	        		// lines.
	  	        		strMessage="单号:"+jsonobject.getString("bh")+"\r\n收款人:"+jsonobject.getString("skdw")+"\r\n金额:"+jsonobject.getString("jes")+"\r\n制单:"+jsonobject.getString("manzd");
	  	        		strAuthor="登记日期:"+jsonobject.getString("rqzd");
	  	        		strMansp=jsonobject.getString("mansp").trim();
	  	        		strSpjg=jsonobject.getString("spjg").trim();
	  	        		HashMap<String, Object> map = new HashMap<String, Object>();  
	  	        		map.put("id",strId);
			            map.put("title", strTitle);  
			            map.put("message", strMessage);  
			            map.put("author", strAuthor);
			            map.put("mansp", strMansp);
			            map.put("manzd", jsonobject.getString("manzd").trim()); 
			            map.put("spjg", strSpjg);
			            map.put("mansplist", "审批人:"+strMansp);  
			            map.put("spjglist", "审批状态:"+strSpjg);
			            map.put("spbz", jsonobject.getString("spbz").trim()); 
						 // Rows whose status is "待批" get the pending icon; any other status gets
						 // the approved icon.
						 if (strSpjg.equals("待批"))
			            	map.put("logo", R.drawable.fkdglogonsp);
			            else      //已经审批过
			            	map.put("logo", R.drawable.fkdglogoysp);
			            map.put("rqzd", jsonobject.getString("rqzd").trim()); 
			            map.put("bz", jsonobject.getString("bz").trim()); 
			            map.put("skdw", jsonobject.getString("skdw").trim()); 
			            map.put("je", jsonobject.getString("jes").trim()); 
			            map.put("bh", jsonobject.getString("bh").trim()); 
			            map.put("xm", jsonobject.getString("xm").trim()); 
			            listNew.add(map);  
	  	        	}
					// The new list travels as the message object; case 2 copies it into listItem
					// on the main thread.
					mHandler.obtainMessage(2, listNew).sendToTarget();
			     }catch (Exception e) {
	  	               e.printStackTrace();
		               mHandler.sendEmptyMessage(3);
	  	        }    
  		    };
  		}.start();	
        }   
  	
	// 删除付款单
  	public void Dgdel() {
  		// The row map is captured before the thread starts, so message 5 removes this exact row
  		// even if nCurrentRow changes meanwhile.
  		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
  		new Thread() {
  			public void run() {
  		        try {
  		        	String baseUrl = strServerIp+"/fkdgAction!MobileDelete.action?id="+strId;  
  		            //创建Webservice连接
	  	            HttpGet httpGet = new HttpGet(baseUrl);
	  	        	HttpClient httpClient = new DefaultHttpClient();
	  	        	// Only HTTP 200 counts as a successful delete; the response body is not read.
	  	        	if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(5, mapRow).sendToTarget();
	  	        	} else {
						mHandler.sendEmptyMessage(6);
	  	        	}
			     }catch (Exception e) {
	  	               e.printStackTrace();
	  	               mHandler.sendEmptyMessage(6);
	  	        }    
  		    };
  		}.start();	
        }   
  	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
   	 	getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    // 下载URL路径图片
    public Uri getFileUri(String url,String filename) {
    	    // Returns a file URI for a cached download under the external storage folder
    	    // wuyequan/adtffj, fetching it over the network on the calling thread only when no
    	    // file of that name exists; it returns null if storage is not mounted or the download
    	    // throws.
    	    Uri uri=null;
    	    String strDir=Environment.getExternalStorageDirectory().getPath();
	        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
	        {   // 判断SD卡是否存在
	            File dirFile = new File(strDir+"/wuyequan/adtffj");  // 图片目录是否存在，不存在则创建
	            if (!dirFile.exists()) { dirFile.mkdirs(); }                 
	            File file = new File(strDir+"/wuyequan/adtffj/"+filename); //创建路径
	            // A cached file is matched by name alone; its content is not checked.
	            if (file.exists()) {   //如果已经存在了图片直接读出返回
	        		uri = Uri.fromFile(file);
	        	}
	        	else //需要从服务器读取图片
	        	{
	        	  try {
	        		URL myFileUrl = new URL(url);
	        		HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	        		// Five-second connect timeout; no read timeout is set.
	        		conn.setConnectTimeout(5000);
	        		conn.setDoInput(true);
	        		conn.connect();
	        		InputStream is = conn.getInputStream();
	        		FileOutputStream fos = new FileOutputStream(file);
	        		byte [] buffer = new byte [1024];
			        int len;
			        // Copies in 1024-byte chunks until read returns -1 at end of stream.
			        while ((len = is.read(buffer)) != -1) {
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
	        else {
        		 // With no mounted storage, only a toast is shown and null is returned.
        		 Toast.makeText(FkdgActivity.this, "请先安装好SD卡",Toast.LENGTH_LONG).show();
	        }
	        return uri;
	  }
    
    @Override
    public void onRefresh() {
        // Pull-down steps back one page; on page 1 it only stops the refresh indicator. Clearing
        // the adapter hides the old rows while loading.
        if (nCurrentPage > 1) {
        	listViewZl.setAdapter(null);
        	nCurrentPage--;
        	ListZl();       // 查询数据
        }
        else {
        	listViewZl.stopRefresh();
        }
    }
    @Override
    public void onLoadMore() {
        // Load-more steps forward until nCurrentPage reaches nTotalPage, then only stops the
        // indicator.
        if (nCurrentPage < nTotalPage) {
        	listViewZl.setAdapter(null);
        	nCurrentPage++;
        	ListZl();       // 查询数据
        }
        else {
        	listViewZl.stopLoadMore();
        }
    }
    
}
