/*
 * Shows a paged list of storage records fetched as JSON from the server, and lets the user pick up
 * or delete a record, add one, or filter the list. ListZl, Dgqj and Dgdel run their HTTP calls on
 * new threads and post numbered messages to mHandler, which changes listItem and the adapter on
 * the UI thread. nCurrentPage, nTotalPage and nListPage track paging across requests, and a failed
 * load rolls nCurrentPage back to the last page shown. A row tap sets nCurrentRow and strId, which
 * Dgqj and Dgdel then read, so it must come before either call.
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

public class StorageActivity extends Activity implements XListView.IXListViewListener {
	TextView textTitle;
	/**
	 * Backing list for the adapter; only the handler replaces or changes its rows, so the adapter
	 * always sees UI-thread changes.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String,Object>>();  
    SimpleAdapter listItemAdapter;  
	String strPlotBh;
	String strBh;
	String strName;
	String strKey;
	String strServerIp;
	String strSql;
	/**
	 * Id of the row tapped last, set in onItemClick and put into the Dgqj and Dgdel URLs.
	 */
	String strId;
	/**
	 * Flags read as strings: N equal to "0" hides the add entry, and T or D equal to "1" enables
	 * the pick-up or delete button.
	 */
	String strRight_N;
	String strRight_T;
	String strRight_D;
    PopupWindow popupWindow;
    Dialog waitDialog;
	/**
	 * Page asked for next; ListZl overwrites it with the page number the server reports.
	 */
	int nCurrentPage;
	int nTotalPage;
	/**
	 * Index into listItem of the tapped row, read by Dgqj and Dgdel to choose the map to update or
	 * remove.
	 */
	int nCurrentRow;
	/**
	 * Page currently on screen, copied from nCurrentPage only after a successful load, so case 3
	 * can restore it.
	 */
	int nListPage=1;
	XListView listViewZl;
	private Handler mHandler;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder() 
			.permitAll() .build(); 
			StrictMode.setThreadPolicy(policy); 
			}
		// The launching intent must carry these extras: a missing bundle fails here, and a missing
		// Right_* string fails later when equals is called on it.
		Bundle bundle=this.getIntent().getExtras();
		strServerIp=bundle.getString("ServerIp");
		strBh=bundle.getString("Login_Bh");
		strName=bundle.getString("Login_Name");
		strKey=bundle.getString("Login_Key");
		strPlotBh=bundle.getString("Login_PlotBh");
		strRight_N=bundle.getString("Right_N");
		strRight_D=bundle.getString("Right_D");
		strRight_T=bundle.getString("Right_T");
		// Starts on page 1 with an empty filter, which ListZl replaces with its default clause.
		nCurrentPage=1;
		strSql="";
		textTitle=(TextView) findViewById(R.id.textTitle);
		textTitle.setText("物品寄放");
		mHandler=new Handler(){
			public void handleMessage(Message msg) {//处理发生的消息
			switch (msg.what){  
                // Success from ListZl: replaces every row and rebuilds the adapter. For page 2 of
                // 5 the title gets "2/5页" after the spacing.
                case 2: 
                	if (waitDialog !=null) waitDialog.cancel();
                	listItem.clear();
                	listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
                	nListPage=nCurrentPage;
                    textTitle.setText("物品寄放"+"     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");  
                    listItemAdapter = new SimpleAdapter(StorageActivity.this,listItem,//数据来源   
                    		R.layout.itemstorage,//ListItem的XML实现  
                    		//动态数组与ImageItem对应的子项          
                    		new String[] {"title", "message","author","flag"},   
                    		//ImageItem的XML文件里面的三个TextView,一个ImageView ID  
                    		new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageViewFlag}  
                    	);  
                    listViewZl.setAdapter(listItemAdapter); 
                    listViewZl.stopRefresh();
        			listViewZl.stopLoadMore();
        			listViewZl.setRefreshTime(new JspCalendar().getDateTime());
                    break;
                // Failure from ListZl: puts the page back. For example, onLoadMore moved 2 to 3
                // and the fetch failed, so nCurrentPage returns to 2. The old adapter is attached
                // again because onRefresh and onLoadMore set it to null.
                case 3:
                	if (waitDialog !=null) waitDialog.cancel();
                	nCurrentPage=nListPage;
                	listViewZl.setAdapter(listItemAdapter);
                	listViewZl.stopRefresh();
                	listViewZl.stopLoadMore();
                	Toast.makeText(StorageActivity.this, "获取数据失败，请重试!",//
			                Toast.LENGTH_LONG).show();
                    break; 
                // Pick-up succeeded: the row map is changed in place, so its icon switches and,
                // while strBh is non-empty, the next tap on it shows no pick-up or delete button.
                case 4:
                	HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
                	mapRow.put("manqj", strBh);
                	mapRow.put("flag", R.drawable.ybtzyq);
                	listItemAdapter.notifyDataSetChanged();
                 	break;
                // ArrayList.remove(Object) compares with equals, and HashMap equals compares
                // contents, so the first row with identical entries is removed.
                case 5:
                	listItem.remove(msg.obj);
                	listItemAdapter.notifyDataSetChanged();
                 	break;
                case 6:
                	Toast.makeText(StorageActivity.this, "取件失败，请重试!",
			                Toast.LENGTH_LONG).show();
                 	break;
                case 7:
                	Toast.makeText(StorageActivity.this, "删除失败，请重试!",
			                Toast.LENGTH_LONG).show();
                 	break;
			}  
			super.handleMessage(msg); 
		};  
		};		
		ImageButton buttonRight=(ImageButton) findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                // Any popup still open is closed first, so repeated taps never stack menus.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }  
				DisplayMetrics dm = new DisplayMetrics();  //获取手机屏幕的高宽  
                getWindowManager().getDefaultDisplay().getMetrics(dm);  //获取当前手机高宽的方法  
                final float scale = dm.density;//获取手机的分辨率,方便兼容各种机型  
                View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);  //获取popupWindow的布局文件  
                // The size is given in dp and turned into pixels: at density 2.0 the popup is
                // 200×200 px and drops 14 px below the button.
                popupWindow = new PopupWindow(popupWindow_view, (int)(100*scale),  (int)(100*scale), true);  
                popupWindow.setBackgroundDrawable(new BitmapDrawable());  
                popupWindow.showAsDropDown(v, 0, (int)(7*scale));  //设计PopupWindow的弹出位置  
                popupWindow.setFocusable(true); //获取popupWindow焦点  
                popupWindow.setOutsideTouchable(true);  //设置popupWindow之外的地方可以点击  
                popupWindow.update();  //刷新PopupWindow  
                LinearLayout menuButtonAdd=(LinearLayout) popupWindow_view.findViewById(R.id.menuAdd);
                menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
		                popupWindow.dismiss();
		            	Intent intent=new Intent();
		            	Bundle bundle=new Bundle();
		            	bundle.putString("ServerIp",strServerIp);
		            	bundle.putString("Login_PlotBh",strPlotBh);
		            	bundle.putString("Login_Bh",strBh);
		            	bundle.putString("Login_Name",strName);
		            	intent.putExtras(bundle);
		    	        intent.setClass(StorageActivity.this,SetStorageActivity.class);
		  			    // Request code 101 makes onActivityResult reload the current page with the
		  			    // current filter.
		  			    startActivityForResult(intent,101);
					}	        
                });	
                if (strRight_N.equals("0"))menuButtonAdd.setVisibility(View.GONE);
                LinearLayout menuButtonFind=(LinearLayout) popupWindow_view.findViewById(R.id.menuFind);
                menuButtonFind.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						popupWindow.dismiss();
            	        Intent intent=new Intent();
            	        Bundle bundle=new Bundle();
        				bundle.putString("ServerIp",strServerIp);
        				bundle.putString("Login_PlotBh",strPlotBh);
            	        bundle.putString("Login_Bh",strBh);
            	        bundle.putString("Login_Name",strName);
            	        intent.putExtras(bundle);
            	        intent.setClass(StorageActivity.this,SetStorageFindActivity.class);
            	        // Request code 100 returns a new filter under "SQL" in onActivityResult.
            	        StorageActivity.this.startActivityForResult(intent,100);
					}	        
                });	                 
			}
		});
		ImageButton buttonClose=(ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			       StorageActivity.this.finish();
				}	        
					});			
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);	  
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Row i of listItem sits at list position i+1, so one is subtracted. The check
					// only guards the top end, such as a position past the last row.
					int index=position-1;
					if (index >=listItem.size()){
						System.out.println("found index>size error");
						return;
					}
					String strTitle=listItem.get(index).get("title").toString();
					String strMessage=listItem.get(index).get("message").toString();
					strId=listItem.get(index).get("id").toString();
					String strManqj=listItem.get(index).get("manqj").toString();
					nCurrentRow=index;
					AlertDialog.Builder builder = new AlertDialog.Builder(StorageActivity.this);
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage);
					// Buttons appear only for rows whose manqj is empty and only with the matching
					// right set to "1"; close is always shown.
					if (strManqj.equals("") && strRight_T.equals("1"))
						builder.setPositiveButton("取  件", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int whichButton) {
							        	   dialog.dismiss();
							        		Dgqj();
      		} 	});
					if (strManqj.equals("") && strRight_D.equals("1"))
						builder.setNeutralButton("删  除", new DialogInterface.OnClickListener() {   
							           public void onClick(DialogInterface dialog, int whichButton) {
							        	   dialog.dismiss();
							        		Dgdel();
      		} 	});			
					
					builder.setNegativeButton("关  闭", null);
					builder.create().show();	
				}
			});  
		ListZl();
	}

	/**
	 * A result from the filter screen sets strSql and goes back to page 1. A result from the add
	 * screen reloads the same page. Other results and cancels change nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK){
			if (requestCode == 100) 
			{				
				Bundle bundle=data.getExtras();
				strSql=bundle.getString("SQL");
				nCurrentPage=1;
				ListZl();
			}  	
			if (requestCode == 101) 
				ListZl();
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    /**
     * Shows a wait dialog, then asks the server for page nCurrentPage with strPlotBh and strSql.
     * Every path ends by sending message 2 with a new list or 3 on any exception, and both cases
     * cancel the dialog.
     */
    public void ListZl() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("正在获取数据，请稍候....!");
			waitDialog=builder.create();
			waitDialog.show();
			new Thread() {
		           @Override
		           public void run() {
		        	   try { 
		        		   
		        		   // The default is written back into strSql, so later page loads keep the
		        		   // same 30-day clause until a filter result replaces it.
		        		   if(strSql.equals("")){
		        			   strSql="where  datediff(day,rqzd,getdate())<=30";		        		   
		        		   }
			        	   // Encoded twice: a space becomes "+" on the first pass and "%2B" on the
			        	   // second, and "%" signs from the first pass become "%25".
			        	   String strTmpSql=URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"),"UTF-8");	 
			    		   String strUrl=strServerIp+"/storageAction!MobileListWy.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
			               HttpGet httpGet = new HttpGet(strUrl);
			               HttpClient httpClient = new DefaultHttpClient();
			               HttpResponse httpResponse = httpClient.execute(httpGet);
	                	   String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	                	   JSONObject jsonResult = new JSONObject(resultString);
	                	   // A body that is not JSON, or one lacking iTotalPage, iCurrentPage or
	                	   // aaData, throws and ends in message 3.
	                	   nTotalPage=jsonResult.getInt("iTotalPage");
	                	   nCurrentPage=jsonResult.getInt("iCurrentPage");
	                	   JSONArray jsonArray=jsonResult.getJSONArray("aaData");
	                	   String strId="";
	                	   String strTitle="";
	                  	   String strMessage="";
	                  	   String strAuthor="";
	                		ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();

	                	   // Each record becomes one map whose keys match the SimpleAdapter
	                	   // from-array, plus "id" and "manqj" for the tap handler. Fields are
	                	   // trimmed and joined with CRLF into the message text.
	                	   for (int i = 0; i < jsonArray.length(); ++i) {  
		                    	JSONObject jsonobject = jsonArray.getJSONObject(i);
		                    	strId=Integer.toString(jsonobject.getInt("id"));
		                    	strTitle=jsonobject.getString("jsdw");
		                    	strMessage="单号:"+jsonobject.getString("bh")+"\r\n寄放人:"+jsonobject.getString("cfdw").trim();
		                    	strMessage+="\r\n接收姓名："+jsonobject.getString("jsxm").trim();
		                    	strMessage+="\r\n物品名称:"+jsonobject.getString("mc").trim();
		                    	strMessage+="\r\n联系电话:"+jsonobject.getString("phone").trim();
		                    	strAuthor="登记日期:"+jsonobject.getString("rqzd");
                            	String strManqj=jsonobject.getString("manqj").trim();
		                    	
		                    	HashMap<String, Object> map = new HashMap<String, Object>();  
		                    	map.put("id", strId); 
		                    	map.put("title", strTitle);  
		                    	map.put("message", strMessage); 
		                    	map.put("author", strAuthor); 
		                    	map.put("manqj", strManqj);
		                    	// The icon follows whether manqj is empty, the same test
		                    	// onItemClick uses to offer buttons.
		                    	if (!strManqj.equals(""))
		                    		map.put("flag", R.drawable.ybtzyq);
		                    	else
		                    		map.put("flag", R.drawable.ybtzwq);
		                		listNew.add(map); 
		                	}
	       			   	   // The new list is passed whole to the UI thread; listItem itself is
	       			   	   // never touched on this thread.
	       			   	   mHandler.obtainMessage(2, listNew).sendToTarget();
		        	    } catch (Exception e) {
		        	    	e.printStackTrace();
		        	    	mHandler.sendEmptyMessage(3);
		        	    }	
		           }
		        }.start();  
		}
    /**
     * Captures the row map on the UI thread before starting the thread, so message 4 changes that
     * row even if the list is later replaced. The name is encoded twice like the filter. Only HTTP
     * 200 counts as success; any other status or exception sends message 6.
     */
    public void Dgqj() {
			final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
			new Thread() {
		           @Override
		           public void run() {
		        	   try { 
		        		   String strTmpName=URLEncoder.encode(URLEncoder.encode(strName,"UTF-8"),"UTF-8");	 
			    		   String strUrl=strServerIp+"/storageAction!MobileQj.action?id="+strId+"&loginbh="+strBh+"&loginname="+strTmpName;
			               HttpGet httpGet = new HttpGet(strUrl);
			               HttpClient httpClient = new DefaultHttpClient();
			               if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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
    /**
     * Sends a delete for strId. HTTP 200 sends message 5 with the captured row for removal; any
     * other status or exception sends message 7.
     */
    public void Dgdel() {
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
	           @Override
	           public void run() {
	        	   try { 
	        		   	String strUrl=strServerIp+"/storageAction!MobileDelete.action?id="+strId;
		                HttpGet httpGet = new HttpGet(strUrl);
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
	           }
	        }.start();  
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//从网络获取图片,并保存到SD卡
	   public Uri getFileUri(String url, String filename) {
		   Uri uri =null;
		   String strDir=Environment.getExternalStorageDirectory().getPath();
		  	String state=Environment.getExternalStorageState();
	   		if (Environment.MEDIA_MOUNTED.equals(state)){
	   		//判断目录是否存在
	   		File dirFile = new File(strDir+"/wuyequan/adtffj"); 
			// mkdirs also creates the parent folder when neither exists.
			if(!dirFile.exists()){
				//如果存目录不存在，新建目录
				dirFile.mkdirs();
			}
			File file=new File(strDir+"/wuyequan/adtffj/"+filename);
	        if (file.exists()) { // 如果图片存在本地缓存目录，则不去服务器下载
	        	uri=Uri.fromFile(file);
	        } else {
                // 从服务器下载图片并保存
                try {
					URL myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		            // Connecting fails after 5000 ms; reading the body has no timeout set here.
		            conn.setConnectTimeout(5000);
		            conn.setDoInput(true);
		            conn.connect();
		            InputStream is = conn.getInputStream();					 
					FileOutputStream fos = new FileOutputStream(file);
		            byte[] buffer = new byte[1024];
		            int len;
		            while ((len = is.read(buffer)) != -1) {
		                fos.write(buffer, 0, len);
		            }
		            is.close();
		            fos.close();
		            uri=Uri.fromFile(file);
                } catch (IOException e) {
                	uri=null;
                	e.printStackTrace();
                }
	        }
		   } else {
			   	// With no mounted storage the user is told to insert a card, and nothing is
			   	// downloaded.
			   	Toast.makeText(StorageActivity.this, "请先安装好SD卡",
					Toast.LENGTH_LONG).show();
				return null;		   
		   }
		   return uri;
	    }
	   
	/**
	 * Pull-down steps back one page; for example, page 3 requests page 2. On page 1 it only stops
	 * the refresh indicator. The adapter is cleared until message 2 or 3 sets one again.
	 */
	@Override
	public void onRefresh() {
		if (nCurrentPage >1){
			listViewZl.setAdapter(null);
			nCurrentPage--;
		    ListZl();
		}
		else
			listViewZl.stopRefresh();
	}

	/**
	 * Load-more steps forward while pages remain; for example, at 5 of 5 it only stops the
	 * indicator.
	 */
	@Override
	public void onLoadMore() {
		if (nCurrentPage < nTotalPage){
			listViewZl.setAdapter(null);
			nCurrentPage++;
		    ListZl();
		}
		else
			listViewZl.stopLoadMore();
	}
}
