/*
 * Shows one news post: its date, its text and an optional attachment image. Tapping the image
 * opens BrowPhotoActivity with the image's local URI. onCreate reads the post from the intent
 * extras. If an attachment URL is present, a worker thread calls getFileUri to reuse a cached copy
 * or download one, then posts message 1 to mHandler, which displays the image and stores its URI.
 * With no URL, the image view is hidden.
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

public class BrowXxsqActivity extends Activity {

	String strServerIp;
	String strPlotBh;
	String strBh;
	String strKey;
	String strTitle;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	/**
	 * Local URI of the displayed image, set by message 1; it stays null until then, and a tap
	 * before that passes null on.
	 */
	String strImageURI;
	String strMessage;
	String strRq;
	
	private Handler mHandler;
	
 	float        nScale;
	int          nScreenWidth;
	int          nScreenHeight;
	
	TextView     textTitle;
	ImageView    imgPhoto;
	Dialog       waitDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_xxsq);	
		
		Bundle bundle = this.getIntent().getExtras();
		strServerIp=bundle.getString("ServerIp");
		strBh=bundle.getString("Login_Bh");
		strKey=bundle.getString("Login_Key");
		strPlotBh=bundle.getString("Login_PlotBh");
		strTitle=bundle.getString("Title");
		strRq=bundle.getString("Rqzd");
		strMessage=bundle.getString("Message");
		strFj_name=bundle.getString("Fj_name");
		strFj_url=bundle.getString("Fj_url");
		strFj_dir=bundle.getString("Fj_dir");

		imgPhoto =(ImageView)findViewById(R.id.imagePhoto);
		textTitle=(TextView)findViewById(R.id.textTitle);
		textTitle.setText("新鲜事");
		
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Hands over the server address, the plot and the local image URI so the photo
		        // screen can show the same file.
		        Intent intent = new Intent();
		        Bundle bundle = new Bundle();
	            bundle.putString("ServerIp",strServerIp);
	            bundle.putString("Login_PlotBh",strPlotBh);
	            bundle.putString("ImageURI",strImageURI);
				intent.putExtras(bundle);
				intent.setClass(BrowXxsqActivity.this, BrowPhotoActivity.class);
				startActivity(intent);                        					
			}
		});
		
		ImageButton buttonClose=(ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textViewRqzd=(TextView)findViewById(R.id.textViewRqzd);
		textViewRqzd.setText(strRq);
		
		TextView textViewMessage=(TextView)findViewById(R.id.textViewMessage);
		// The four leading spaces indent the first line of the post text.
		textViewMessage.setText("    "+strMessage);

		// Runs on the UI thread. Message 1 carries the Uri from getFileUri, or null, which shows
		// an error toast instead.
		mHandler = new Handler() {
		    @Override
			public void handleMessage(Message msg) {
			    switch (msg.what) {
			        case 1:
			        	if(msg.obj!=null){
							strImageURI=msg.obj.toString();
			        		imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
			        	}else{
							Toast.makeText(BrowXxsqActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
			        	}
			            break;
			    }
			    super.handleMessage(msg);
		    }
		};
		
		// An empty URL means no attachment, so the image view is removed from the layout instead
		// of downloading anything.
		if(!strFj_url.equals("")){
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					// getFileUri runs off the UI thread because it may do network I/O; its result
					// goes back to mHandler.
					msg.obj =  getFileUri(strFj_url,strFj_name);
					mHandler.sendMessage(msg);
				}
		    }.start();
		}else{
			imgPhoto.setVisibility(View.GONE);
		}
	}

	 /**
	  * True only when target's resolved path equals base or lies beneath it. For example,
	  * /sdcard/wuyequan/../x resolves outside /sdcard/wuyequan and fails. Resolution errors count
	  * as outside.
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
	  * Returns a Uri for external/wuyequan/strFj_dir/filename. An existing file is reused;
	  * otherwise it is downloaded first. Returns null if storage is not mounted, the path escapes,
	  * or the download fails.
	  */
	 public Uri getFileUri(String url,String filename){
	       Uri imageUri = null;  
	       String strDir=Environment.getExternalStorageDirectory().getPath();
	       String status = Environment.getExternalStorageState();
	       if (status.equals(Environment.MEDIA_MOUNTED)){
		        // 创建文件夹
		        File dirFile=new File(strDir+"/wuyequan/"+strFj_dir);
		        File file = new File(strDir+"/wuyequan/"+strFj_dir+ "/"+filename);
		        // The folder must stay in wuyequan and the file in that folder.
		        if(!isInsideDir(new File(strDir+"/wuyequan"),dirFile)||!isInsideDir(dirFile,file)){
		            return null;
		        }
		        if(!dirFile.exists()){
		            dirFile.mkdirs();
		        }
		        //创建文件
		        if(file.exists()){
		            imageUri=Uri.fromFile(file);
		        }else{
		        	try {
			            URL myFileUrl = new URL(url);
			            //使用HttpURLConnection打开连接  
			            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
			            // Only the connect phase is limited to 5 seconds.
			            conn.setConnectTimeout(5000);  
			            //设置是否从httpUrlConnection读入，默认为true  
			            conn.setDoInput(true);  
			            conn.connect();  
			            InputStream is = conn.getInputStream();
			            //文件输出流
		                FileOutputStream fos = new FileOutputStream(file);
			            int len=0;
			            byte[] buffer=new byte[1024];
			            while ((len = is.read(buffer)) != -1) {
		                    fos.write(buffer, 0, len);
			            }  
			            is.close();
			            fos.close();
			            imageUri=Uri.fromFile(file);
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            		file.delete();	//下载中断时删除不完整的文件，下次重新下载
	            	}	        	
		        }
		    }else{
		        //在界面线程中显示提示，本方法在后台线程中调用
		        runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                Toast.makeText(BrowXxsqActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		            }
		        });
		    }
		    // Non-null only for a cached file or a finished download.
		    return imageUri;
		}
	 
}
