/*
 * Shows one record from intent extras and lets the user either delete it or enter a Slbz note,
 * reporting the choice through setResult and then finishing. Delete returns Rb 1 with an empty
 * Slbz. The Sl button opens a multi-line input dialog and, on confirm, returns Rb 2 with the typed
 * text. A blank Mansl extra does three things: it sets one of two fixed labels in textViewSl,
 * hides the Slbz block and keeps the Sl button available. The Right_D and Right_T flags can hide
 * buttons as well. getFileUri is a separate helper that downloads a file to external storage and
 * caches it there.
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
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class BrowFwsqActivity extends Activity {
	TextView textTitle;
	ImageView imgPhoto;
	float nScale;
	int nScreenWidth, nScreenHeight;
	private Handler mHandler;
	Dialog waitDialog;
	String strFj_url, strFj_name, strFj_dir;
	String strServerIp, strBh, strName, strKey,
		   strPlotBh, strId, strRight_D, strRight_T;
	/**
	 * Holds the text typed in the Sl dialog, which is returned to the caller as Slbz.
	 */
	String strSlbz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_fwsq);
		
		//取上级调用传来的参数
		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras, and Right_D and Right_T must be present, because both are
		// later compared with equals.
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strId = bundle.getString("Rec_Id");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("服务请求");
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();				
			}
		});

		ImageButton buttonDel = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonDel.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提醒
		    	AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowFwsqActivity.this);
		    	builderCheck.setTitle("提示");
		    	builderCheck.setIcon(android.R.drawable.ic_dialog_info);
		    	builderCheck.setMessage("确认删除吗?");
		    		
				builderCheck.setPositiveButton("是", new DialogInterface.OnClickListener() {
	    	    	public void onClick(DialogInterface dialog, int which) {
	    	    		dialog.dismiss(); 
	    	    		//返回值
						Intent  intent = new Intent();
						Bundle bundle = new Bundle();
		    			
						bundle.putString("Rb", "1");  //操作标志  1-删除  2-受理
						// An empty Slbz keeps the delete result's Slbz non-null for the caller.
						bundle.putString("Slbz", "");
						
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
			    	    
						finish();
	    	    	}
				});
					
				builderCheck.setNegativeButton("否",null);
					
				AlertDialog dialogCheck=builderCheck.create();  
				dialogCheck.show();  
			}
		});

		Button buttonSl = (Button) findViewById(R.id.buttonSl);
		buttonSl.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//弹出受理备注输入框
				EditText editBz = new EditText(BrowFwsqActivity.this);
			    // The known id lets the confirm handler look the field up again through the
			    // dialog.
			    editBz.setId(R.id.editTextFind);
			    // The multi-line flag, setSingleLine(false) and no horizontal scrolling together
			    // let the note wrap over several lines. Gravity.TOP starts the text at the top of
			    // the field.
			    editBz.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			    editBz.setGravity(Gravity.TOP );
			    editBz.setSingleLine(false);
			    editBz.setHorizontallyScrolling(false);
					    
			    AlertDialog.Builder builderBz = new AlertDialog.Builder(BrowFwsqActivity.this);  
			    builderBz.setTitle("请输入受理备注");
			    builderBz.setIcon(android.R.drawable.ic_dialog_info); 
			    builderBz.setView(editBz);
				    	
				//确定
			    builderBz.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// findViewById on the dialog searches its content, which includes the view
		    			// passed to setView.
		    			EditText editBz = (EditText)((AlertDialog)dialog).findViewById(R.id.editTextFind);
		    			// An empty note is accepted and returned as an empty Slbz.
		    			strSlbz  = editBz.getText().toString();
		    			dialog.dismiss(); 
		    			    			
		    			//返回值
						Intent  intent = new Intent();
						Bundle bundle = new Bundle();
			    			    	    
						bundle.putString("Rb", "2");  //操作标志  1-删除  2-受理
						bundle.putString("Slbz", strSlbz);
						
						intent.putExtras(bundle);
						// setResult comes before finish so that the Rb 2 result reaches the
						// caller.
						setResult(RESULT_OK, intent);
					    	    
						finish();
				    }
				});
			    // A null listener makes cancel only close the dialog and keep this screen open.
			    builderBz.setNegativeButton("取  消",null);
			    builderBz.create().show();  
			}
		});
		
		// trim() needs Mansl to be present. A value of only spaces, such as "  ", trims to empty
		// and is treated the same as a blank Mansl.
		String strMansl = bundle.getString("Mansl").trim();
		TextView textViewSl = (TextView) findViewById(R.id.textViewSl);
		if (strMansl.equals(""))
			textViewSl.setText("否");
		else
			textViewSl.setText("是");
		
		TextView textViewBh = (TextView) findViewById(R.id.textViewBh);
		// Unlike Mansl, these values are not trimmed. Sqinfo and Slbz are concatenated, so a
		// missing one shows as the text null.
		textViewBh.setText(bundle.getString("Bh"));
		
		TextView textViewSqdw = (TextView) findViewById(R.id.textViewSqdw);
		textViewSqdw.setText(bundle.getString("Sqdw"));

		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("提交日期:" + bundle.getString("Rqzd"));
		
		TextView textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		textViewInfo.setText("    " + bundle.getString("Sqinfo"));

		TextView textViewSlbz = (TextView) findViewById(R.id.textViewSlbz);
		textViewSlbz.setText("    " + bundle.getString("Slbz"));
		
		LinearLayout layoutSlbz = (LinearLayout) findViewById(R.id.layoutSlbz);
		// When Mansl is blank, the Slbz block is set to GONE and gives up its space. Otherwise the
		// Sl button is INVISIBLE and keeps its space.
		if (strMansl.equals("")) {
			//隐藏受理备注项
			layoutSlbz.setVisibility(View.GONE); 
			buttonSl.setVisibility(View.VISIBLE);
		} else 
			buttonSl.setVisibility(View.INVISIBLE);
					
		//删除按钮,与权限、受理情况有关
		if (strRight_D.equals("0") || !strMansl.equals(""))
			buttonDel.setVisibility(View.GONE);
		
		// This check runs last, so a Right_T of "0" hides the Sl button even when Mansl is blank.
		if (strRight_T.equals("0"))
			buttonSl.setVisibility(View.INVISIBLE);
		
	}

	//下载图片存放SDCARD,返回其Uri
	public Uri getFileUri(String url, String filename) {

		// Returned as null when storage is not mounted or the download throws.
		Uri uri = null;

		String strDir = Environment.getExternalStorageDirectory().getPath();
		
		//1. 判断SDCARD
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//2. 判断文件夹wuyequan
			File dirFile = new File(strDir + "/wuyequan/" + strFj_dir);
			if (!dirFile.exists())
				dirFile.mkdirs();
			//3-1. 判断存放图片文件
			File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
			// A file that already exists is reused without a download.
			if (file.exists()){
				uri = Uri.fromFile(file);
			} else {
				try {
					URL myFileUrl = new URL(url); 
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection(); 
					// The 5000 ms timeout applies only to connecting.
					conn.setConnectTimeout(5*1000);
					conn.setDoInput(true);
					conn.connect();
					//3-2.读取URL图象存放SDCARD
					InputStream is = conn.getInputStream(); 
					FileOutputStream fos = new FileOutputStream(file);
					// Only len bytes are written per pass, so the last partial chunk is copied
					// exactly.
					byte[] buffer = new byte[1024]; 
					int len = 0; 
					while ((len = is.read(buffer)) != -1) { 
					     fos.write(buffer, 0, len); 
					}
					is.close();
					fos.close();
					// The Uri is set only after a complete copy; the catch path deletes the
					// partial file instead.
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();	//下载中断时删除不完整的文件，下次重新下载
				} 
			}
		} else
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		
		return uri ;
	}

}
