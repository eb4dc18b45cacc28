/*
 * Shows one vote item (its HTML message, an optional attachment image and a vote button) and sends
 * the user's choice to the server. onCreate reads login and vote details from the intent extras
 * and starts CheckTp in the background to learn whether this user has already voted. When an
 * attachment URL is given, it also fetches the image through getFileUri on another thread.
 * Background threads reach the UI only through mHandler messages (1 image ready, 3 already voted,
 * 4 not yet voted) or through runOnUiThread. nYtp, written by CheckTp, decides whether the vote
 * button opens the results page in a browser or the choice dialog.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BrowVoteActivity extends Activity {

	String strServerIp;
	String strPlotBh;
	String strBh;
	String strKey;
	String strTitle;
	String strTp_jg;
	String strTp_bh;
	String strTp_id;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	String strMessage;
	String strXzsl;
	String strXzxm;
	/**
	 * Checked state for the multi-choice dialog, indexed like strXmList; cleared in onCreate and
	 * updated on each tick.
	 */
	boolean[] bXmList=new boolean[50];
	/**
	 * Option labels taken from the comma-separated Xzxm extra; for example "A,B,C" gives three
	 * options.
	 */
	String[] strXmList;
	private Handler mHandler;
	
	float nScale;
	int  nScreenWidth;
	int  nScreenHeight;
	/**
	 * Number of options the user must pick. Above 1, the dialog is multi-choice and confirming
	 * demands exactly this many ticks; otherwise it is single-choice.
	 */
	int  nXzsl;
	
	ImageView imgPhoto;
	Dialog waitDialog;
	/**
	 * 1 once CheckTp gets "1" from the server (already voted), else 0; it switches the vote button
	 * between showing results and voting.
	 */
	int nYtp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_vote);
		
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strTitle = bundle.getString("Title");
		strTp_bh = bundle.getString("Tp_bh");
		strTp_id = bundle.getString("Tp_id");
		strMessage=bundle.getString("Message");
		strFj_name=bundle.getString("Fj_name");
		strFj_url=bundle.getString("Fj_url");
		strFj_dir=bundle.getString("Fj_dir");
		strXzxm=bundle.getString("Xzxm");
		strXzsl=bundle.getString("Xzsl");
		strXmList=strXzxm.split(",");
		nXzsl=Integer.parseInt(strXzsl);
		nYtp=0;
		for(int i=0;i<50;++i){
			bXmList[i]=false;
		}
		// Selection that will be sent: the comma-joined labels in multi-choice mode, or one label
		// in single-choice mode; empty until something is picked.
		strTp_jg="";
		this.setTitle(strTitle+"   请选择"+nXzsl+"个");
		DisplayMetrics dm = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		nScreenWidth = dm.widthPixels; 
		nScreenHeight = dm.heightPixels; 
		nScale = dm.density;

		imgPhoto=(ImageView)this.findViewById(R.id.imageViewZl);		
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup.LayoutParams  para;
				para = v.getLayoutParams();
				// Both sides are scaled by density, which cancels in the ratio, so the view ends
				// up screen-wide with its aspect kept. For example, a 200x100 view on an 800-pixel
				// screen becomes 800x400.
				int nImgWidth=(int)(imgPhoto.getWidth()*nScale);
				int nImgHeight=(int)(imgPhoto.getHeight()*nScale);
				float xs=(float)nImgWidth/nScreenWidth;
				nImgHeight=(int)(nImgHeight/xs);
				para.width = nScreenWidth;
				para.height = nImgHeight;
				v.setLayoutParams(para);  
			}
		});
		
		Button buttonClose=(Button)this.findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Button buttonTp=(Button)this.findViewById(R.id.buttonTp);
		buttonTp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Someone who has already voted gets the server's results page in the browser
				// instead of the dialog.
				if(nYtp==1){
					String strUrl=strServerIp+"/votejgAction!MobileTj.action?id="+strTp_id+"&plotbh="+strPlotBh;
			        Intent intent=new Intent();
			        intent.setData(Uri.parse(strUrl));//Url 就是你要打开的网址
			        intent.setAction(Intent.ACTION_VIEW);
			        startActivity(intent); //启动浏览器
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(BrowVoteActivity.this);
					builder.setTitle("请选择"+nXzsl+"个");
					builder.setIcon(android.R.drawable.ic_dialog_info);		
					// The required count picks the dialog type; single choice starts with nothing
					// checked (index -1).
					if(nXzsl>1){
						builder.setMultiChoiceItems(strXmList,bXmList, new DialogInterface.OnMultiChoiceClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Only records the tick; counting and joining wait until the
								// confirm button.
								bXmList[which]=isChecked;
							}
						});
					}else{
						//不预选项目：点选前提交的选择为空，与显示一致
						strTp_jg="";
						builder.setSingleChoiceItems(strXmList, -1,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								strTp_jg=strXmList[which];
							}
						});
					}
					builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){
							// Joins the ticked labels in list order and counts them. For example,
							// with A and C ticked, strTp_jg is "A,C" and nXz is 2; if nXzsl is 3,
							// a warning appears and nothing is sent.
							if(nXzsl>1){
								strTp_jg="";
								int nXz=0;
								for(int i=0;i<strXmList.length;++i){
									if(bXmList[i]){
										if(nXz<1){
											strTp_jg=strXmList[i];
										}else{
											strTp_jg=strTp_jg+","+strXmList[i];
										}
										nXz++;
									}
								}
								if(nXz!=nXzsl){
									AlertDialog.Builder builder=new AlertDialog.Builder(BrowVoteActivity.this);
									builder.setTitle("提示")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage("选择项目数量应为:"+nXzsl+"个")
									.setPositiveButton("确定", null)
									.create().show();
									return;
								}
							}
							// Form fields for the save request; in single-choice mode, confirming
							// without a pick sends an empty xzxm.
							final List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("bh", strTp_bh));
							params.add(new BasicNameValuePair("xzxm", strTp_jg));
							params.add(new BasicNameValuePair("loginbh", strBh));
							params.add(new BasicNameValuePair("plotbh", strPlotBh));
							final String url=strServerIp+"/votejgAction!MobileSave.action";
							// Disabled so the vote is not sent again while the request runs; both
							// the success path and the failure path enable it again.
							buttonTp.setEnabled(false);
							new Thread() {
								public void run() {
									try {
										HttpEntity entity=new UrlEncodedFormEntity(params,"UTF-8");
										HttpPost request=new HttpPost(url);
										request.setEntity(entity);
										HttpClient httpClient = new DefaultHttpClient();
										HttpResponse httpResponse = httpClient.execute(request);
										// The server's reply text is shown word for word in the
										// result dialog, so the server decides what the user
										// reads.
										final String strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
										runOnUiThread(new Runnable() {
											public void run() {
												if (isFinishing()) return;	//界面已关闭则不再显示对话框
												buttonTp.setEnabled(true);
												AlertDialog.Builder builder = new AlertDialog.Builder(BrowVoteActivity.this);
												builder.setTitle("提示");
												builder.setIcon(android.R.drawable.ic_dialog_info);
												builder.setMessage(strResult);
												builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												builder.create().show();
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
										// Any error in building, sending or reading the request
										// ends here, and the user sees a retry toast.
										runOnUiThread(new Runnable() {
											public void run() {
												buttonTp.setEnabled(true);
												Toast.makeText(BrowVoteActivity.this, "投票失败，请重试!", Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}.start();
						}
					});
					builder.setNegativeButton("取  消",null);
					builder.create().show();
				}
			}
		});

		// Runs on the UI thread; the background threads use it to touch views: 1 delivers the
		// image Uri or null, 2 closes the screen, 3 and 4 set the button text from the vote check.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if(waitDialog!=null){
						waitDialog.cancel();
					}
					if(msg.obj!=null){
						imgPhoto.setImageURI(Uri.parse(msg.obj.toString()));
					}else{
						Toast.makeText(BrowVoteActivity.this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					finish();
					break; 
				case 3:
					setTitle(strTitle+"   您已投过票!");
					buttonTp.setText("投票结果");
					break;
				case 4:
					buttonTp.setText("投  票");
					break;
				}
				// Unknown codes fall through the switch and are only handed on.
				super.handleMessage(msg);
			}
		};	
		
		// Runs at the same time as the attachment download; the two report through separate
		// message codes, so their order does not matter.
		CheckTp();
		
		// An empty URL means no attachment. The wait dialog stays up until message 1 cancels it.
		if(!strFj_url.equals("")){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("正在获取数据，请稍候....!");
			waitDialog=builder.create();
			waitDialog.show();
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					// Called here on a worker thread because it may download over the network; the
					// result is a file Uri, or null on any failure.
					msg.obj =  getFileUri(strFj_url,strFj_name);  
					mHandler.sendMessage(msg);
				}
		    }.start();
		}
		TextView textViewZl=(TextView)this.findViewById(R.id.textViewZl);
		// The message is HTML and is rendered as styled text.
		textViewZl.setText(Html.fromHtml(strMessage));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Asks the server whether this user has already voted on this item and posts message 3 (voted)
	 * or 4 (not voted) to mHandler, setting nYtp to match.
	 */
	public void CheckTp(){
	    new Thread(){
	    	public void run() {
	    		try {
					String url=strServerIp+"/votejgAction!MobileCheckTp.action?plotbh="+strPlotBh+"&loginbh="+strBh+"&bh="+strTp_bh;
					HttpGet request = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient(); 
					HttpResponse httpResponse = httpClient.execute(request);  
					String strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					// Only the exact reply "1" counts as voted; any other text counts as not
					// voted.
					if(strResult.equals("1")){
						nYtp=1;
						mHandler.sendEmptyMessage(3);
					}else{
						nYtp=0;
						mHandler.sendEmptyMessage(4);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
	        }
	    }.start();	
	}
	
	 /**
	  * Tells whether target resolves to base or somewhere beneath it, after resolving ".." and
	  * links. For example, base /sdcard/wuyequan with target /sdcard/wuyequan/../x resolves to
	  * /sdcard/x and returns false. Adding the separator stops /sdcard/wuyequan2 from passing as a
	  * child. A path that cannot be resolved counts as outside.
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
	  * Returns a Uri for the local copy of the attachment at external/wuyequan/strFj_dir/filename.
	  * If that file already exists it is used as is; otherwise it is downloaded there first.
	  * Returns null if storage is not mounted, if the path leaves wuyequan, or if the download
	  * fails.
	  */
	 public Uri getFileUri(String url,String filename){
	       Uri imageUri = null;  
	       String strDir=Environment.getExternalStorageDirectory().getPath();
	       String status = Environment.getExternalStorageState();
	       if (status.equals(Environment.MEDIA_MOUNTED)){
		        // 创建文件夹
		        File dirFile=new File(strDir+"/wuyequan/"+strFj_dir);
		        File file = new File(strDir+"/wuyequan/"+strFj_dir+ "/"+filename);
		        // Both the folder and the file must stay inside their parents, so names containing
		        // ".." cannot write anywhere else.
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
			            // Only the connection phase has a 5-second limit.
			            conn.setConnectTimeout(5000);  
			            //设置是否从httpUrlConnection读入，默认为true  
			            conn.setDoInput(true);  
			            conn.connect();  
			            InputStream is = conn.getInputStream();
			            //文件输出流
		                FileOutputStream fos = new FileOutputStream(file);
			            int len=0;
			            byte[] buffer=new byte[1024];
			            // Copies 1 KB at a time until read returns -1 at the end of the stream.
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
		                Toast.makeText(BrowVoteActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		            }
		        });
		    }
		    // Stays null on every path except the cached-file path and a finished download.
		    return imageUri;
		}
	 
  
}
