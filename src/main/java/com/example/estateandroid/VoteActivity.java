/*
 * Shows a paged list of owner votes fetched from the server, with an optional ad image on top, and
 * opens a detail screen for a tapped vote. onCreate reads the login and server values from the
 * Intent extras, wires the buttons and makes the first ListZl call. ListZl shows a wait dialog and
 * fetches one page on a worker thread, which posts either the parsed rows or a failure code to
 * mHandler, so listItem and the views change only on the UI thread. nCurrentPage is the page being
 * requested and nListPage the page last shown, so a failed load can fall back. getFileUri caches
 * the ad image on external storage and runs off the main thread.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class VoteActivity extends Activity 
{
	/**
	 * Must be assigned in onCreate before any worker thread starts, since both the ad thread and
	 * ListZl post to it.
	 */
	private Handler mHandler;
	/**
	 * Replaced by each ListZl call; the handler only cancels the most recent dialog.
	 */
	Dialog waitDialog;
	
	String strBh,strKey;
	String strServerIp;
	String strPlotBh;
	String strAd_Fj;
	String strAd_Url;
	ListView listViewZl;
	
	/**
	 * Set by the worker from the server's iTotalPage; it stays 0 until a page loads, so Next does
	 * nothing before then.
	 */
	int nTotalPage;
	/**
	 * Written on the UI thread by the page buttons and on the worker thread from the server's
	 * iCurrentPage.
	 */
	int nCurrentPage;
	/**
	 * Copied back into nCurrentPage when a load fails, so paging resumes from the visible page.
	 */
	int nListPage = 1;//列表当前显示的页
	
	/**
	 * The adapter is built on this same list, so the handler clears and refills it in place rather
	 * than replacing it.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
	
	//屏幕宽度和高度
	int nScreenWidth;
	int nScreenHeight;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote);
		
		// Relaxes the thread policy so disk or network work on the main thread is not reported as
		// a violation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
		}		
		
		Bundle bundle;
	    // Every extra read here is expected to be present; strAd_Fj and strAd_Url are later
	    // compared with equals.
	    bundle = this.getIntent().getExtras(); 
	    strServerIp = bundle.getString("ServerIp");	
		strBh = bundle.getString("Login_Bh");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		nCurrentPage = 1;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		
		strAd_Fj = bundle.getString("Ad_Fj");
		strAd_Url = bundle.getString("Ad_Url");
		
		final ImageView imageViewAd = (ImageView) findViewById(R.id.imageViewAd);		
		// Created on the main thread, so these cases run on the UI thread. Codes: 1 = ad image Uri
		// or null, 3 = page loaded (its rows in msg.obj, put into listItem here), 4 = load failed.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case 1: //取广告图片
					if(msg.obj != null)
						imageViewAd.setImageURI(Uri.parse(msg.obj.toString()));					
					break;
				case 3:
					//显示数据
		            if( waitDialog != null) 
		            	waitDialog.cancel();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
					// nCurrentPage already holds the page number the server returned, so this
					// records the page actually on screen.
					nListPage = nCurrentPage;
					// For example, page 2 of 5 gives the title "业主投票     2/5页".
					setTitle("业主投票     " + Integer.toString(nCurrentPage) + "/" + Integer.toString(nTotalPage) + "页");
					// A new adapter is made for each loaded page and shows only the title and
					// author of every row.
					SimpleAdapter listItemAdapter = new SimpleAdapter
					(
						VoteActivity.this, 
						listItem,
						R.layout.itemtzgg, 
						//动态数组与列表项对应的子项        
						new String[] {"title", "author"}, 
						//列表项布局里面的两个TextView ID
						new int[] {
									R.id.textViewItemTitle,
									R.id.textViewItemAuthor
									}
					);
					
					//添加并且显示
					listViewZl.setAdapter(listItemAdapter);
					
					break;
				case 4:
		            if( waitDialog != null) 
		            	waitDialog.cancel();
					
		            //页号恢复为列表显示的页
		            nCurrentPage = nListPage;
		            Toast.makeText(VoteActivity.this, "获取数据失败，请重试!",Toast.LENGTH_LONG).show();
					break;
				}
				super.handleMessage(msg);
			}
		};
		///////////////////////////////////////////////////////////////////////////////////////////////////////////////
		if(!strAd_Fj.equals("")) 
		{
			new Thread()
			{ 
				@Override 
				public void run()
				{                    
					Message msg = new Message();
					msg.what = 1;
					// Gives the server path "<server>/adtffj/<name>"; the same name is used for
					// the local cache file.
					String strImageFj = strServerIp + "/adtffj/" + strAd_Fj; 
					// getFileUri returns null on any failure, and the handler then leaves the
					// image unchanged.
					msg.obj = getFileUri(strImageFj,strAd_Fj);
					mHandler.sendMessage(msg); 
				} 
			}.start();
		}
		else
		{//修改组件的高度为0
			ViewGroup.LayoutParams para;
			para = imageViewAd.getLayoutParams();
			para.height = 0;
			imageViewAd.setLayoutParams(para);
		}
		
		imageViewAd.setOnClickListener
		(
	            //实现OnClickListener监听器接口		
	            new View.OnClickListener()
	            {
	            	public void onClick(View v)
	            	{
						// An empty link makes a tap on the ad do nothing.
						if(!strAd_Url.equals("")) 
						{		
							Intent in = new Intent();		
							in.setData(Uri.parse(strAd_Url));		
							in.setAction("android.intent.action.VIEW");		
							startActivity(in);      
						}						
	                }
	            }
	    );
		//////////////////////////////////////////////////////////////////////////////////////
		// get a reference to the button element listed in the XML layout
		final Button buttonClose = (Button) findViewById(R.id.buttonClose);		
		// set a custom listener for the button modeled as an anonymous inner class
		buttonClose.setOnClickListener
		(
	            //实现OnClickListener监听器接口		
	            new View.OnClickListener()
	            {
	            	public void onClick(View v)
	            	{
	            		VoteActivity.this.finish();
	                }
	            }
	    );
		
		// get a reference to the button element listed in the XML layout
		final Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);		
		// set a custom listener for the button modeled as an anonymous inner class
		buttonRefresh.setOnClickListener
		(
	            //实现OnClickListener监听器接口		
	            new View.OnClickListener()
	            {
	            	public void onClick(View v)
	            	{
	            		// Refresh always goes back to page 1, not the page being viewed.
	            		nCurrentPage = 1;
	            		ListZl();
	                }
	            }
	    );
		
		// get a reference to the button element listed in the XML layout
		final Button buttonPrevPage = (Button) findViewById(R.id.buttonPrevPage);		
		// set a custom listener for the button modeled as an anonymous inner class
		buttonPrevPage.setOnClickListener
		(
	            //实现OnClickListener监听器接口		
	            new View.OnClickListener()
	            {
	            	public void onClick(View v)
	            	{
	            		// Keeps the requested page at 1 or above.
	            		if(nCurrentPage > 1)
	            		{
	            			nCurrentPage--;
		            		ListZl();
	            		}
	                }
	            }
	    );
		
		// get a reference to the button element listed in the XML layout
		final Button buttonNextPage = (Button) findViewById(R.id.buttonNextPage);		
		// set a custom listener for the button modeled as an anonymous inner class
		buttonNextPage.setOnClickListener
		(
	            //实现OnClickListener监听器接口		
	            new View.OnClickListener()
	            {
	            	public void onClick(View v)
	            	{
	            		// Only moves forward while below the server's total.
	            		if(nCurrentPage < nTotalPage)
	            		{
		            		nCurrentPage++;
		            		ListZl();	            			
	            		}
	                }
	            }
	    );	
		
		// get a reference to the Listview element listed in the XML layout
		listViewZl = (ListView) findViewById(R.id.listViewZl); 
		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			//parent 当前的AdapterView类型
			//view 点击对象(当前Item)
			//position 当前Item的索引
			//id 当前将被点击的项的行标
			{
				// position indexes listItem, the same list the current adapter was built from.
				String strTp_id = listItem.get(position).get("id").toString().trim();
				String strTp_bh = listItem.get(position).get("bh").toString().trim();
				String strTitle = listItem.get(position).get("title").toString();
		        String strMessage = listItem.get(position).get("message").toString(); 
		        String strFj = listItem.get(position).get("fj").toString().trim(); 
		        String strXzxm = listItem.get(position).get("xzxm").toString().trim(); 
		        String strXzsl = listItem.get(position).get("xzsl").toString().trim(); 
		        
		        Intent intent; 
		        intent = new Intent();
		        Bundle bundle = new Bundle();                    
		        bundle.putString("ServerIp", strServerIp);
		        bundle.putString("Login_PlotBh", strPlotBh);
		        bundle.putString("Login_Bh", strBh);
		        bundle.putString("Login_Key", strKey);
		        bundle.putString("Tp_bh", strTp_bh);
		        bundle.putString("Tp_id", strTp_id);
		        bundle.putString("Title", strTitle);
		        bundle.putString("Xzxm", strXzxm);
		        bundle.putString("Xzsl", strXzsl);
		        String strImageFj =  "";
		        if(!strFj.equals(""))
		        {//不为空
		        	String strTmp;
		        	// The last four characters are taken as the extension, so the name needs at
		        	// least four characters; "Plan.PNG" gives ".png" and is shown as an image.
		        	strTmp = strFj.substring(strFj.length()-4);
		        	strTmp = strTmp.toLowerCase();
		        	if(strTmp.equals(".jpg")||strTmp.equals(".bmp")||strTmp.equals(".png"))
		        	{
		        		strImageFj =  strServerIp + "/votefj/" + strFj; 
		        	}
		        	else
		        	{
		        		// Other attachment types are not fetched; a note with the file name is
		        		// added to the HTML message instead.
		        		strMessage = strMessage + "<br><br>附件：" + strFj + "(请到网站下载浏览)";
		        	}
		        }
		        bundle.putString("Message", strMessage);
		        // Stays an empty string when there is no image attachment.
		        bundle.putString("Fj_url", strImageFj);
		        bundle.putString("Fj_name", strFj);
		        bundle.putString("Fj_dir", "votefj");

		        intent.putExtras(bundle);
		        intent.setClass( VoteActivity.this, BrowVoteActivity.class); 
		        
		        startActivity(intent);  
			}
		});	
		//////////////////////////////////////////////////////////////////////////////////////
		ListZl();	
		
	}
	
	public void ListZl()
	{
		// Each call shows a new dialog and starts a new thread, with no check for a load already
		// running.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在获取数据，请稍候....!");
        waitDialog = builder.create();
        waitDialog.show();
        
		new Thread()
        { 
            @Override 
            public void run()
            {   
            	try 
            	{
					// nCurrentPage is read on the worker thread; requesting page 3 ends the query
					// with "&pageindex=3".
					String baseUrl = strServerIp + "/voteAction!MobileList.action?plotbh=" + strPlotBh + "&pageindex=" + Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(baseUrl);

					//取得HttpClient对象
					HttpClient httpClient = new DefaultHttpClient();
					//请求HttpClient，取得HttpResponse
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					
					JSONObject jsonResult = new JSONObject(strResult);  
					// The server's values overwrite both counters, so the page it returns becomes
					// the current page even if it differs from the one requested.
					nTotalPage = jsonResult.getInt("iTotalPage");
					nCurrentPage = jsonResult.getInt("iCurrentPage");
					JSONArray jsonArray = jsonResult.getJSONArray("aaData");

					//生成动态数组，并且转载数据
					ArrayList<HashMap<String, Object>> listNew = new ArrayList<HashMap<String, Object>>();
					// Any row missing a key throws a JSONException, which discards the whole page
					// and posts code 4.
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonobject = jsonArray.getJSONObject(i);
				        String strId = Integer.toString(jsonobject.getInt("id"));
				        String strTitle = jsonobject.getString("title");
				        String strMessage = jsonobject.getString("info");
				        String strFj = jsonobject.getString("fj");
				        // For example, fbdw "Office" gives the author "<Office>  " followed by
				        // rqzd.
				        String strAuthor = "<" + jsonobject.getString("fbdw") + ">  " + jsonobject.getString("rqzd");
				        //建立Map对象
						HashMap<String, Object> map = new HashMap<String, Object>(); 
						map.put("id", strId);	        
						map.put("bh", jsonobject.getString("bh"));	        				
						map.put("title", strTitle);					//标题
						map.put("message", strMessage);				//内容
						map.put("author", strAuthor);				//作者、时间
						map.put("fj", strFj);						//附件名
						map.put("xzxm", jsonobject.getString("xzxm"));		//选择项目
						// Stored as an Integer; the click handler turns it back into a string with
						// toString.
						map.put("xzsl", jsonobject.getInt("xzsl"));				//选择数量
						listNew.add(map);						
					}
					// The new list is handed to the UI thread, which copies it into listItem; the
					// worker never touches listItem.
					mHandler.obtainMessage(3, listNew).sendToTarget(); 
				}
            	catch (Exception e) 
            	{
            		e.printStackTrace();
            		// Any failure, whether network, HTTP body or JSON parsing, is reported the
            		// same way.
            		mHandler.sendEmptyMessage(4); 
				}                    
            } 
        }.start();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	/**
	 * Compares canonical paths so that ".." parts and links are resolved first; appending the
	 * separator keeps a sibling such as "adtffj2" from matching "adtffj". Returns false if either
	 * path cannot be resolved.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String strBase = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	/**
	 * Returns a file Uri for the named attachment, downloading it into the local cache folder only
	 * if it is not already there; it returns null if storage is not mounted, the name points
	 * outside the folder, or the download fails.
	 */
	public Uri getFileUri(String url,String filename) 
	{ 
		Uri uri;
		// The path is read before the mount check but used only when storage is mounted.
		String strDir = Environment.getExternalStorageDirectory().getPath();   
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{//如果SD卡存在的话,进行下一步操作
		    File dirFile = new File(strDir + "/wuyequan/adtffj");   
		    if(!dirFile.exists())
		    {   
		    	dirFile.mkdirs();   
		    }   
		    File file = new File(strDir + "/wuyequan/adtffj/" + filename);   
		    // The file name comes from the server, so a name that resolves outside the cache
		    // folder yields null and nothing is written.
		    if(!isInsideDir(dirFile, file))
		    {
		    	uri = null;
		    }
		    else if(file.exists()) 
		    {   
		    	// A cached copy is reused as is; a changed file on the server is not downloaded
		    	// again under the same name.
		    	uri = Uri.fromFile(file);  
		    }
		    else
		    {   
		    	try 
			    {
		    		URL myFileUrl = new URL(url);                    
		            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();                    
		            // Only the connection wait is limited to five seconds; no read timeout is set.
		            conn.setConnectTimeout(5000);                                       
		            conn.setDoInput(true);                    
		            conn.connect();  
		            InputStream is = conn.getInputStream();
		            FileOutputStream fos = new FileOutputStream(file);
		            byte[] buffer = new byte[1024];   
		            int len; 
		            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
		            while ((len = is.read(buffer)) != -1)
		            {   
		            	fos.write(buffer, 0, len);   
		            }   
		            is.close();   
		            fos.close();   
		    	    uri = Uri.fromFile(file);   
			    } 
			    catch (IOException e) 
			    {
			    	e.printStackTrace();
			    	// Deletes any partial file so a later call does not treat it as a complete
			    	// cached copy.
			    	file.delete();
			    	uri = null;
			    }
		    }                  
		}	
		else
		{
			//在界面线程中显示提示，本方法在后台线程中调用
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VoteActivity.this, "请先安装好SD卡",Toast.LENGTH_LONG).show();
				}
			});
			uri = null;
		}
		return uri;
	}	
}
