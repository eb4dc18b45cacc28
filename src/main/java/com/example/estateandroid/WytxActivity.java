/*
 * Shows a server's contact list one page at a time, with each row's photo cached on external
 * storage. onCreate reads the server address and login values from the intent, wires the close,
 * search and pull-to-load controls, then calls ListZl. ListZl fetches the page numbered
 * nCurrentPage on a worker thread, building rows and downloading photos through getFileUri, and
 * posts message 2 with the rows or message 3 on any exception. The handler runs on the UI thread,
 * swaps the rows into listItem and rebuilds the adapter. onRefresh and onLoadMore step
 * nCurrentPage back or forward, and a search restarts at page 1.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WytxActivity extends Activity implements XListView.IXListViewListener{

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there even when the worker
	 * thread posts to it.
	 */
	private Handler mHandler;
	XListView listViewZl;
	SimpleAdapter listItemAdapter;
	
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	
	TextView textTitle;
	String strServerIp;
	String strBh,strKey,strPlotBh,strFind;
	/**
	 * nCurrentPage is the page requested or last reported by the server, nListPage the page whose
	 * rows are on screen, and nTotalPage the page count from the last successful reply.
	 */
	int nCurrentPage,nTotalPage,nListPage=1;
	Dialog waitDialog;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wytx);
		
		// From API 14 up, this thread policy permits every operation, so the main thread is not
		// flagged for disk or network calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// The intent must carry extras, or getExtras returns null and the next line throws.
		Bundle bundle =this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		
		nCurrentPage = 1;
		strFind = "";
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("物业通讯");

		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 2:
					if(waitDialog != null){
						waitDialog.cancel();
					}
					listItem.clear();
					// msg.obj is the listNew list built in ListZl; the rows are copied into
					// listItem, which the adapter reads.
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					// nCurrentPage was set by the worker from the server's iCurrentPage, so the
					// shown page number follows the server.
					nListPage = nCurrentPage;
					textTitle.setText("物业通讯     " + Integer.toString(nCurrentPage) + "/" 
					+ Integer.toString(nTotalPage) + "页");
					
					// Each key is bound to the view at the same index, so "logo" goes to
					// imageLogo.
					listItemAdapter = new SimpleAdapter(WytxActivity.this,
							listItem,
							R.layout.itemwytx,
							new String[]{"name","bh","zw","phone","bz","logo"},
							new int[]{R.id.textViewItemName,R.id.textViewItemBh,R.id.textViewItemZw,R.id.textViewItemPhone,R.id.textViewItemBz,R.id.imageLogo});
					listViewZl.setAdapter(listItemAdapter);
					
					// Photo Uris are set by hand; returning false leaves text and the drawable
					// resource id to SimpleAdapter's default binding.
					listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
		                public boolean setViewValue(View view, Object data,
		                String textRepresentation) {
		                        if(view instanceof ImageView && data instanceof Uri){
		                                ImageView iv = (ImageView)view;
		                                iv.setImageURI((Uri)data);
		                                return true;
		                        }
		                        else
		                                return false;
		                }
		        });
					// Ends the header and footer loading states started by a pull.
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					listViewZl.setRefreshTime((new JspCalendar()).getDateTime());
					break;
				case 3:
					if(waitDialog != null){
						waitDialog.cancel();
					}
					// A failed load keeps the page that is shown, and its page number.
					nCurrentPage = nListPage;
					// Restores the adapter that onRefresh or onLoadMore set to null before the
					// request.
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(WytxActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					break; 
				
				}
				super.handleMessage(msg);
			};

		};
		
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton buttonFind = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// The id lets the OK handler find this field through the dialog.
			EditText editMc = new EditText(WytxActivity.this);
			editMc.setId(R.id.editTextFind);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(WytxActivity.this);
			builder.setTitle("请输入名称");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(editMc);
			builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				        EditText editFind = (EditText) ((AlertDialog)dialog).findViewById(R.id.editTextFind);
				        strFind = editFind.getText().toString();
						dialog.dismiss();
				        // A new filter always starts from the first page.
				        nCurrentPage = 1;
				        ListZl();
				}
			});
			builder.setNegativeButton("取  消", null);
			builder.create().show();
			}
		});
		
		// Assigned before ListZl, so the handler finds the list view set when the first message
		// arrives.
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		
		ListZl();
	}

	/**
	 * Shows a wait dialog, then fetches page nCurrentPage on a new thread. It finishes by sending
	 * message 2 with the page's rows, which the UI thread puts into listItem, or message 3.
	 */
	public void ListZl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");  
		// Each call replaces waitDialog, and the handler cancels the latest one.
		waitDialog = builder.create();
		waitDialog.show();
		
	    new Thread(){
	    	public void run(){
	    		try{
	    			
	    			// Encoded twice, so a space becomes "+" and then "%2B"; an empty filter stays
	    			// empty.
	    			String strTmpFind =  
	    			        java.net.URLEncoder.encode(strFind, "UTF-8");
	    			//twice
	    			strTmpFind = java.net.URLEncoder.encode(strTmpFind, "UTF-8");
	    			
	    			// strServerIp is used as the URL prefix, so it must include the scheme.
	    			String baseUrl = strServerIp + "/zgdaAction!MobileListPage.action?plotbh=" + strPlotBh
	    					+ "&find=" + strTmpFind
	    					+ "&pageindex=" + Integer.toString(nCurrentPage);

	    	    	HttpGet httpGet = new HttpGet(baseUrl);
	    			HttpClient httpClient = new DefaultHttpClient();
	    			HttpResponse httpResponse = httpClient.execute(httpGet);
	    			String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
	    			
	    			JSONObject jsonResult = new JSONObject(resultString);
	    			// These fields are written on the worker thread and read later by the handler
	    			// and the pull callbacks.
	    			nTotalPage = jsonResult.getInt("iTotalPage");
	    			nCurrentPage = jsonResult.getInt("iCurrentPage");
	    			JSONArray jsonArray = jsonResult.getJSONArray("aaData");
	    			ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					for(int i=0;i<jsonArray.length();++i){  
		                JSONObject jsonobject=jsonArray.getJSONObject(i);
			    		// A missing or mistyped field throws, so the whole page ends in message 3
			    		// and not a partial list.
			    		String strId = Integer.toString(jsonobject.getInt("id"));
			    		String strName = jsonobject.getString("name");
			    		String strFileName = jsonobject.getString("photo");
			    		String strUrl = strServerIp + "/zgphoto/" + strPlotBh + "/" + strFileName;

		                HashMap<String, Object> map = new HashMap<String, Object>();
		                map.put("id", strId);
		                map.put("name", strName);
		                
		                map.put("bh", "编号:" + jsonobject.getString("bh"));
		                map.put("zw", "职务:" + jsonobject.getString("zw"));
		                map.put("phone", "电话:" + jsonobject.getString("phone"));
		                map.put("bz", "主管:" + jsonobject.getString("bz"));
		                
		                // An empty photo name uses the bundled icon; otherwise the photo is
		                // downloaded, and the Uri may be null if that fails.
		                if(strFileName.equals("")){
		                	map.put("logo", R.drawable.wuyequanicon);	
		                }
		                else{
			                map.put("logo", getFileUri(strUrl,strFileName));
		                }
		                
		                listNew.add(map); 
					}
					
					mHandler.obtainMessage(2, listNew).sendToTarget();
					 
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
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
     * Runs on the worker thread and blocks while downloading. Each call fetches the file again and
     * overwrites any earlier copy. It returns the local file Uri, or null when storage is not
     * mounted, the name resolves outside the photo folder, or an IO error occurs.
     */
    public Uri getFileUri(String url,String filename){
    	String strDir =Environment.getExternalStorageDirectory().getPath();
        URL myFileUrl=null;
        Uri uri = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	File dirFile = new File(strDir + "/wuyequan/zgphoto");
        	
        	if(!dirFile.exists()){
        		 dirFile.mkdirs();
        	}
        	
        	File file = new File(strDir + "/wuyequan/zgphoto/" + filename);
        		
            try {
                String strBase = dirFile.getCanonicalPath() + File.separator;
                // Resolves the name first: "a.jpg" stays inside the folder, while "../a.jpg"
                // resolves to the wuyequan folder, fails the prefix test and returns null without
                // a request.
                if (!file.getCanonicalPath().startsWith(strBase)) {
                    return uri;
                }
                myFileUrl=new URL(url);
                HttpURLConnection conn=(HttpURLConnection)myFileUrl.openConnection();
                // The 5000 ms limit applies to opening the connection.
                conn.setConnectTimeout(5000);
                conn.setDoInput(true);
                conn.connect();
                InputStream is=conn.getInputStream();
               
        	        FileOutputStream fos = new FileOutputStream(file);
        	 
        	        byte[] buffer = new byte[1024];
        	        int len = -1;
               	 
        	        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
        	        while ((len = is.read(buffer)) != -1) {
        	            fos.write(buffer, 0, len);
        	        }
        	        is.close();
        	        fos.close();
        	        uri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file so a cut-off image is not kept; uri stays null.
                file.delete();
            }
        }else{
        	//在界面线程中显示提示，本方法在后台线程中调用
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(WytxActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
        		}
        	});
        }
        return uri;
    }

	/**
	 * Pulling down loads the previous page: on page 3 of 5 it requests page 2, and on page 1 it
	 * only ends the pull.
	 */
	public void onRefresh() {
    	if(nCurrentPage > 1){
     		// The list stays empty until message 2 or 3 sets an adapter again.
     		listViewZl.setAdapter(null);
     		nCurrentPage --;
     		ListZl();
    	}
    	else{
    		listViewZl.stopRefresh();
			System.out.println("dddd");
    	}
	}

	public void onLoadMore() {
    	// Pulling up loads the next page: on page 4 of 5 it requests page 5, and on page 5 it only
    	// ends the load.
    	if(nCurrentPage < nTotalPage){
     		listViewZl.setAdapter(null);
     		nCurrentPage ++;
     		ListZl();
    	}
    	else{
    		listViewZl.stopLoadMore();
    	}
	}
	
}
