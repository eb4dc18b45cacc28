/*
 * Shows a paged public contact list for one plot. ListZl fetches a page on a background thread by
 * GET with plot number, search text and page index, and parses the JSON (total pages, current
 * page, aaData rows) into maps. It hands the result to mHandler as message 2, or sends message 3
 * on any failure. The handler runs on the UI thread: it replaces listItem and rebinds the adapter,
 * or on failure rolls the page back to the one still shown. Pull-to-refresh loads the previous
 * page, load-more the next, and a search restarts at page 1. getFileUri downloads a URL into a
 * cached file on external storage.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactActivity extends Activity implements XListView.IXListViewListener 
{
	XListView listViewZl;				//纪录列表控件
	private Handler mHandler;
	TextView textTitle;
	String strServerIp; 				//服务器与端口号
	Dialog  waitDialog;
	/**
	 * nCurrentPage is the page being requested and is overwritten with the server's value after
	 * each successful parse, while nListPage tracks the page actually on screen.
	 */
	int nCurrentPage;					//当前页序号 
	int nTotalPage;						//总页数
	int nListPage = 1;					//列表所显示的页序号
	SimpleAdapter listItemAdapter;
	String strBh;			//登录号
	String strKey;			//登录密码
	String strPlotBh;		//小区编号
	/**
	 * Search text from the find dialog, sent with every request, so paging keeps the current
	 * filter until a new search replaces it.
	 */
	String strFind;
		
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact); //调入当前的布局文件
		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh       = bundle.getString("Login_Bh");
		strKey      = bundle.getString("Login_Key");
		strPlotBh   = bundle.getString("Login_PlotBh");
		nCurrentPage = 1; 				//当前页序号 
		strFind = "";
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("公共通讯录");

		// Created on the UI thread in onCreate, so handleMessage runs there; it is the one place
		// the list data, adapter and title change after a fetch.
		mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					case 2:
						if (waitDialog != null) 
						{ 
							waitDialog.cancel();
						}						 
						// listItem is cleared and refilled rather than replaced, because the item
						// click listener reads the same list.
						listItem.clear();
						listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
						// Recording the shown page lets a later failed fetch roll nCurrentPage
						// back to it.
						nListPage = nCurrentPage;
						textTitle.setText("公共通讯录     "+Integer.toString(nCurrentPage) + "/" +Integer.toString(nTotalPage)+"页");
						// The key and id arrays pair up by position, so "title" fills
						// textViewItemTitle and "web" fills textViewItemWeb; the "id" and
						// "message" entries are not bound to the row.
						listItemAdapter = new SimpleAdapter(ContactActivity.this, 
							listItem,					//数据源
							R.layout.itemcontact,  		//每一个ListItem所对应的xml布局文件
							new String[]{"title","phone","mobile","email","qq","address","web"},
							new int[]{R.id.textViewItemTitle,R.id.textViewItemPhone,R.id.textViewItemMobile,R.id.textViewItemEmail,R.id.textViewItemQq,R.id.textViewItemAddress,R.id.textViewItemWeb}); 
						     
						listViewZl.setAdapter(listItemAdapter);
						listViewZl.stopRefresh();
						listViewZl.stopLoadMore();
						listViewZl.setRefreshTime(new JspCalendar().getDateTime());
						break;
					case 3:
						if (waitDialog != null) 
						{ 
							waitDialog.cancel();
						}						 
						// Example: page 3 is shown, load-more sets nCurrentPage to 4 and the fetch
						// fails; this resets it to 3 so the next refresh or load-more counts from
						// the visible page.
						nCurrentPage = nListPage;
						// onRefresh and onLoadMore detach the adapter before fetching, so the
						// previous adapter is reattached here to bring the old rows back.
						listViewZl.setAdapter(listItemAdapter);
						listViewZl.stopRefresh();
						listViewZl.stopLoadMore();
						Toast.makeText(ContactActivity.this, "获取数据失败，请重试!", Toast.LENGTH_LONG).show();
						break;
				}
				super.handleMessage(msg);
			}
		};
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				finish();		//返回上一页
			}
		});		
		ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{						
				//取得用户输入的名称
				final EditText editMc = new EditText(ContactActivity.this); //初始化输入框
				// The id lets the positive-button handler find this field again through the
				// dialog.
				editMc.setId(R.id.editTextFind);
				AlertDialog.Builder builder=new AlertDialog.Builder(ContactActivity.this); 
				builder.setTitle("请输入名称");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setView(editMc);
				builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
					{
						EditText editFind = 
								(EditText)( (AlertDialog)dialog).findViewById(R.id.editTextFind); 
						strFind = editFind.getText().toString(); //取查询名称
						dialog.dismiss(); 
						// A new search always starts from the first page.
						nCurrentPage = 1;
						ListZl();
					} 
				});
				builder.setNegativeButton("取  消", null); 
				AlertDialog ad=builder.create(); 
				ad.show();
			}
		});	
		
		listViewZl = (XListView)findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
		    	// The click position is reduced by one before indexing listItem, so position 1
		    	// maps to the first row; positions at or past the end are only logged.
		    	int index= position-1;
		    	if(index>=listItem.size()) //最后一行空按钮区
		    	{  
		    		System.out.println("found index>size error");
		    	}
		    	else
			    {	    
					// The detail dialog shows the combined multi-line "message" built in ListZl
					// rather than the separate row fields.
					String strTitle = listItem.get(index).get("title").toString();
					String strMessage = listItem.get(index).get("message").toString();
					AlertDialog.Builder builder=new AlertDialog.Builder(ContactActivity.this); 
					builder.setTitle(strTitle);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setMessage(strMessage); 
					builder.setPositiveButton("关  闭", null); 
					
					AlertDialog ad=builder.create(); 
					ad.show(); 		    		
			    }
			}
		});		
		
		ListZl();
	}
	
	public void ListZl() 
	{	
		// The wait dialog is kept in waitDialog so the handler can cancel it on both success and
		// failure.
		AlertDialog.Builder builder=new AlertDialog.Builder(ContactActivity.this); 
		builder.setMessage("正在获取数据，请稍候....!");
		waitDialog = builder.create();
		waitDialog.show();
		//显示等待框	

		new Thread()
		{
			public void run() 
			{
				try 
				{
					String strTmpFind;
					// The search text is URL-encoded twice, so a space becomes "+" and then "%2B",
					// and a "%" produced by the first pass becomes "%25".
					strTmpFind = URLEncoder.encode(URLEncoder.encode(strFind,"UTF-8"),"UTF-8");
					String baseUrl = strServerIp + "/phonebookAction!MobileList.action?plotbh=" 
										+ strPlotBh + "&find="+strTmpFind+"&pageindex="+Integer.toString(nCurrentPage);
					// 指定使用Get请求方式   
					HttpGet httpGet = new HttpGet(baseUrl);   
					// 实例化请求客户端对象   
					HttpClient httpClient = new DefaultHttpClient();   
					// 发送请求，并接收服务器响应返回   
					HttpResponse httpResponse = httpClient.execute(httpGet);   
					// 获得响应的消息实体   
					HttpEntity resEntity = httpResponse.getEntity();   
					String resultString = EntityUtils.toString(resEntity, "UTF-8");   		
			
					//解析resultString中的JSON对象
					JSONObject jsonResult = new JSONObject(resultString);
					// These fields are written from the background thread before the message is
					// sent, so the handler's title shows the server's page numbers.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");		
					JSONArray jsonArray = jsonResult.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					// A row missing any expected key makes getInt or getString throw, which sends
					// the whole page to the failure message.
					for (int i=0;i<jsonArray.length();i++) 
					{
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strId      = Integer.toString(jsonobject.getInt("id"));  //编号
						String strTitle   = jsonobject.getString("mc");                  //小标题
						// Joins the six labelled fields with CRLF for the detail dialog, while the
						// separate entries below feed the list row views.
						String strMessage = "电话:"   +jsonobject.getString("phone")+"\r\n"
									  		+"手机:"   +jsonobject.getString("mobile")+"\r\n"
											+"邮箱:"   +jsonobject.getString("email")+"\r\n"
											+"QQ  :"   +jsonobject.getString("qq")+"\r\n"	
              								+"地址:"   +jsonobject.getString("address")+"\r\n"	              								
											+"网址:"   +jsonobject.getString("web");	              								
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("id",       strId);
						map.put("title",    strTitle);
						map.put("phone",    "电话:"   +jsonobject.getString("phone"));
						map.put("mobile",   "手机:"   +jsonobject.getString("mobile"));
						map.put("email",    "邮箱:"   +jsonobject.getString("email"));
						map.put("qq",       "QQ:"     +jsonobject.getString("qq"));
						map.put("address",  "地址:"   +jsonobject.getString("address"));
						map.put("web",      "网址:"   +jsonobject.getString("web"));
						map.put("message",  strMessage);
						listNew.add(map);						
					}
					// The new list travels as msg.obj and is cast back in the handler's case 2.
					mHandler.obtainMessage(2, listNew).sendToTarget();	
				} catch (Exception e) 
				{   
				// 打印异常信息   
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}				
			}
		}.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Backing data shared by the adapter and the item click listener; it is created with the
	 * activity, before onCreate runs.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	//读入URL并保存在手机里，返回读入文件的Uri
	public Uri  getFileUri(String url,String filename) 
	{  		
		Uri   uri;
		
		// Returns null when external storage is not mounted or the download throws IOException;
		// otherwise it returns a file Uri.
		String strDir = Environment.getExternalStorageDirectory().getPath();
		
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))  
		{
	        //如果基础目录没有就创建
			File dirFile = new File(strDir+"/wuyequan/adtffj"); 
	        if(!dirFile.exists()){         
	            dirFile.mkdirs();  
	        }
	        
	        //构造文件名在手机目录里面
			File file = new File(strDir+"/wuyequan/adtffj/"+filename);

			// A file already present under that name is returned as is, with no download.
			if (file.exists())
			{
				uri = Uri.fromFile(file);
			}else
			{
				try  
				{  
					URL myFileUrl = new URL(url);  
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
					// Connect timeout of 5 * 1000 = 5000 ms.
					conn.setConnectTimeout(5 * 1000);
					conn.setDoInput(true);  
					conn.connect();  
					InputStream is = conn.getInputStream();  
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];  
					int len;  
			        // Copies in 1024-byte chunks until read returns -1 at end of stream, writing
			        // only the len bytes actually read each time.
			        while ((len = is.read(buffer)) != -1) 
			        {  
			        	fos.write(buffer, 0, len);
			        }  
			        is.close();
			        fos.close(); 
					uri = Uri.fromFile( file ); 	
				}catch (IOException e) //下载或写入失败
				{  
					e.printStackTrace();  
					uri = null;
				}
			}
		}else
		{
			// Without mounted storage the user is asked to install an SD card and no file is
			// produced.
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show(); 
			uri = null;
		}
		return uri;
	}

	/**
	 * 刷新列表
	 */
	@Override
	public void onRefresh() 
	{
		// Pull-down steps back one page, so page 3 requests page 2; on page 1 there is nothing
		// earlier and only the refresh indicator is stopped.
		if (nCurrentPage > 1) 
		{
			//首先做清空
			listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage - 1;
			ListZl();			
		}else
		{
			listViewZl.stopRefresh();
			System.out.println("dddd");			
		}
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() 
	{
		// Load-more advances while below the total, so page 2 of 5 requests page 3; on the last
		// page only the loading indicator is stopped.
		if (nCurrentPage < nTotalPage) 
		{
			//首先做清空
			listViewZl.setAdapter(null);
			nCurrentPage = nCurrentPage + 1;
			ListZl();
		}else
		{
			listViewZl.stopLoadMore();
		}		
	}	
}
