/*
 * Shows one notice whose title, date, publishing unit and message arrive as intent extras. When
 * Fj_image is exactly "是", a worker thread calls getFileUri to fetch the attachment as an image,
 * and mHandler on the main thread displays it and keeps its URI for BrowPhotoActivity.
 * Independently, a non-empty Fj_url shows a link row that hands the URL to any app able to view
 * it. getFileUri caches files in a storage folder and refuses names that resolve outside it.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowTzggActivity extends Activity {
	
	String strServerIp="";
	String strBh="";
	String strKey = "";    // 钥匙
    String strPlotBh = ""; // 小区编号
    /**
     * Set only after a successful image load, so a tap before then passes a null ImageURI.
     */
    String strImageURI;
    private Handler mHandler;
	
	String strTitle;
	TextView textTitle;
	ImageView imgPhoto;
	String strRq;
	String strMessage;
	/**
	 * Only the exact value "是" starts the image download; it must be present, because equals is
	 * called on it.
	 */
	String strFj_image;
	String strFj_url;
    String strFj_name;
    String strFj_dir;
	
	Dialog waitDialog;
	
	int nScreenWidth;
	int nScreenHeight;
	float nScale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_tzgg);
		
		// Missing keys come back as null; Fj_url and Fj_image are dereferenced later, so the
		// caller must supply both.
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
        strFj_image = bundle.getString("Fj_image");
        
        imgPhoto = (ImageView)findViewById(R.id.imagePhoto);
        textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("通知公告");
				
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
				intent.setClass(BrowTzggActivity.this, BrowPhotoActivity.class);
				startActivity(intent);
			}
		});
		//关闭
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowTzggActivity.this.finish();				
			}
		});
		       
        
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		textViewTitle.setText(strTitle);
		
        TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
        textViewRqzd.setText("发布日期:"+strRq);
        
        TextView textViewFbdw = (TextView)findViewById(R.id.textViewFbdw);
        // Read straight from the bundle, so a missing Fbdw shows as the text "null".
        textViewFbdw.setText("发布单位:"+bundle.getString("Fbdw"));
        
        TextView textViewMessage = (TextView)findViewById(R.id.textViewMessage);
        textViewMessage.setText("    "+strMessage);
        
    	// Built on the main thread, so handleMessage runs there and may update the ImageView. A
    	// null obj means getFileUri failed.
    	mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
	  			case 1:
	  				if(msg.obj != null){
	  					strImageURI = msg.obj.toString();
	  					imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
	  				}else{
	  					Toast.makeText(BrowTzggActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
	  				}
	  				break;
				}	 
				super.handleMessage(msg);
			}
		};	
        
		// Whether to download is decided by Fj_image, not Fj_url, so an image can be fetched and a
		// link shown for the same attachment.
		if(strFj_image.equals("是"))
		{	
			new Thread(){
	            public void run() {
	                Message msg = new Message();
    				msg.what = 1;
	                // Blocks the worker through connecting and downloading; a null result makes
	                // the handler show the error toast.
	                msg.obj = getFileUri(strFj_url,strFj_name);
	                mHandler.sendMessage(msg);
	            }
	        }.start();	
		}
		else
		{			
			imgPhoto.setVisibility(View.GONE);
		}
		
		// This check is separate from the image one. For example, Fj_image "否" with a non-empty
		// Fj_url hides the image but still shows the download link.
		LinearLayout layoutFj = (LinearLayout)findViewById(R.id.layoutFj);
		if(strFj_url.equals(""))
		{
			layoutFj.setVisibility(View.GONE);				
		}
		else
		{
			TextView textViewFj = (TextView)findViewById(R.id.textViewFj);
			textViewFj.setText(strFj_name+"<-点击下载");
			textViewFj.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// ACTION_VIEW passes the raw URL to the system, which picks a handling app;
					// startActivity throws ActivityNotFoundException if none exists.
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(strFj_url));
					startActivity(intent);    	
				}
			});		
		}
	}
	
	/**
	 * Builds <external storage>/wuyequan/<strFj_dir>/<fName> from the field strFj_dir. It returns
	 * the file's Uri when the file exists or after a complete download, and null when the path
	 * escapes wuyequan, an IOException occurs, or storage is not mounted.
	 */
	public Uri getFileUri(String url,String fName) {
		Uri uri=null;
        String strDir = Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {       			
        	File base_dir = new File(strDir+"/wuyequan");
        	File dirFile = new File(strDir+"/wuyequan/"+strFj_dir);
            File file = new File(strDir+"/wuyequan/"+strFj_dir+"/"+fName);
            // A name such as "../x" resolving above wuyequan returns null before any folder is
            // created.
            if (!isInsideDir(base_dir, dirFile) || !isInsideDir(base_dir, file)) {
            	return null;
            }
            if (!dirFile.exists()) {
            	dirFile.mkdirs();
            }
            
	        // An existing file is trusted as complete because interrupted downloads are deleted in
	        // the catch below.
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

	                uri = Uri.fromFile(file);  
	            } catch (IOException e) {  
	            	e.printStackTrace();
	            	file.delete();	//下载中断时删除不完整的文件，下次重新下载
	            } 	         
	        	 
	        }else{
	        	uri = Uri.fromFile(file); 
	        }
	        
		} else {    
			// The null return also triggers the handler's error toast, so this message is shown
			// alongside it.
			uri = null;
			// 由下载线程调用, Toast 须在主线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BrowTzggActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
		}    
			
        return uri;
	}
	
	/**
	 * Compares canonical paths, with ".." and links resolved. Adding the separator keeps a sibling
	 * like /x/wuyequanB from passing for base /x/wuyequan, and any IOException counts as outside.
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
	 * Milliseconds for setConnectTimeout only; reading has no timeout set.
	 */
	private final static int TIMEOUT_VALUE = 5000;
}
