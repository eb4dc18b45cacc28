/*
 * Shows a paged list of records fetched as JSON from the server given in the launch extras, and
 * lets the user filter, add and delete records. ListZl and Dgdel do their HTTP work on background
 * threads and report back through mHandler, which is the only place the list and adapter are
 * rebuilt on the UI thread. Paging state (nCurrentPage, nTotalPage, nListPage) is shared between
 * the pull-to-refresh callbacks, the handler and the request thread. The popup menu's add and find
 * screens return through onActivityResult, which reloads the list.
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

public class ZbdjActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Backing rows for the adapter; each map holds "id", "title", "message" and "author" strings.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	
	TextView textTitle;
	XListView listViewZl;
	
	Dialog waitDialog;
	
	/**
	 * strSql holds the current filter clause sent to the server; strId and nCurrentRow hold the
	 * row last tapped, for Dgdel.
	 */
	String strBh,strName,strKey,strPlotBh,strServerIp,strSql,strId,strRight_N,strRight_D,strRight_T;
	/**
	 * nListPage is the last page that loaded successfully, used to roll nCurrentPage back when a
	 * load fails.
	 */
	int nTotalPage,nCurrentPage,nCurrentRow,nListPage=1;

	private Handler mHandler;
	
	PopupWindow popupWindow;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zbdj);
		
		// Lifts StrictMode's thread restrictions for the main thread, so network or disk calls
		// made on it, as in getFileUri, are not flagged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		//装入登录信息
		Bundle bundle = this.getIntent().getExtras();  
		strServerIp= bundle.getString("ServerIp");
		strBh= bundle.getString("Login_Bh");
		strName= bundle.getString("Login_Name");
		strKey= bundle.getString("Login_Key");
		strPlotBh= bundle.getString("Login_PlotBh");
		strRight_N= bundle.getString("Right_N");
		strRight_D= bundle.getString("Right_D");
		strRight_T=bundle.getString("Right_T");
				
		// The first load asks for page 1 with an empty filter, which ListZl replaces with its
		// default.
		nCurrentPage=1;
		strSql="";
		
		//初始化
		textTitle= (TextView) findViewById(R.id.textTitle);
		textTitle.setText("值班情况");
		
		//Handler定义
		mHandler=new  Handler(){			
			@Override
			public void handleMessage(Message msg) {					
				switch (msg.what){					
					// Success replaces the whole list and records this page as the good page; the
					// adapter is rebuilt because onRefresh and onLoadMore detach it before
					// loading.
					case 2://JSON成功
						if(waitDialog!=null){
							waitDialog.cancel();
						}	
						listItem.clear();
						listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
						nListPage=nCurrentPage;
						// The title shows the page position, for example page 2 of 5 as "2/5页".
						textTitle.setText("值班情况     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
						
						listItemAdapter = new SimpleAdapter(ZbdjActivity.this,
								listItem, R.layout.itemzbdj, //Item 的布局
								new String[] { "title", "message","author" },
								new int[] { R.id.textViewItemTitle, R.id.textViewItemMessage,R.id.textViewItemAuthor });
						listViewZl.setAdapter(listItemAdapter);
						listViewZl.stopRefresh();
						listViewZl.stopLoadMore();
						listViewZl.setRefreshTime(new JspCalendar().getDateTime());
						break;
					case 3://JSON失败
						if(waitDialog!=null){
							waitDialog.cancel();
						}
						//恢复显示原有页
						nCurrentPage=nListPage;
						listViewZl.setAdapter(listItemAdapter);
						listViewZl.stopRefresh();
						listViewZl.stopLoadMore();
						Toast.makeText(ZbdjActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
						break;
					case 5://删除
						// Removes the exact row map captured by Dgdel, so the right row goes even
						// if the list order has moved.
						listItem.remove(msg.obj);
						listItemAdapter.notifyDataSetChanged();
						break;
					case 6://删除失败
						Toast.makeText(ZbdjActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
						break;
				}
				super.handleMessage(msg);
			}				
		};
		
		ImageButton buttonRight = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses any popup left open, so repeated taps never stack popups.
				if (popupWindow != null) {
					popupWindow.dismiss();
						popupWindow = null;
				} 
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				final float scale = dm.density;

				View popupWindow_view = getLayoutInflater().inflate(
							R.layout.activity_popmenu, null, false);
					// The popup is 100 dp square and drops 7 dp below the button; for example, at
					// density 2.0 that is 200 px square and 14 px down.
					popupWindow = new PopupWindow(popupWindow_view,
							(int) (100 * scale),
							(int) (100 * scale), true);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					popupWindow.showAsDropDown(v, 0,(int)(7 * scale));
					popupWindow.setFocusable(true);
					popupWindow.setOutsideTouchable(true);
					popupWindow.update();
				
				LinearLayout menuButtonAdd=(LinearLayout) popupWindow_view.findViewById(R.id.menuAdd);		
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent intent=new Intent();  
						Bundle bundle= new Bundle(); 
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh",strBh);
						bundle.putString("Login_Name",strName);
						intent.putExtras(bundle);					
						intent.setClass(ZbdjActivity.this, SetZbdjActivity.class);
						// Request code 101 marks the add screen; onActivityResult reloads the
						// current page when it returns OK.
						startActivityForResult(intent, 101);
					}
				});
				// The add entry is hidden when the add-permission extra is "0".
				if(strRight_N.equals("0")){
					menuButtonAdd.setVisibility(View.GONE);
				}
				
				LinearLayout menuButtonFind=(LinearLayout) popupWindow_view.findViewById(R.id.menuFind);		
				menuButtonFind.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						Intent intent=new Intent();  
						Bundle bundle= new Bundle(); 
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh",strBh);
						bundle.putString("Login_Name",strName);
						intent.putExtras(bundle);					
						intent.setClass(ZbdjActivity.this, SetZbdjFindActivity.class);						
						// Request code 100 marks the find screen, whose result carries a new
						// filter.
						startActivityForResult(intent, 100);
					}
				});
				
			}
		});
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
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
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//列表第一行是下拉刷新的表头
				int nSelectItem=position-1;
				if(nSelectItem<0 || nSelectItem>=listItem.size() ){
					System.out.println("found index>size error");					
				}else{
					String strTitle=listItem.get(nSelectItem).get("title").toString();
					String strMessage=listItem.get(nSelectItem).get("message").toString();
					// Saved for Dgdel, which runs later from the dialog button.
					strId=listItem.get(nSelectItem).get("id").toString();					
					nCurrentRow=nSelectItem;
					AlertDialog.Builder builder = new AlertDialog.Builder(ZbdjActivity.this);				
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					// The delete button is offered only when the delete-permission extra is
					// exactly "1".
					if(strRight_D.equals("1")){
						builder.setPositiveButton("删  除", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Dgdel();
							}
						});
					}
					builder.setNegativeButton("关  闭", null);
					builder.create().show();
				}
			}
		});
		
		//刷新列表
		ListZl();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if(resultCode==RESULT_OK){
			if(requestCode==100){
				// A new filter restarts paging at page 1; the add screen's return keeps the
				// current page.
				strSql=data.getExtras().getString("SQL");
				nCurrentPage=1;
				ListZl();
			}else if(requestCode==101){
				ListZl();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows a blocking wait dialog, then fetches page nCurrentPage with filter strSql on a new
	 * thread. The result goes back as message 2 with the new rows, or message 3 on any exception,
	 * including network errors, a body that is not JSON, or a missing key.
	 */
	public void ListZl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ZbdjActivity.this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog=builder.create();
		waitDialog.show();		
		
		new Thread() {
			public void run() {
				try {					
					// The default filter keeps rows whose rq date is within 30 days of the
					// server's current date; once set it stays in strSql, so later calls send it
					// too.
					if(strSql.equals("")){
						strSql="where datediff(day,rq,getdate())<=30";			    						
					}
					// The filter is URL-encoded twice: for example "<=" becomes "%3C%3D" and then
					// "%253C%253D".
					String strTmpSql=URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"), "UTF-8");		
					String strUrl = strServerIp+"/zbdjAction!MobileList.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
					HttpGet get=new HttpGet(strUrl); 
					//创建一个代表浏览器对象的实例
					HttpClient httpClient=new DefaultHttpClient();
					//执行
					HttpResponse httpResponse=httpClient.execute(get);
						String resultString=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
						JSONObject jsonResult = new JSONObject(resultString);
						// Total and current page come from the server's reply; the reply's page
						// number overwrites the one that was requested.
						nTotalPage=jsonResult.getInt("iTotalPage");
						nCurrentPage=jsonResult.getInt("iCurrentPage");
						JSONArray jsonArray=jsonResult.getJSONArray("aaData");
						ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
						for(int i=0;i<jsonArray.length();i++)
						{
							 JSONObject jsonobject=jsonArray.getJSONObject(i);
							 String strId=Integer.toString(jsonobject.getInt("id"));
							 String strTitle=jsonobject.getString("sj");
							 // Each record becomes one row: "sj" is the title, and the message
							 // joins "bh", "zbinfo" and "clinfo" on separate lines.
							 String strMessage="单号:"+jsonobject.getString("bh")+"\r\n发现情况:"+jsonobject.getString("zbinfo")+"\r\n处理情况:"+jsonobject.getString("clinfo");
							 String strAuthor="登记日期:"+jsonobject.getString("rqzd")+"    制单:"+jsonobject.getString("manzd");
							 HashMap<String, Object> map = new HashMap<String, Object>();
							 map.put("id", strId);					
							 map.put("title", strTitle);
							 map.put("message", strMessage);
							 map.put("author", strAuthor);					 
							 listNew.add(map);
						}						
						// The new list goes to the handler rather than into listItem, so the
						// adapter's data only changes on the UI thread.
						mHandler.obtainMessage(2, listNew).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}
	
	public void Dgdel(){		
		// The row is captured on the UI thread before the request starts, and message 5 removes
		// that object.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {					
					String strUrl =strServerIp+"/zbdjAction!MobileDelete.action?id="+strId;
					HttpGet get=new HttpGet(strUrl); 
					//创建一个代表浏览器对象的实例
					HttpClient httpClient=new DefaultHttpClient();
					//执行
					if (httpClient.execute(get).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(5, mapRow).sendToTarget();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
		
	/**
	 * Returns a file URI for a cached copy of url under the external storage directory's
	 * wuyequan/adtffj folder, downloading it first if that name is not there yet. An existing file
	 * is returned without any network access. It returns null when storage is not mounted (after a
	 * toast) or when the download throws IOException.
	 */
	public Uri getFileUri(String url,String filename) {
		String strDir=Environment.getExternalStorageDirectory().getPath();
		String state = Environment.getExternalStorageState();
		URL myFileUrl = null;
		Uri uri=null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			//创建目录
			File dirFile=new File(strDir+"/wuyequan/adtffj");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			
			//检测文件
			File file=new File(strDir+"/wuyequan/adtffj/"+filename);
			if(file.exists()){
				uri=Uri.fromFile(file);
				return uri;
			}
			try {
				myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				// A connection that takes more than 5 seconds throws, and the method returns null.
				conn.setConnectTimeout(5000);
				conn.setDoInput(true); 
				// 连接  
				conn.connect();               
				InputStream is = conn.getInputStream();
				
				FileOutputStream fos=new FileOutputStream(file);
				// 建立一个字节数组  
				byte[] buffer = new byte[1024];                
				// 当前读取长度  
				int len;
				// Copies the response in 1 KB chunks until read returns -1 at end of stream.
				while ((len=is.read(buffer))!=-1) {
					fos.write(buffer,0,len);
				}                     
				is.close();
				fos.close();
				uri=Uri.fromFile(file);
				return uri;

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(ZbdjActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		} 
		return null;
	}	

	@Override
	public void onRefresh() {
		// Pulling down steps back one page, for example from page 3 to page 2; on page 1 it only
		// ends the refresh animation.
		if(nCurrentPage>1){
			// The adapter is detached while loading; the handler either attaches a new one or
			// restores the old one.
			listViewZl.setAdapter(null);
			nCurrentPage=nCurrentPage-1;
			ListZl();			
		}else{
			listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Loading more steps forward one page until nTotalPage, for example page 4 of 5 goes to 5,
		// and page 5 of 5 only ends the load animation.
		if(nCurrentPage<nTotalPage){
			listViewZl.setAdapter(null);
			nCurrentPage=nCurrentPage+1;
			ListZl();			
		}else{
			listViewZl.stopLoadMore();
		}
	}
}
