/*
 * Shows a server-side list of records, one page at a time, in an XListView, and supports
 * searching, adding and deleting records. Each page load or delete runs on a new thread and posts
 * its outcome to mHandler, so the shared fields listItem, the adapter and the page counters are
 * changed only on the main thread. The fields nCurrentPage, nListPage and nTotalPage connect
 * paging: pull-down and load-more step nCurrentPage, and ListZl fetches that page. A successful
 * load makes it the shown page; a failed load restores the old one. The search screen replies with
 * a filter string that ListZl sends with every request after that.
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

public class ZsrkActivity extends Activity implements XListView.IXListViewListener  {
	/**
	 * The page being requested. onRefresh, onLoadMore and onActivityResult set it before calling
	 * ListZl, and the worker thread then overwrites it with the server's iCurrentPage.
	 */
	int nCurrentPage;
	/**
	 * Handler case 3 copies this back into nCurrentPage, so a failed request leaves paging where
	 * it was.
	 */
	int nListPage=1;//列表当前显示的页
	/**
	 * Set only from the server's iTotalPage. It stays 0 until the first successful load, so
	 * onLoadMore does nothing before then.
	 */
	int nTotalPage;
	/**
	 * Created on the main thread in onCreate. Worker threads post code 2 (page loaded, obj is the
	 * new rows), 3 (load failed), 5 (row deleted, obj is that row's map) and 6 (delete failed).
	 */
	private Handler mHandler;
	/**
	 * Rows behind the adapter, each a map with the keys id, title, message, author, rqend and
	 * flag. It is changed only inside mHandler.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter; 
	XListView listViewZl; 
	/**
	 * Every ListZl call creates a new one, and handler cases 2 and 3 cancel it.
	 */
	Dialog waitDialog;
	/**
	 * Holds at most one popup, because a tap on the right button dismisses the old popup before it
	 * builds a new one.
	 */
	PopupWindow popupWindow;
	TextView textTitle;

	String strPlotBh;
	String strServerIp;
	String strKey;
	String strSql;
	String strBh;
	String strName;
	String strRight_N;
	String strRight_D;
	String strRight_T;
	/**
	 * nCurrentRow and strId are set by the last item click and read later by Dgdel.
	 */
	int nCurrentRow; 
	String strId;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zsrk);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {     
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()  
			.permitAll().build();     
			StrictMode.setThreadPolicy(policy);     
		} 
		// The launching intent must carry these extras. Right_N and Right_D are later compared
		// with equals, so they must not be null.
		Bundle bundle =this.getIntent().getExtras();
		strServerIp  = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strRight_N = bundle.getString("Right_N");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");

		nCurrentPage = 1;
		// An empty filter tells ListZl to build its default filter on the first load.
		strSql = "";
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("暂住人口");
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					if (waitDialog != null)  waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					// By this point the worker thread has already set nCurrentPage from the
					// response, so the shown page follows the server.
					nListPage=nCurrentPage;
					// For example, page 2 of 5 puts "2/5页" after the title.
					textTitle.setText("暂住人口     " + Integer.toString(nCurrentPage) + "/" + Integer.toString(nTotalPage)+"页");
					// A new adapter is built on each load. Under "flag" is a drawable resource id,
					// which SimpleAdapter shows in the ImageView.
					listItemAdapter = new SimpleAdapter(ZsrkActivity.this,listItem,R.layout.itemzsrk,
							new String[] {"title", "message", "author","flag"},
							new int[] {R.id.textViewItemTitle, R.id.textViewItemMessage, R.id.textViewItemAuthor, R.id.imageViewFlag}
					);
					listViewZl.setAdapter(listItemAdapter);
					// Both indicators are stopped because the load may have started from either
					// gesture or from onActivityResult.
					listViewZl.stopRefresh(); 
		    		listViewZl.stopLoadMore();
		    		listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				case 3:
					if (waitDialog != null)  waitDialog.cancel();
					//恢复显示原有页
					nCurrentPage=nListPage;
					// onRefresh and onLoadMore clear the adapter before they load, so the old
					// adapter is put back here. Before the first successful load it is still null,
					// and the list stays empty.
					listViewZl.setAdapter(listItemAdapter);
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					Toast.makeText(ZsrkActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show(); 
					break;
				case 5:
					// Removes the first row equal to the map that Dgdel captured, so the right row
					// is removed even if nCurrentRow has changed since.
					listItem.remove(msg.obj);
					listItemAdapter.notifyDataSetChanged();
					break;
				case 6:
					Toast.makeText(ZsrkActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
					break;

				}
				super.handleMessage(msg);
			}};

		ImageButton ibtnRight = (ImageButton) findViewById(R.id.imageButtonRight);
		ibtnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (popupWindow!=null){
					popupWindow.dismiss();
					popupWindow=null;
				} 

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				float scale = dm.density; 
				// Turns 100 dp into pixels. At density 2.0 the popup is 200 x 200 px and sits 14
				// px below the button.
				int nTmpHeight = (int)(100*scale);
				int nTmpWidth = (int)(100*scale);

				View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);
				popupWindow=new PopupWindow(popupWindow_view,nTmpWidth,nTmpHeight,true);
				// Without a background drawable, touches outside the popup may not dismiss it on
				// older platform versions.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v,0,(int)(7*scale));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();

				LinearLayout menuButtonAdd=(LinearLayout)popupWindow_view.findViewById(R.id.menuAdd);
				menuButtonAdd.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						popupWindow.dismiss();
						Intent intent=new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_Name", strName);
						intent.putExtras(bundle);	
						intent.setClass(ZsrkActivity.this,SetZsrkActivity.class);
						// Request code 101 makes onActivityResult reload the current page when the
						// result is RESULT_OK.
						startActivityForResult(intent, 101);
		    		}});
				// When Right_N is "0" the Add entry is hidden. Find is always shown.
				if (strRight_N.equals("0")) menuButtonAdd.setVisibility(android.view.View.GONE);


				LinearLayout menuButtonFind=(LinearLayout)popupWindow_view.findViewById(R.id.menuFind);
				menuButtonFind.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						popupWindow.dismiss();

						Intent intent=new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp",strServerIp);
						bundle.putString("Login_PlotBh",strPlotBh);
						bundle.putString("Login_Bh", strBh);
						bundle.putString("Login_Name", strName);
						intent.putExtras(bundle);	
						intent.setClass(ZsrkActivity.this,SetZsrkFindActivity.class);
						// Request code 100 returns a "SQL" filter, which replaces strSql.
						startActivityForResult(intent, 100);
		    		}});

			}
		});
		ImageButton ibtnLeft = (ImageButton) findViewById(R.id.imageButtonLeft);
		ibtnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				int index = position-1;
				// With the header at position 0, position 1 maps to listItem index 0. A position
				// past the last row is rejected here.
				if (index < 0 || index >= listItem.size()) {
					System.out.println("found index>size error");
					return;
				}

				String strTitle = listItem.get(index).get("title").toString();
				String strMessage = listItem.get(index).get("message").toString();
				// Saved in fields because the delete button's callback calls Dgdel later, and
				// Dgdel reads them.
				strId =  listItem.get(index).get("id").toString();


				nCurrentRow = index;

				AlertDialog.Builder builder = new AlertDialog.Builder(ZsrkActivity.this);
				builder.setTitle(strTitle);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(strMessage);
				// The delete button is added only when Right_D is "1". Otherwise the dialog has
				// only Close.
				if (strRight_D.equals("1")) {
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
		});

		// First load: page 1 with the default filter.
		ListZl();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the list stays as it was.
		if(resultCode == RESULT_OK) {
			if (requestCode==100) {
				Bundle bundle = data.getExtras();
				// The new filter may have a different page count, so paging starts again at page
				// 1.
				strSql=bundle.getString("SQL");
				nCurrentPage = 1;
				ListZl();
			} else if (requestCode==101) {
				ListZl();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a wait dialog, then fetches page nCurrentPage on a new thread and builds the rows from
	 * the JSON reply. It posts exactly one of handler codes 2 or 3, and both cancel the dialog.
	 */
	public void ListZl() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ZsrkActivity.this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();

		new Thread() {
			public void run() {
				try {
					if (strSql.equals("")) {
						String strDate = new JspCalendar().getDate();
						// A single quote in the name is doubled, so a'b becomes a''b. The result
						// is stored in strSql, so later pages use the same date until a search
						// replaces the filter.
						strSql = "where rqzd='" + strDate + "' and manzd='"+ String.valueOf(strName).replace("'", "''")  + "'" ;
					}
					// Encodes the value twice: a space becomes "+" and then "%2B", and "=" becomes
					// "%3D" and then "%253D".
					String strTmpSql = URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"),"UTF-8");
					String strUrl = strServerIp + "/zsrkAction!MobileList.action?plotbh=" + strPlotBh + "&sql=" + strTmpSql + "&pageindex=" + Integer.toString(nCurrentPage);

					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					//取得实体
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

					JSONObject jsonResult  = new JSONObject(resultString);
					// The reply must contain iTotalPage, iCurrentPage and aaData. If any key is
					// missing, a JSONException is thrown and handled as failure code 3.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");
					
					JSONArray jsonArray = jsonResult.getJSONArray("aaData"); 
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();

					for (int i = 0; i < jsonArray.length(); i++) 
					{ 
						JSONObject jsonobject = jsonArray.getJSONObject(i); 
						// "id" must be an integer in the JSON. It is stored as a string, and the
						// item click later reads it back with toString.
						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("name");
						String strMessage = "性别:"+jsonobject.getString("sex")+"\r\n"+
								"出生日期:"+jsonobject.getString("born")+  "\r\n"+
								"电话:"+jsonobject.getString("phone")+  "\r\n"+
								"身份证号:"+jsonobject.getString("sfzh")+  "\r\n"+
								"家庭地址:"+jsonobject.getString("address")+  "\r\n"+
								"房号:"+jsonobject.getString("yzbh")+  "\r\n"+
								"入住日期:"+jsonobject.getString("rqstart")+  "\r\n"+
								"离开日期:"+jsonobject.getString("rqend")
								;

						String strAuthor = "登记日期:" + jsonobject.getString("rqzd") +  "    制单:"+ jsonobject.getString("manzd"); 
						String strRqend = jsonobject.getString("rqend"); //"2010-01-01"
						
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("rqend", strRqend);
						
						// A non-empty rqend chooses the ybtzyq icon; an empty one chooses ybtzwq.
						if (!strRqend.equals("")){
							map.put("flag", R.drawable.ybtzyq);
						} else {
							map.put("flag", R.drawable.ybtzwq);
						}

						listNew.add(map);

					}
					// The new rows go to the main thread. listItem itself is never touched on this
					// thread.
					mHandler.obtainMessage(2, listNew).sendToTarget();
					return;
				} catch (Exception e) {  
					e.printStackTrace(); 
					// Any exception, whether from the network or from parsing, is reported as
					// failure code 3.
					mHandler.sendEmptyMessage(3);
				}  
			}  
			}.start();  
	}

	public void Dgdel() {
		// The row map is captured on the main thread before the worker starts, so handler case 5
		// removes that row.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {
					// Uses the id saved by the most recent item click.
					String strUrl = strServerIp + "/zsrkAction!MobileDelete.action?id=" + strId;
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();		
					// Success is judged only by an HTTP 200 status. The response body is never
					// read.
					if (httpClient.execute(httpGet).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	//传入URL，则在SDCard中指定目录下相应文件名的图片
	public Uri getFileUri(String url,String filename){ 
		Uri uri;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		String status=Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
		{ 
			File dirFile = new File(strDir+"/wuyequan/adtffj");
			if(!dirFile.exists()){
				dirFile.mkdirs();
			}        
			File file=new File(strDir+"/wuyequan/adtffj/"+filename); 
			// An existing file is reused as it is, so after a file is saved it is not downloaded
			// again.
			if (file.exists()) {
				uri = Uri.fromFile(file);
			} else {

				URL myFileUrl = null; 
				
				try { 
					myFileUrl = new URL(url); 

					HttpURLConnection conn = (HttpURLConnection) myFileUrl 
					.openConnection(); 
					// 5000 ms is the connect timeout only. No read timeout is set.
					conn.setConnectTimeout(5000); 
					conn.setDoInput(true); 
					conn.connect(); 
					InputStream is = conn.getInputStream();  
					FileOutputStream fos = new FileOutputStream(file);  
					int len = 0;  
					byte[] buffer = new byte[1024];  
					// Copies the data in chunks of up to 1024 bytes until read returns -1.
					while ((len = is.read(buffer)) != -1) {  
					fos.write(buffer,0,len);  
					}  
					is.close();  
					fos.close();  
					uri = Uri.fromFile(file);
				} catch (IOException e) { 
					e.printStackTrace(); 	
					uri = null;	
				}  

			}
		}
		else
		{
			// No download is tried when external storage is not mounted.
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
			uri = null;
		} 
		return uri;
	}



	/**
	 * Pull-down goes back one page, for example from page 3 to page 2. On page 1 it only stops the
	 * indicator.
	 */
	public void onRefresh() {

		if (nCurrentPage > 1){
			// The adapter is cleared while the page loads. Handler case 3 puts the old adapter
			// back if the load fails.
			listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage - 1;
			ListZl();
		} else {
			listViewZl.stopRefresh(); 
		} 	      

	}

	public void onLoadMore() {

		// Load-more goes forward while pages remain. On page 5 of 5 it only stops the indicator.
		if (nCurrentPage < nTotalPage){
			listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage + 1;
			ListZl();
		} else {
			listViewZl.stopLoadMore(); 
		} 	
	}

}
