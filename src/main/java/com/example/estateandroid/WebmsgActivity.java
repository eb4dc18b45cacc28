/*
 * Shows a paged list of in-site messages fetched from a server, and lets the user open, reply to,
 * delete or mark them read, paging with pull-to-refresh and load-more gestures. Each request runs
 * on a background thread that fills listItem or calls the server, then posts a code to mHandler,
 * which on the UI thread rebuilds the adapter, updates the title, removes a deleted row or shows
 * an error toast. The item-click handler stores the chosen row in strId, strFsbh and nLineNo, and
 * SetViewFlag and SetDeleteFlag read those fields, so a row must be clicked before either runs.
 * nCurrentPage and nTotalPage are shared by the paging callbacks and the fetch thread, which
 * overwrites both from each server reply.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebmsgActivity extends Activity implements XListView.IXListViewListener{
	/**
	 * Rows shown by the list, each a map with id, fsbh, message, author, flagv (an Integer read
	 * state) and flag (a drawable resource id for the icon); cleared and refilled by each page
	 * load.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	String strServerIp;
    String strBh;
    String strKey;
    String strId;
    String strSendWebmsg;
    String strPlotBh;
    TextView textTitle;
    String strFsbh;
	XListView listViewZl;
	private Handler mHandler;
	/**
	 * One-based page to request next; after a successful fetch it is replaced by the server's
	 * iCurrentPage.
	 */
	int nCurrentPage;
	Dialog waitDialog;
	int nTotalPage;
    /**
     * Index into listItem of the row last clicked, used by the delete and mark-read paths after
     * the dialog closes.
     */
    int nLineNo;
	SimpleAdapter listItemAdapter;
 	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webmsg);
		// permitAll turns off StrictMode detection for this thread, so disk and network calls made
		// on the main thread are not flagged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// getExtras must be non-null here; the starting Intent is expected to carry ServerIp,
		// Login_Bh, Login_Key, SendWebmsg and Login_PlotBh.
		Bundle bundle = this.getIntent().getExtras();  
	    strServerIp=bundle.getString("ServerIp");
		strBh=bundle.getString("Login_Bh");
		strKey=bundle.getString("Login_Key");
		strSendWebmsg=bundle.getString("SendWebmsg");
		strPlotBh=bundle.getString("Login_PlotBh");
		nCurrentPage=1;
		textTitle=(TextView) this.findViewById(R.id.textTitle);
		textTitle.setText("站内短信");
		// Created on the main thread, so handleMessage runs on the UI thread; codes 2 to 5 come
		// from the worker threads below.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:// 获取数据成功
					if (waitDialog!=null)
						waitDialog.cancel();
					// For example page 2 of 5 shows the title followed by 2/5 and the page suffix.
					textTitle.setText("站内短信     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
					// A new adapter is built over the same listItem on each successful load; the
					// flag entry is an int resource id, which SimpleAdapter sets as the
					// ImageView's image.
					listItemAdapter = new SimpleAdapter(WebmsgActivity.this,
							listItem,// 数据源
							R.layout.itemwebmsg,// 显示布局
							new String[] { "fsbh", "message", "author", "flag" }, // 数据源的键名
							new int[] { R.id.textViewItemTitle, R.id.textViewItemMessage,
									R.id.textViewItemAuthor, R.id.imageViewFlag });
					listViewZl.setAdapter(listItemAdapter);
					// Both are stopped because the handler cannot tell whether a refresh or a
					// load-more started this load.
					listViewZl.stopRefresh();  
			        listViewZl.stopLoadMore();
			        listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:// 获取失败
					if (waitDialog!=null)
						waitDialog.cancel();
					Toast.makeText(WebmsgActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				case 4:// 从列表中移除已删除的短信
					// Removes the first row equal to the map captured when delete was chosen;
					// HashMap equality compares entries, so after a reload a row with the same
					// contents also matches, and nothing is removed if none does.
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 5:// 删除失败
					Toast.makeText(WebmsgActivity.this, "删除失败，请重试!",
							Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// Opens the composer with an empty Fsbh, whereas the reply button passes the clicked
		// sender's fsbh.
		ImageButton buttonNew = (ImageButton) this.findViewById(R.id.imageButtonRight);
		buttonNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ServerIp", strServerIp);
			    bundle.putString("Login_PlotBh", strPlotBh);
				bundle.putString("Login_Bh", strBh);
				bundle.putString("Fsbh", "");
				bundle.putString("SendWebmsg", strSendWebmsg);
				intent.putExtras(bundle);
				intent.setClass(WebmsgActivity.this,
						com.example.estateandroid.SetWebmsgActivity.class);
				startActivity(intent);
			}
		});
		
		ImageButton buttonClose = (ImageButton) this.findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listViewZl = (XListView) findViewById(R.id.listViewZl);  
		// Enables the footer gesture so onLoadMore is called; this activity receives both
		// onRefresh and onLoadMore.
		listViewZl.setPullLoadEnable(true);  
		listViewZl.setXListViewListener(this);  
		
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 第一行是下拉刷新的头部
				int index=position-1;
				// Besides the header at position 0, positions past the last row, such as a footer,
				// also fall outside listItem and are ignored.
				if (index<0 || index>=listItem.size())
				{
				    System.out.println("found index>size error");
				    return;
				}
				strFsbh=listItem.get(index).get("fsbh").toString();
				String strMessage=listItem.get(index).get("message").toString();
				strId=listItem.get(index).get("id").toString();
				String strFlagV=listItem.get(index).get("flagv").toString();
				// Kept in fields so the delete and mark-read paths act on this row after the
				// dialog is answered.
				nLineNo=index;
				AlertDialog.Builder builder = new AlertDialog.Builder(WebmsgActivity.this);
				builder.setTitle(strFsbh);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(strMessage);
				builder.setPositiveButton("回  复",new DialogInterface.OnClickListener()
				{
					@Override
	                public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						Intent intent = new Intent();
				   	    Bundle bundle = new Bundle();  
				   	    bundle.putString("ServerIp", strServerIp);
				   	    bundle.putString("Login_PlotBh", strPlotBh);
				   	    bundle.putString("Login_Bh", strBh);
				   	    bundle.putString("Fsbh", strFsbh);
				   	    bundle.putString("SendWebmsg", strSendWebmsg);
				   	    intent.putExtras(bundle); 
				        intent.setClass(WebmsgActivity.this, com.example.estateandroid.SetWebmsgActivity.class);  
					    startActivity(intent);
					} 
				});
				builder.setNeutralButton("删  除",new DialogInterface.OnClickListener()
				{   
	                @Override
	                public void onClick(DialogInterface dialog, int which) {  
	                	dialog.dismiss();
	                	// Uses strId and nLineNo as set by this click.
	                	SetDeleteFlag();
	                }
				});
				builder.setNegativeButton("关  闭", null);        
				builder.create().show();
                // flagv holds the Integer parsed in ListZl, so toString gives "0" for an unread
                // message; the icon is changed on the visible row, flagv becomes 1 so reopening
                // does not call the server again, and SetViewFlag reports the read.
                if (strFlagV.equals("0"))
                {
                	ImageView imageFlag=(ImageView) view.findViewById(R.id.imageViewFlag);  
				    imageFlag.setImageResource(R.drawable.webmsgyd);  
				    listItem.get(nLineNo).put("flagv", 1);
                    SetViewFlag();
                }
			}
		});

		ListZl();
	}
	
    /**
     * Shows a wait dialog, then fetches page nCurrentPage on a new thread; the dialog is cancelled
     * when the thread posts code 2 or 3.
     */
    public void  ListZl()		
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();
		new Thread() {
			public void run() {
				try {
					// For example plotbh P1, loginbh U1 and page 3 give ServerIp followed by
					// /webmsgAction!MobileList.action?plotbh=P1&loginbh=U1&pageindex=3.
					String urlStr = strServerIp
							+ "/webmsgAction!MobileList.action?"
							+ "plotbh=" + strPlotBh + "&loginbh=" + strBh + "&pageindex="+Integer.toString(nCurrentPage);
					HttpGet request = new HttpGet(urlStr);
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);
					String result = EntityUtils.toString(response.getEntity(),
							"UTF-8");
					// The reply must be an object with iTotalPage, iCurrentPage and an aaData
					// array whose items carry id, fsbh, info, flagv and rq; a missing key throws
					// and ends in code 3.
					JSONObject jsonResult = new JSONObject(result);
					nTotalPage=jsonResult.getInt("iTotalPage");
					nCurrentPage=jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult.getJSONArray("aaData");
					// Cleared only after the paging fields parse, so a bad reply before this point
					// keeps the old rows, while a failure inside the loop leaves a partly filled
					// list.
					listItem.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobjectTemp = jsonArray.getJSONObject(i);
						String strId=jsonobjectTemp.getString("id");
						String strFsbh=jsonobjectTemp.getString("fsbh").trim();
	                	String strMessage=jsonobjectTemp.getString("info");
	                	int nFlag=jsonobjectTemp.getInt("flagv");
						String strAuthor = "发送时间:"+jsonobjectTemp.getString("rq");
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("fsbh",strFsbh);
						map.put("message",strMessage);
						map.put("author", strAuthor);
						map.put("flagv", nFlag);
						// A flagv of 1 picks the read icon, any other value the unread icon.
						if (nFlag==1)
							map.put("flag",R.drawable.webmsgyd);
						else				
				    	    map.put("flag",R.drawable.webmsgwd);
						listItem.add(map);
					}					   
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}			 
		}.start();
    }
    
    /**
     * Sends the read mark for strId without waiting on the UI; the response is ignored and errors
     * are only printed, so the row stays marked read locally either way.
     */
    public void  SetViewFlag()		
    {
		new Thread() {
			public void run() {
				try {
					String urlStr = strServerIp
							+ "/webmsgAction!MobileSetViewFlag.action?"
							+ "id=" + strId;
					HttpGet request = new HttpGet(urlStr);
					HttpClient client = new DefaultHttpClient();
					client.execute(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			 
		}.start();
    }
    
    public void  SetDeleteFlag()		
    {
		// Taken on the UI thread before the thread starts, so the handler removes this exact map
		// even if another row is clicked meanwhile.
		final HashMap<String, Object> mapRow = listItem.get(nLineNo);
		new Thread() {
			public void run() {
				try {
					String urlStr = strServerIp
							+ "/webmsgAction!MobileSetDeleteFlag.action?"
							+ "id=" + strId;
					HttpGet request = new HttpGet(urlStr);
					HttpClient client = new DefaultHttpClient();
					// Only HTTP 200 counts as success; any other status or an exception posts code
					// 5 and the row stays.
					if (client.execute(request).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(4, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(5);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(5);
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
	 * Returns a file Uri for filename under the external storage folder wuyequan/adtffj,
	 * downloading from url only when no file of that name exists yet; runs on the caller's thread
	 * and returns null when storage is not mounted or the download throws IOException.
	 */
	public Uri getFileUri(String url ,String filename) {
		Uri uri = null;
		String strDir=Environment.getExternalStorageDirectory().getPath();
		String state = Environment.getExternalStorageState(); 
		/*判断是否安装有SD卡*/
		if(state.equals(Environment.MEDIA_MOUNTED))   
		{
			// Creates the folder tree on first use so the FileOutputStream below can open the
			// file.
			File dirFile = new File(strDir+"/wuyequan/adtffj");
			if(!dirFile.exists()){  
	              dirFile.mkdirs();  
	        }
			File file = new File( strDir+"/wuyequan/adtffj/"+filename);   
			// An existing file is reused as is, without comparing it to url.
			if(file.exists()) { 
				uri=Uri.fromFile(file);
			}   
			else
			{
			    try {
				    URL myFileUrl = new URL(url); 
				    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				    // Five-second limit on connecting only; no read timeout is set.
				    conn.setConnectTimeout(5000);
				    conn.setDoInput(true);
				    conn.connect();
				    InputStream is=conn.getInputStream();
				    FileOutputStream fos = new FileOutputStream(file); 
				    byte[] buffer = new byte[1024]; 
		            int len = 0; 
		            // Copies in 1024-byte chunks until read returns -1 at end of stream.
		            while ((len = is.read(buffer)) != -1) { 
		                fos.write(buffer, 0, len); 
		            } 
		            is.close();
		            fos.close();
		            // Set only after the whole copy, so an IOException leaves uri null.
		            uri=Uri.fromFile(file);
			    }
			    catch (IOException e) {
				    e.printStackTrace();
			    } 
			}
		}  
		else
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		return uri;
	}
	
	@Override  
    public void onRefresh() {  
		// Pull-down steps back one page, for example from page 3 to page 2; on page 1 it only ends
		// the gesture. The adapter is cleared first so old rows disappear while loading.
		if (nCurrentPage>1)
		{
			listViewZl.setAdapter(null);
			nCurrentPage=nCurrentPage-1;
		    ListZl(); 
		}
		else
		{
		    listViewZl.stopRefresh();  
		}
        
    }  
  
    @Override  
    public void onLoadMore() { 
    	// Load-more steps forward, for example page 2 of 5 becomes page 3; nTotalPage is 0 until
    	// the first load succeeds, so before that the gesture just ends.
    	if (nCurrentPage<nTotalPage)
    	{
    		listViewZl.setAdapter(null);
    		nCurrentPage=nCurrentPage+1;
    	    ListZl(); 
    	}
    	else
    	{
    	    listViewZl.stopLoadMore();  
    	}
    }  
}
