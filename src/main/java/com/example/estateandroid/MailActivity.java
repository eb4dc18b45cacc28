/*
 * Shows a paged list of parcel records fetched as JSON from a server, and lets the user search,
 * add, approve or delete records. onCreate reads login and permission values from the intent
 * extras, wires the buttons and list, then calls ListZl. ListZl, Ybsp and Ybdel do their HTTP work
 * on new threads and report back through mHandler with message codes, so listItem and the adapter
 * are only changed on the UI thread. The fields nCurrentPage, nListPage, nTotalPage, strSql, strId
 * and nCurrentRow are shared between the UI callbacks and these threads. Pull-down and pull-up on
 * the list step one page back or forward.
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

public class MailActivity extends Activity  implements XListView.IXListViewListener{
	
	/**
	 * Filled from the intent extras in onCreate; the three Right_ values act as flags compared
	 * with "0" or "1" to show or hide the add, delete and approve actions.
	 */
	String strServerIp,strBh,strName,strKey,strPlotBh,strRight_N,strRight_D,strRight_T;
	
	/**
	 * nCurrentPage is the page being requested, nListPage the last page shown successfully,
	 * nTotalPage comes from the server, and nCurrentRow is the listItem index of the tapped row.
	 */
	int nCurrentPage,nCurrentRow,nTotalPage,nListPage=1;
	
	/**
	 * strSql is the filter clause sent to the server, and ListZl replaces an empty value with a
	 * default. strId is the id of the tapped record, read later by Ybsp and Ybdel.
	 */
	String strSql,strId;
	
	Dialog waitDialog;
	
	PopupWindow popupWindow;
	
	TextView textTitle;
	
	XListView listViewZl;
	
	ArrayList<HashMap<String, Object>> listItem= new ArrayList<HashMap<String, Object>>();
	SimpleAdapter listItemAdapter;
	
	private Handler mHandler;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail);
		// Relaxes the thread policy so disk and network calls made on the UI thread, as in
		// getFileUri, are not flagged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		// getString results are later used with equals, so the Right_ extras must be present or
		// the tap and menu handlers throw.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp=bundle.getString("ServerIp");
		
		strBh=bundle.getString("Login_Bh");
		strName=bundle.getString("Login_Name");
		strKey=bundle.getString("Login_Key");
		strPlotBh=bundle.getString("Login_PlotBh");
		
		strRight_N=bundle.getString("Right_N");
		strRight_D=bundle.getString("Right_D");
		strRight_T=bundle.getString("Right_T");
		
		nCurrentPage=1;
		strSql="";
		textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText("邮包管理");
		
		// Message codes: 2 loaded page, 3 load failed, 4 approved row, 5 deleted row, 6 delete
		// failed, 7 approve failed.
		mHandler = new Handler() {
			 public void handleMessage(Message msg) {
				 switch (msg.what) {
				 case 2:
					 if(waitDialog!=null)waitDialog.cancel();
					 listItem.clear();
					 listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					 // Records the page now on screen, so a later failed load (code 3) can roll
					 // nCurrentPage back to it.
					 nListPage=nCurrentPage;
					 // For example, page 2 of 5 gives the title "邮包管理     2/5页".
					 textTitle.setText("邮包管理     "+Integer.toString(nCurrentPage)+"/"+Integer.toString(nTotalPage)+"页");
					 // A fresh adapter is built on each load because onRefresh and onLoadMore
					 // detach the old one before fetching.
					 listItemAdapter = new SimpleAdapter(MailActivity.this,listItem,R.layout.itemmail,
				          	new String[] {"title","message","author","logo"},  
				          	new int[] {R.id.textViewItemTitle,R.id.textViewItemMessage,R.id.textViewItemAuthor,R.id.imageLogo}  
				          );
				     listViewZl.setAdapter(listItemAdapter); 
				     listViewZl.stopRefresh();
					 listViewZl.stopLoadMore();
					 listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					 break;
				 case 3:
					 if(waitDialog!=null)waitDialog.cancel();
					 // Example: on page 2 a pull-up raises nCurrentPage to 3; if that fetch fails
					 // it is reset to 2 and the old adapter is reattached.
					 nCurrentPage=nListPage;
					 listViewZl.setAdapter(listItemAdapter);
					 listViewZl.stopRefresh();
					 listViewZl.stopLoadMore();
					 Toast.makeText(MailActivity.this,"获取数据失败，请重试!",Toast.LENGTH_LONG).show();
					 break;
				 case 4:
					 // Marks the row approved in place: a non-empty mansp means the next tap on it
					 // offers no approve or delete buttons, and the logo switches to the approved
					 // icon.
					 HashMap<String, Object> mapRow = (HashMap<String, Object>) msg.obj;
					 mapRow.put("mansp", strBh);
					 mapRow.put("logo", R.drawable.maillogoyqj);
					 listItemAdapter.notifyDataSetChanged();
					 break;
				 case 5:
					 // Removes the same map object Ybdel captured, not the row at a stored index.
					 listItem.remove(msg.obj);
					 listItemAdapter.notifyDataSetChanged();
					 break;
				 case 6:
					 Toast.makeText(MailActivity.this,"删除失败，请重试!",Toast.LENGTH_LONG).show();
					 break;
				 case 7:
					 Toast.makeText(MailActivity.this,"审核失败，请重试!",Toast.LENGTH_LONG).show();
					 break;
				 default:
					 break;
				 }
				 super.handleMessage(msg);
			 }
		 };
		
		ImageButton buttonRight=(ImageButton)findViewById(R.id.imageButtonRight);  
		buttonRight.setOnClickListener(new View.OnClickListener() {  
           @Override  
           public void onClick(View v) {
        	   // Only one popup menu is kept; any earlier one is dismissed before a new one is
        	   // built.
        	   if(popupWindow!=null){
	        		popupWindow.dismiss();
	        		popupWindow=null;
	        	}
	        	
	        	// Sizes are in dp scaled by density; at density 2.0 the popup is 200 by 200 pixels
	        	// and sits 14 pixels below the button.
	        	DisplayMetrics dm = new DisplayMetrics();     
				getWindowManager().getDefaultDisplay().getMetrics(dm                         );   
				float scale= dm.density;
				
	        	View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popmenu, null, false);
				popupWindow = new PopupWindow(popupWindow_view, (int)(100*scale), (int)(100*scale), true);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAsDropDown(v, 0, (int)(7*scale));
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.update();
				
				LinearLayout menuButtonAdd=(LinearLayout)popupWindow_view.findViewById(R.id.menuAdd);
				menuButtonAdd.setOnClickListener(new View.OnClickListener() {  
			         @Override  
			         public void onClick(View v) {
			        	 popupWindow.dismiss();
			        	 Intent intent=new Intent();
			        	 Bundle bundle=new Bundle();
			        	 
			        	 bundle.putString("ServerIp", strServerIp);
			        	 bundle.putString("Login_PlotBh", strPlotBh);
			        	 bundle.putString("Login_Bh", strBh);
			        	 bundle.putString("Login_Name", strName);
			        	 
			        	 intent.putExtras(bundle);
			        	 intent.setClass(MailActivity.this, com.example.estateandroid.SetMailActivity.class);
			        	 // Request code 101 (add) and 100 (find) are told apart in
			        	 // onActivityResult.
			        	 startActivityForResult(intent,101);
			         }
				});
				// The add entry is hidden when Right_N is "0"; the find entry is always shown.
				if(strRight_N.equals("0"))menuButtonAdd.setVisibility(View.GONE);
				
				LinearLayout menuButtonFind=(LinearLayout)popupWindow_view.findViewById(R.id.menuFind);
				menuButtonFind.setOnClickListener(new View.OnClickListener() {  
			         @Override  
			         public void onClick(View v) {
			        	 popupWindow.dismiss();
			        	 Intent intent=new Intent();
			        	 Bundle bundle=new Bundle();
			        	 
			        	 bundle.putString("ServerIp", strServerIp);
			        	 bundle.putString("Login_PlotBh", strPlotBh);
			        	 bundle.putString("Login_Bh", strBh);
			        	 bundle.putString("Login_Name", strName);
			        	 
			        	 intent.putExtras(bundle);
			        	 intent.setClass(MailActivity.this, com.example.estateandroid.SetMailFindActivity.class);
			        	 startActivityForResult(intent,100);
			         }
				});
			}	  
        });  
		
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {  
	            		@Override  
	            		public void onClick(View v) {
							finish();
	            		}  
	        });
		
		listViewZl=(XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
		   @Override  
		   public void onItemClick(AdapterView<?> parent,View view,int position, long id) {
			   // Position 0 is treated as a header row, so position 1 maps to listItem index 0; an
			   // index at or past the end is logged and ignored.
			   int nFound=position-1;
			   if(nFound>=listItem.size()){
				   System.out.println("found index>size error");
			   }else{
				   String strTitle=listItem.get(nFound).get("title").toString();
				   String strMessage=listItem.get(nFound).get("message").toString();
				   // strId and nCurrentRow are stored here for Ybsp and Ybdel to use after the
				   // dialog closes.
				   strId=listItem.get(nFound).get("id").toString();
				   String strMansp=listItem.get(nFound).get("mansp").toString();
				   nCurrentRow=nFound;
				   AlertDialog.Builder builder = new AlertDialog.Builder(MailActivity.this);
				   
		           builder.setTitle(strTitle);
		           builder.setIcon(android.R.drawable.ic_dialog_info);
		           builder.setMessage(strMessage);
		           
		           // Approve and delete are offered only for rows whose mansp is empty, each also
		           // gated by its permission flag.
		           if(strMansp.equals(""))
		           {
		        	   if(strRight_T.equals("1")){
				           builder.setPositiveButton("审  核", new DialogInterface.OnClickListener() {
				           	@Override
				               public void onClick(DialogInterface dialog, int which) {
				           		Ybsp();
								dialog.dismiss();
				               }
				           });
		        	   }
		        	   if(strRight_D.equals("1")){
				           builder.setNeutralButton("删  除", new DialogInterface.OnClickListener() {
				               @Override
				               public void onClick(DialogInterface dialog, int which) {
				            	   dialog.dismiss();
				            	   Ybdel();
				               }
				           });
		        	   }
		           }
		           builder.setNegativeButton("关  闭", null);
		           builder.create().show();
			   }
		    }
		});
		
		// Loads the first page with the default filter.
		ListZl();
	}
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only RESULT_OK is acted on: a search result replaces the filter and restarts at page 1,
		// while a finished add reloads the current page.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == 100) {
				strSql=data.getExtras().getString("SQL");
				nCurrentPage=1;
				ListZl();
			}else if(requestCode == 101){
				ListZl();
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows a wait dialog, then fetches page nCurrentPage with filter strSql on a new thread; the
	 * result arrives as message 2 or 3, which closes the dialog.
	 */
	public void ListZl()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("正在获取数据，请稍候....!");
	    waitDialog=builder.create();
	    waitDialog.show();
		new Thread()  
		{   
			public void run()   
			{   
				try{
					if(strSql.equals("")){
						// default filter: records of the last 30 days
						strSql="where datediff(day,rqzd,getdate())<=30";
					}
					
					// The filter and name are encoded twice; for example a space becomes "+" on
					// the first pass and "%2B" on the second. plotbh and loginbh are sent as they
					// are.
					String strTmpSql=URLEncoder.encode(URLEncoder.encode(strSql,"UTF-8"),"UTF-8");
					String strTmpName=URLEncoder.encode(strName,"UTF-8");
					strTmpName=URLEncoder.encode(strTmpName,"UTF-8");
					String baseUrl;
					baseUrl=strServerIp+"/mailAction!MobileListWy.action?plotbh="+strPlotBh+"&loginbh="+strBh+"&loginname="+strTmpName+"&sql="+strTmpSql+"&pageindex="+Integer.toString(nCurrentPage);
					HttpGet httpRequest =new HttpGet(baseUrl);
					HttpClient httpclient=new DefaultHttpClient();
					HttpResponse httpResponse=httpclient.execute(httpRequest);
					
					String resultString = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					JSONObject jsonResult = new JSONObject(resultString);
					
					// The server's page numbers overwrite the requested ones, so nCurrentPage ends
					// up as whatever page the server reports.
					nTotalPage=jsonResult.getInt("iTotalPage");
					nCurrentPage=jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> listNew=new ArrayList<HashMap<String, Object>>();
					for (int i=0;i<jsonArray.length();i++){
						JSONObject jsonobject = jsonArray.getJSONObject(i);

						String strId = Integer.toString(jsonobject.getInt("id"));
						String strTitle = jsonobject.getString("rb");
						// Six fields are joined with CRLF so each shows on its own line in the row
						// and the dialog.
						String strMessage = "单号:"+jsonobject.getString("bh")+"\r\n房号:"+jsonobject.getString("jsdw")+"\r\n接收人:"+jsonobject.getString("jsxm")+"\r\n邮包单号:"+jsonobject.getString("serial")+"\r\n发件地址:"+jsonobject.getString("fjdz")+"\r\n物流公司:"+jsonobject.getString("kddw");
						String strManqj=jsonobject.getString("manqj").trim();
						String strAuthor="";
						// An empty manqj shows pickup as "否", any other value as "是".
						if(strManqj.equals("")){
							strAuthor = "登记日期:"+jsonobject.getString("rqzd")+"   取件:否";
						}else{
							strAuthor = "登记日期:"+jsonobject.getString("rqzd")+"   取件:是";
						}
						String strMansp=jsonobject.getString("mansp").trim();
						HashMap<String, Object> map=new HashMap<String, Object>();
						map.put("id", strId);
						map.put("title", strTitle);
						map.put("message", strMessage);
						map.put("author", strAuthor);
						map.put("mansp", strMansp);
						map.put("manqj", strManqj);

						// The icon follows mansp: non-empty gives the approved logo, empty the
						// pending one.
						if(!strMansp.equals("")){
				        	map.put("logo", R.drawable.maillogoyqj);
				        }else{
				        	map.put("logo", R.drawable.maillogonqj);
				        }
						
						listNew.add(map);
					}
					// The list is built on this thread and only swapped into listItem by the
					// handler.
					mHandler.obtainMessage(2, listNew).sendToTarget();
				}  
				catch(Exception e)  
				{  
					e.printStackTrace();
					// Any failure, including a missing JSON key or bad response, becomes code 3.
					mHandler.sendEmptyMessage(3);
				}   
			}   
		}.start(); 
	}
	
	/**
	 * Captures the row map now, so the handler marks that same object even if another row is
	 * tapped before the request ends; only HTTP 200 counts as success.
	 */
	public void Ybsp()
	{
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread()  
		{   
			public void run()   
			{   
				try{
					String strTmpName=URLEncoder.encode(URLEncoder.encode(strName,"UTF-8"),"UTF-8");
					String baseUrl;
					baseUrl=strServerIp+"/mailAction!MobileYbsp.action?id="+strId+"&loginbh="+strBh+"&loginname="+strTmpName;
					HttpGet httpRequest =new HttpGet(baseUrl);
					HttpClient httpclient=new DefaultHttpClient();
					if (httpclient.execute(httpRequest).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(4, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(7);
					}
				}  
				catch(Exception e)  
				{  
					e.printStackTrace();
					mHandler.sendEmptyMessage(7);
				}   
			}   
		}.start(); 
	}
	
	/**
	 * Works like Ybsp: the captured map is removed on HTTP 200, and any other status or exception
	 * posts code 6.
	 */
	public void Ybdel()
	{
		final HashMap<String, Object> mapRow = listItem.get(nCurrentRow);
		new Thread()  
		{   
			public void run()   
			{   
				try{
					String baseUrl;
					baseUrl=strServerIp+"/mailAction!MobileDelete.action?id="+strId;
					HttpGet httpRequest =new HttpGet(baseUrl);
					HttpClient httpclient=new DefaultHttpClient();
					if (httpclient.execute(httpRequest).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						mHandler.obtainMessage(5, mapRow).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(6);
					}
				}  
				catch(Exception e)  
				{  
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
	 * Returns a file Uri for filename under the external storage folder wuyequan/adtffj, creating
	 * the folder if needed. An existing file is returned without any download; otherwise url is
	 * downloaded into it on the calling thread. Returns null if storage is not mounted or the
	 * download throws.
	 */
	public Uri getFileUri(String url,String filename) {
		Uri image=null;
		
		String strDir=android.os.Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dirFile = new File(strDir+"/wuyequan/adtffj");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(strDir+"/wuyequan/adtffj/"+filename);
			if(file.exists()){
				image=Uri.fromFile(file); 
			}else{
				try {
					URL myFileUrl = new URL(url);

					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// Only the connect step has a 5 second timeout; reads have none set here.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;

					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}

					is.close();
					fos.close();

					image= Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}

		return image;
	}

	@Override
	public void onRefresh() {
		// Pull-down moves one page back; on page 1 there is nothing earlier, so the spinner is
		// just stopped. The adapter is cleared so the list is empty while loading.
		if(nCurrentPage>1){
			listViewZl.setAdapter(null);
			nCurrentPage--;
			ListZl();
		}else{
			listViewZl.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		// Pull-up moves one page forward until nTotalPage is reached; before the first load
		// nTotalPage is 0, so nothing is fetched.
		if(nCurrentPage<nTotalPage){
			listViewZl.setAdapter(null);
			nCurrentPage++;
			ListZl();
		}else{
			listViewZl.stopLoadMore();
		}
	}
}
