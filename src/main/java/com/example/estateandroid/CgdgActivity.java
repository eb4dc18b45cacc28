/*
 * Shows a paged, pull-to-refresh list of records fetched as JSON from a server, and lets the user
 * open, add, filter, approve-update or delete them. onCreate reads login and permission values
 * from the launching Intent, builds a Handler that applies results on the UI thread, and calls
 * ListZl for the first page. ListZl and Dgdel run their HTTP requests on background threads and
 * report back only through message codes 2 to 6 sent to that Handler. Page counters, the selected
 * row index and strId are shared between UI callbacks, worker threads and the Handler.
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

public class CgdgActivity extends Activity implements XListView.IXListViewListener{

	TextView textTitle;
	/**
	 * Rows shown by the list; each map holds the display keys bound by the adapter plus raw field
	 * values that are passed on to the detail screen.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	private Handler mHandler;
	XListView listViewZl;
	/**
	 * strId is the id of the row last tapped and is what Dgdel deletes.
	 */
	String strServerIp,strId,strBh,strName,strKey,strPlotBh;
	String strRight_N,strRight_D,strRight_T,strRight_S;
	/**
	 * strSql is the filter clause returned by the find screen; an empty string means no extra
	 * filter.
	 */
	String strMansp,strSpjg,strSql;
	/**
	 * nCurrentPage is the page being requested, while nListPage is the page whose rows are
	 * actually on screen, so a failed fetch can roll back to it.
	 */
	int nCurrentRow,nCurrentPage,nTotalPage,nListPage=1;
	PopupWindow popupWindow;
	Dialog waitDialog;

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cgdg);
		
		// Permits all operations in the thread policy on API 14 and above, so StrictMode does not
		// reject network calls made on this thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Every extra read below is expected to be present; strRight_N is later compared with
		// equals, so it must not be null.
		Bundle bundle = this.getIntent().getExtras();
		
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strRight_N = bundle.getString("Right_N");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
		strRight_S = bundle.getString("Right_S");

		nCurrentPage = 1;
		strSql = "";

		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("采购单管理");
		
		
		mHandler = new Handler()
		{
			 public void handleMessage(Message msg)  
			 { 
				 // Message codes: 2 delivers a fetched page, 3 reports a failed fetch, 4 applies
				 // approval values to row nCurrentRow, 5 removes a deleted row given in obj, 6
				 // reports a failed delete.
				 switch (msg.what) { 
				 case 2: 
					 if (waitDialog!=null)
					 {
						 waitDialog.cancel();
					 }
					 listItem.clear();
					 listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					 // The shown page is recorded only after a successful fetch, which is what
					 // case 3 rolls back to.
					 nListPage=nCurrentPage;
					 textTitle.setText("采购单管理     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
					 // A new adapter is built for each page; the key array and view id array are
					 // matched by position, so both must keep the same order.
					 listItemAdapter = new SimpleAdapter(CgdgActivity.this,     				 
							 listItem,// 数据源    
							 R.layout.itemcgdg,//布局
							 new String[] {"title","message","author","mansplist","spjglist","logo"},  
							 new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.textViewItemMansp,R.id.textViewItemSpjg,R.id.imageLogo}  
							 );

					 listViewZl.setAdapter(listItemAdapter);
					 listViewZl.stopRefresh();
					 listViewZl.stopLoadMore();
					 listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					 break;
				 case 3: 
					 if (waitDialog!=null)
					 {
						 waitDialog.cancel();
					 }
					 // Rolls back a page step that failed, e.g. showing page 3, load more sets
					 // nCurrentPage to 4, the fetch fails, and it returns to 3.
					 nCurrentPage=nListPage;
					 // onRefresh and onLoadMore detach the adapter before fetching, so the
					 // previous one is attached again here.
					 listViewZl.setAdapter(listItemAdapter);
					 listViewZl.stopRefresh();
					 listViewZl.stopLoadMore();
					 Toast.makeText(CgdgActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
					 break;	 
				 case 4:
					 // Uses strMansp and strSpjg set in onActivityResult just before this message
					 // was sent; the icon always becomes cgdglogoysp here.
					 listItem.get(nCurrentRow).put("mansplist", "审批人:"+strMansp);
					 listItem.get(nCurrentRow).put("spjglist", "审批状态:"+strSpjg);
					 listItem.get(nCurrentRow).put("mansp",strMansp);
					 listItem.get(nCurrentRow).put("spjg",strSpjg);
					 listItem.get(nCurrentRow).put("logo",R.drawable.cgdglogoysp);
					 listItemAdapter.notifyDataSetChanged();
					 break;
				 case 5:
					 // Removes the row map captured when the delete started rather than an index,
					 // so the right row goes even if nCurrentRow changed meanwhile.
					 listItem.remove(msg.obj);
					 listItemAdapter.notifyDataSetChanged();
					 break;
				 case 6:
					 Toast.makeText(CgdgActivity.this, "删除失败，请重试!", Toast.LENGTH_LONG).show();
					 break;
				 }
				 super.handleMessage(msg); 
			 }
		};	
		
		ImageButton buttonRight = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Dismisses any earlier popup so repeated taps do not stack menus.
				if (popupWindow != null){
					popupWindow.dismiss();
					popupWindow=null;
				}	

				DisplayMetrics dm = new DisplayMetrics(); 

				getWindowManager().getDefaultDisplay().getMetrics(dm); 

				float scale =dm.density;

				View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);

				// Sizes are in dp scaled by density, e.g. at density 2.0 the popup is 200 by 200
				// pixels and drops 14 pixels below the button.
				popupWindow = new PopupWindow(popupWindow_view,(int)(100*scale),(int)(100*scale) , true);

				// On older platform versions a background drawable is needed for outside touches
				// and back to dismiss the popup.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				popupWindow.showAsDropDown(v,0,(int)(7*scale));

				popupWindow.setFocusable(true);

				popupWindow.setOutsideTouchable(true);

				popupWindow.update();

				LinearLayout menuButtonAdd = (LinearLayout)popupWindow_view.findViewById(R.id.menuAdd);			
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh",strBh);
						bundle.putString("Login_Name",strName);

						intent.putExtras(bundle);
						intent.setClass(CgdgActivity.this, SetCgdgActivity.class);
						// Request 101: an OK result reloads the current page.
						CgdgActivity.this.startActivityForResult(intent,101);					
					}	    		  
				});	
				// A value of "0" hides the add entry.
				if (strRight_N.equals("0")){
					menuButtonAdd.setVisibility(View.GONE);
				}

				LinearLayout menuButtonFind = (LinearLayout)popupWindow_view.findViewById(R.id.menuFind);			
				menuButtonFind.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWindow.dismiss();

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("ServerIp", strServerIp);
						bundle.putString("Login_PlotBh", strPlotBh);
						bundle.putString("Login_Bh",strBh);
						bundle.putString("Login_Name",strName);
						
						intent.putExtras(bundle);
						intent.setClass(CgdgActivity.this, SetCgdgFindActivity.class);
						// Request 100: an OK result returns a filter clause in "SQL" and restarts
						// at page 1.
						CgdgActivity.this.startActivityForResult(intent,100);		
					}	    		  
				});	
			}	    		  
		});	

		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}	    		  
		});	

		
		listViewZl = (XListView)findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);

		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				int zlindex =position-1;
				// Position 0 is the header and positions past the data belong to the footer; both
				// are ignored.
				if(zlindex<0 || zlindex>=listItem.size()){       
					System.out.println("found index>size error");
				}else {
					strId = listItem.get(zlindex).get("id").toString();
					nCurrentRow = zlindex;

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Rec_Id", strId);
					bundle.putString("ServerIp", strServerIp);
					bundle.putString("Login_PlotBh", strPlotBh);
					bundle.putString("Login_Bh", strBh);
					bundle.putString("Login_Name", strName);
					bundle.putString("Login_Key", strKey);
					bundle.putString("Right_D", strRight_D);
					bundle.putString("Right_T", strRight_T);
					bundle.putString("Right_S", strRight_S);
					// Each toString here needs the key to exist in the row map; ListZl puts all of
					// them.
					bundle.putString("Rqzd", listItem.get(zlindex).get("rqzd").toString());
					bundle.putString("Bh", listItem.get(zlindex).get("bh").toString());
					bundle.putString("Gsmc", listItem.get(zlindex).get("gsmc").toString());
					bundle.putString("Je", listItem.get(zlindex).get("je").toString());
					bundle.putString("Spjg", listItem.get(zlindex).get("spjg").toString());
					bundle.putString("Mansp", listItem.get(zlindex).get("mansp").toString());
					bundle.putString("Manzd", listItem.get(zlindex).get("manzd").toString());
					bundle.putString("Cginfo", listItem.get(zlindex).get("cginfo").toString());
					bundle.putString("Spbz", listItem.get(zlindex).get("spbz").toString());
					
					
					intent.putExtras(bundle);
					intent.setClass(CgdgActivity.this, BrowCgdgActivity.class);
					// Request 102: the result's "Rb" decides between delete and approval update.
					CgdgActivity.this.startActivityForResult(intent,102);	
				}
			}
		});

		ListZl();
	}
	
	
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Results other than RESULT_OK are ignored for all three request codes.
	     if (resultCode == RESULT_OK) {
	    	 if (requestCode==100){	
	    		Bundle extras = data.getExtras();
	    		strSql=extras.getString("SQL");
	 			nCurrentPage=1;
	 			ListZl();
	    	 } 
	    	 else if (requestCode==101) {
	 			ListZl();		
	    	 }
	    	 else if (requestCode==102) {
				Bundle b=data.getExtras();
				String strRb=b.getString("Rb");
				// "1" deletes the selected row on the server, "2" copies new approval values into
				// it; any other value does nothing.
				if (strRb.equals("1")){
					Dgdel();
				}
				else if (strRb.equals("2")){
					strSpjg=b.getString("Spjg");
					strMansp=b.getString("Mansp");
					// The update goes through the Handler queue, so it runs after this callback
					// returns.
					mHandler.sendEmptyMessage(4); 
				}
	    	 }
        }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void ListZl() {
		// The wait dialog is cancelled by Handler codes 2 and 3, whichever the fetch ends with.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();
		new Thread() {
			public void run() {
				try {
					
					String strWhere;
					// Restricts rows to those where the user is approver or creator; single quotes
					// are doubled, e.g. a'b becomes a''b.
					if (strSql.equals("")) {
						strWhere=" where (mansp='"+strName.replace("'", "''")+"' or manzd='"+strName.replace("'", "''")+"')";
					}
					else {
						strWhere=strSql+" and (mansp='"+strName.replace("'", "''")+"' or manzd='"+strName.replace("'", "''")+"')";
					}
					// Encoded twice, e.g. a space becomes "+" and then "%2B", so the value
					// survives one decoding step on the server side.
					String strTmpSql = URLEncoder.encode(URLEncoder.encode(strWhere, "UTF-8"), "UTF-8");

					String strUrl = strServerIp+"/cgdgAction!MobileListWy.action?plotbh="+strPlotBh+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage); 
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					JSONObject jsonResult = new JSONObject(resultString);
					// Both counters come from the server and overwrite the requested page number.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage=jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult.getJSONArray("aaData");

					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						// A missing key or a non-integer id throws, which discards the whole page
						// and sends message 3.
						String strId=Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("gsmc");
						String strMessage ="单号:"+jsonobject.getString("bh")+"\r\n"
								+"采购信息:"+jsonobject.getString("cginfo")+"\r\n"
								+"金额:"+jsonobject.getString("jes")+"\r\n"
								+"制单:"+jsonobject.getString("manzd");
						String strAuthor = "登记日期:"+jsonobject.getString("rqzd");
						String strMansp=jsonobject.getString("mansp").trim();
						String strSpjg=jsonobject.getString("spjg").trim();

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("mansp", strMansp);
						map.put("manzd", jsonobject.getString("manzd").trim());
						map.put("spjg", strSpjg);
						map.put("mansplist", "审批人:"+strMansp);
						map.put("spjglist", "审批状态:"+strSpjg);
						map.put("spbz",jsonobject.getString("spbz").trim());
						// Only a status equal to this literal gets the cgdglogonsp icon; any other
						// status gets cgdglogoysp.
						if (strSpjg.equals("待批")) {
							map.put("logo", R.drawable.cgdglogonsp);
						}
						else {
							map.put("logo", R.drawable.cgdglogoysp);	
						}

						map.put("rqzd", jsonobject.getString("rqzd").trim());
						map.put("gsmc", jsonobject.getString("gsmc").trim());
						map.put("je", jsonobject.getString("jes").trim());
						map.put("bh", jsonobject.getString("bh").trim());
						map.put("cginfo", jsonobject.getString("cginfo").trim());

						listNew.add(map);
					}		

					// The new rows reach listItem only on the UI thread, through message 2.
					mHandler.obtainMessage(2, listNew).sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}


	public void Dgdel() {
		// The row is captured on the UI thread before the worker starts, so message 5 carries that
		// exact map.
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread() {
			public void run() {
				try {

					String strUrl = strServerIp+"/cgdgAction!MobileDelete.action?id="+strId; 
					HttpGet httpGet = new HttpGet(strUrl);
					HttpClient httpClient = new DefaultHttpClient();
					// Only an HTTP 200 status counts as deleted; any other status or an exception
					// sends message 6 and keeps the row.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Returns a file URI for filename under the external storage folder, downloading it from url
	 * only when no file of that name exists yet; returns null when the download throws an
	 * IOException or when storage is not mounted, in which case a toast is shown. The download
	 * runs on the calling thread with a 5 second connect timeout.
	 */
	public Uri getFileUri(String url,String filename) {
		Uri uri=null;
		String strDir = Environment.getExternalStorageDirectory().getPath();
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState() )){
			
			File dirFile=new File(strDir+"/wuyequan/adtffj");
			 if(!dirFile.exists()){
			   dirFile.mkdirs();
		}
			File file = new File(strDir+"/wuyequan/adtffj/"+filename);
			
			if (file.exists()){
				uri=Uri.fromFile(file); 
			}
			else {
				try { 

					URL myFileUrl = new URL(url);         

					HttpURLConnection conn = (HttpURLConnection) myFileUrl               
							.openConnection();         
					conn.setConnectTimeout(5000);          
					conn.setDoInput(true);          
					conn.connect();     

					InputStream is = conn.getInputStream();       
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer=new byte[1024];
					int len=0;

					// Copies the response in 1024-byte chunks until read returns -1 at end of
					// stream.
					while((len=is.read(buffer))!=-1){
						fos.write(buffer, 0, len);
					}

					is.close();
					fos.close();

					uri=Uri.fromFile(file);          

				} catch (IOException e) {         
					e.printStackTrace();
				
					uri=null;
				} 
			}
		}

		else {
			Toast.makeText(CgdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}
		
		return uri;
	}
	
	@Override
	public void onRefresh() {
		// Pull-down steps back one page instead of reloading the current one; on page 1 it only
		// stops the indicator.
		if (nCurrentPage>1) {
			// The adapter is detached during the fetch and attached again by Handler code 2 or 3.
			listViewZl.setAdapter(null);	
			nCurrentPage=nCurrentPage-1;
			ListZl();
		}
		else {
			listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more moves forward one page while below nTotalPage, which is set from the server on
		// each successful fetch.
		if (nCurrentPage<nTotalPage) {
			listViewZl.setAdapter(null);
			nCurrentPage=nCurrentPage+1;		

			ListZl();
		}
		else {
			listViewZl.stopLoadMore();
		}
	}

}
