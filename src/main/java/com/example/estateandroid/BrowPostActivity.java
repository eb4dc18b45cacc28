/*
 * Shows one forum post whose title, date and message arrive as intent extras, and loads an
 * optional attached image from a folder on external storage. When Fj_url is non-empty, a worker
 * thread calls getFileUri, which returns the cached file or downloads it first. The result goes
 * back to the main thread as a what=1 message on mHandler. The handler shows the image and keeps
 * its URI in strImageURI, which the image's click listener forwards to BrowPhotoActivity. The
 * right-hand button opens SetPostActivity with the login values and Pid.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowPostActivity extends Activity {
	
	String strServerIp="";
	String strBh="";
	/**
	 * Read from the Pid extra and forwarded unchanged to SetPostActivity by the right-hand button.
	 */
	String strPid="";
	String strKey = "";    // 钥匙
    String strPlotBh = ""; // 小区编号
    /**
     * Set only by mHandler after a successful load, so a tap on the image before then sends a null
     * ImageURI to BrowPhotoActivity.
     */
    String strImageURI;
    private Handler mHandler;
	
	String strTitle;
	TextView textTitle;
	ImageView imgPhoto;
	String strRq;
	String strMessage;
	String strFj_url;
    String strFj_name;
    String strFj_dir;
    String strPtitle;
	
	Dialog waitDialog;
	
	int nScreenWidth;
	int nScreenHeight;
	float nScale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_post);
		
		// Every value comes from getString, which yields null for a missing key; Fj_url must be
		// present because it is dereferenced when deciding whether to load an image.
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
        strBh = bundle.getString("Login_Bh");
        strKey = bundle.getString("Login_Key");
        strPlotBh = bundle.getString("Login_PlotBh");
        strTitle = bundle.getString("Title");
        strRq = bundle.getString("Rqzd");
        strMessage = bundle.getString("Message");
        strFj_name = bundle.getString("Fj_name");
        strFj_url = bundle.getString("Fj_url");
        strFj_dir = bundle.getString("Fj_dir");
        strPid = bundle.getString("Pid");
        strPtitle = bundle.getString("Ptitle");
        
        imgPhoto = (ImageView)findViewById(R.id.imagePhoto);
        textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("业主论坛");
		//单击查看大图
		imgPhoto.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
		  		bundle.putString("ServerIp", strServerIp);
				bundle.putString("Login_PlotBh", strPlotBh);
				bundle.putString("ImageURI", strImageURI);		
				intent.putExtras(bundle);
				intent.setClass(BrowPostActivity.this, BrowPhotoActivity.class);
				startActivity(intent);
			}
		});
		//关闭
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowPostActivity.this.finish();				
			}
		});
        //新建
		ImageButton buttonNew = (ImageButton)findViewById(R.id.imageButtonRight);
		buttonNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {							
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				//发新帖
				bundle.putString("ServerIp", strServerIp);
				bundle.putString("Login_PlotBh", strPlotBh);
				bundle.putString("Login_Bh", strBh);
				bundle.putString("Pid", strPid);
				intent.putExtras(bundle);
				intent.setClass(BrowPostActivity.this, SetPostActivity.class);
				startActivity(intent);						
			}
		});       
        
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
        TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
        textViewRqzd.setText(strRq);
        
        TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
        // The four leading spaces indent the first line of the message like a paragraph.
        textViewMessage.setText("    "+strMessage);
        
    	// Created on the main thread before the worker starts, so handleMessage runs there and may
    	// touch imgPhoto, and the worker's sendMessage never finds mHandler unset.
    	mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
	  			case 1:
	  				// A null obj is how getFileUri reports failure: no mounted storage, a path
	  				// outside the base folder, or an IOException.
	  				if(msg.obj != null){
	  					strImageURI = msg.obj.toString();
	  					imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
	  				}else{
	  					Toast.makeText(BrowPostActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
	  				}
	  				break;
				}	 
				super.handleMessage(msg);
			}
		};	
        
		// An empty URL means there is no attachment, so the image view is removed from the layout;
		// otherwise the network and file work runs off the main thread.
		if(!strFj_url.equals(""))
		{	
			new Thread(){
	            public void run() {
	                Message msg = new Message();
    				msg.what = 1;
	                // May block until the 5000 ms connect timeout and the full download finish;
	                // any failure arrives as a null obj.
	                msg.obj = getFileUri(strFj_url,strFj_name);
	                mHandler.sendMessage(msg);
	            }
	        }.start();	
		}
		else
		{			
			imgPhoto.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Builds <external storage>/wuyequan/<strFj_dir>/<fName> from the strFj_dir field, not from a
	 * parameter. For example, strFj_dir "a" and fName "b.jpg" give .../wuyequan/a/b.jpg. It
	 * returns that file's Uri when the file already exists or after a complete download. It
	 * returns null when storage is not mounted, the path leaves the base folder, or an IOException
	 * occurs.
	 */
	public Uri getFileUri(String url,String fName) {
		Uri uri=null;
        String strDir = Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {       			
        	File base_dir = new File(strDir+"/wuyequan");
        	File dirFile = new File(strDir+"/wuyequan/"+strFj_dir);
            File file = new File(strDir+"/wuyequan/"+strFj_dir+"/"+fName);
            // Both the folder and the file are checked, so a name such as "../../x" that resolves
            // above wuyequan yields null and the handler's error toast.
            if (!isInsideDir(base_dir, dirFile) || !isInsideDir(base_dir, file)) {
            	return null;
            }
            // The mkdirs result is not checked; if the folder still cannot be made, the
            // FileOutputStream below throws an IOException and the catch handles it.
            if (!dirFile.exists()) {
            	dirFile.mkdirs();
            }
            
	        // An existing file counts as a finished download and is reused; this holds because the
	        // catch deletes partial files.
	        if (!file.exists()) {
	        	URL myFileUrl = null;  
	            try {  
	                myFileUrl = new URL(url);  
	                
	            	HttpURLConnection conn = null;
	                InputStream is = null;
	                FileOutputStream fos = null;  
	    
	                // Open connection to URL.  
	                conn = (HttpURLConnection) myFileUrl.openConnection();  
	    
	                // 设定连接的相关参数  
	                conn.setConnectTimeout(TIMEOUT_VALUE);
	                conn.setDoInput(true);  
	                conn.connect();  
	    
	                // Open InputStream with the response data  
	                is = conn.getInputStream();  
	    
	                // Create a new FileOutputStream  
	                fos = new FileOutputStream(file);  
	    
	                // Chunk and save  
	                byte[] buffer = new byte[1024];  
	                int len;  
	                while ((len = is.read(buffer)) != -1) {  
	                    fos.write(buffer, 0, len);  
	                }  
	    
	                is.close();  
	                fos.close();

	                // The Uri is set only after the whole body has been written, so a failed copy
	                // leaves uri null.
	                uri = Uri.fromFile(file);  
	            } catch (IOException e) {  
	            	e.printStackTrace();
	            	file.delete();	//下载中断时删除不完整的文件，下次重新下载
	            } 	         
	        	 
	        }else{
	        	uri = Uri.fromFile(file); 
	        }
	        
		} else {    
			// A null result also makes the handler show its own error toast, so the user sees two
			// messages.
			uri = null;
			// 由下载线程调用, Toast 须在主线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BrowPostActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}    
			
        return uri;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The appended
	 * separator stops a sibling such as /x/wuyequan2 from matching base /x/wuyequan. If
	 * canonicalisation throws, the target is rejected.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Passed to setConnectTimeout, so it is in milliseconds and limits only connecting, not
	 * reading.
	 */
	private final static int TIMEOUT_VALUE = 5000;
	
}
