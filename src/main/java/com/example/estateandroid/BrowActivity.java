/*
 * Displays one notice: the Title extra becomes the window title, the Message extra is rendered as
 * HTML, and a non-empty Fj_url starts an attachment image download. onCreate builds a UI-thread
 * Handler, shows a wait dialog and starts a worker thread that calls getFileUri. The worker posts
 * a what = 1 Message whose obj is the file Uri or null. The Handler then closes the dialog and
 * either shows the image or an error Toast. getFileUri caches the file under wuyequan/Fj_dir on
 * external storage, so a later visit reuses it instead of downloading again. Tapping the image
 * stretches it to the screen width.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowActivity extends Activity {
	String strServerIp;
	String strBh;
	String strKey;
	String strPlotBh;
	String strTitle;
	String strMessage;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	/**
	 * Display density; the tap handler multiplies both image sides by it, so it cancels out of the
	 * computed height.
	 */
	float nScale;
	int nScreenWidth;
	int nScreenHeight;
	ImageView imgPhoto;
	
	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there and may touch views even
	 * though the message comes from the download thread.
	 */
	private Handler mHandler;
	/**
	 * Shown only when a download starts and stays null otherwise, which is why the handler checks
	 * it before cancelling.
	 */
	Dialog waitDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow);
		
		// Precondition: the launching Intent carries extras, and Fj_url and Message are non-null,
		// because both are dereferenced below without checks.
		Bundle bundle = getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strTitle = bundle.getString("Title");
		strMessage = bundle.getString("Message");
		strFj_name = bundle.getString("Fj_name");
		strFj_url = bundle.getString("Fj_url");
		strFj_dir = bundle.getString("Fj_dir");
		setTitle(strTitle);
		
		DisplayMetrics dm = new DisplayMetrics();   
	    getWindowManager().getDefaultDisplay().getMetrics(dm);   
	    //得到屏幕宽度   
	    nScreenWidth = dm.widthPixels;
	    //得到屏幕高度
	    nScreenHeight = dm.heightPixels;
	    
	    nScale = dm.density;
	    
	    imgPhoto = (ImageView)findViewById(R.id.imageViewZl);
	    imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup.LayoutParams para; 
		        para = v.getLayoutParams();

				// Keeps the aspect ratio at full screen width. Example: a 300x200 view at density
				// 2 on a 1080-wide screen gives 600x400, xs = 600/1080 ≈ 0.556, height 400/0.556 ≈
				// 720, which equals 200*1080/300.
				int nImgWidth = (int) (imgPhoto.getWidth() * nScale);
				int nImgHeight = (int) (imgPhoto.getHeight() * nScale);
				// A zero view width makes xs zero, so the float division yields infinity or NaN,
				// which the int cast turns into Integer.MAX_VALUE or 0.
				float xs = (float) nImgWidth / (float) nScreenWidth;
				nImgHeight = (int)(nImgHeight / xs);
				
		        para.width = nScreenWidth;
		         
		        para.height = nImgHeight;
		        v.setLayoutParams(para);
			}
		});
        
        //返回键
        Button buttonClose = (Button) findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				return;
			}
		});
        
        mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// Only code 1, sent by the download thread, is handled; any other code goes
    			// straight to the superclass.
    			switch (msg.what) {
    			case 1:
    				if (waitDialog != null) {
    					waitDialog.cancel();
    				}
    				// obj is null when getFileUri failed or rejected the path; otherwise its
    				// string form is a file Uri that setImageURI decodes.
    				if (msg.obj != null) {
    					imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
    				}
    				else {
    					Toast.makeText(BrowActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
    				}
    				break;
    			default:
    				break;
    			}
    			super.handleMessage(msg);
    		}
    	};
    	// An empty Fj_url skips both the wait dialog and the thread, so the image view keeps
    	// whatever the layout gives it.
    	if (!strFj_url.equals("")) {
    		//等待消息框
    		AlertDialog.Builder build = new AlertDialog.Builder(this);
    		build.setMessage("正在获取数据，请稍候....!");
    		waitDialog =  build.create();
    		waitDialog.show();
    		//创建线程下载图片
    		new Thread() {
    			@Override
    			public void run() {
		            Message msg = new Message();
		            msg.what = 1;
		            // getFileUri runs here, so the network and file work stays off the UI
		            // thread.
		            msg.obj = getFileUri(strFj_url, strFj_name);
    	
    				// sendMessage queues the result for the UI thread; the worker itself never
    				// touches a view.
    				mHandler.sendMessage(msg);
    			}
    		}.start();
    	}
        TextView textViewZl = (TextView)findViewById(R.id.textViewZl);
        // Message is parsed as HTML markup, so tags in it become styling rather than literal text.
        textViewZl.setText(Html.fromHtml(strMessage));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated R.menu.main show.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Resolves both paths canonically, so '..' segments and symlinks are followed before
	 * comparing. The target counts as inside only if it equals base or starts with base plus a
	 * separator, so a sibling such as wuyequan2 fails. An IOException counts as outside, and
	 * getFileUri then returns null.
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
	//创建一个返回文件的方法：把下载的文件放到特定目录下，要下载也检查特定目录如果有就不下载，没有就下载
  	public Uri getFileUri(String url,String filename){
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File dirFile = new File(strDir + "/wuyequan/" + strFj_dir);
			File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
			File baseDir = new File(strDir + "/wuyequan");
			// The file is checked as well as the folder, because filename could itself contain
			// '..' and step out of the folder.
			if(!isInsideDir(baseDir, dirFile) || !isInsideDir(baseDir, file))
			{
				return null;
			}
			if(!dirFile.exists())
			{
				// The result of mkdirs is not checked; if it fails, opening the output stream
				// throws and the catch returns null.
				dirFile.mkdirs();
			}
			
			//判断文件是否存在本地
			if(file.exists())
			{
				// An existing file is reused as is, with no size or freshness check.
				uri = Uri.fromFile(file);
			}
			else
			{
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					// Only the connect phase is bounded, at 5000 ms; the reads below use the
					// connection's default.
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					
					int len = 0;
					byte[] buffer = new byte[1024];
					// Writes only len bytes per pass, so the last partial 1024-byte buffer adds no
					// stray bytes; read returns -1 at end of stream.
					while((len = is.read(buffer)) != -1)
					{
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();	//下载中断时删除不完整的文件，下次重新下载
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
					Toast.makeText(BrowActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
				}
			});
			uri = null;
		}
		return uri;
  	}
	
}
