/*
 * Shows one record passed in through intent extras as read-only text and reports one of two
 * outcomes to the caller through setResult before finishing. The delete button asks for
 * confirmation and returns Rb 1. The Sp button opens SetSpActivity with request code 100, and when
 * that returns RESULT_OK, onActivityResult returns Rb 2 with the Spjg and Mansp it received. Which
 * buttons show depends on the Spjg and Mansp extras, the logged-in name and the Right_D and
 * Right_T flags. getFileUri stands apart from this flow: it returns a file Uri on external storage
 * and downloads the file first when it is missing.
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
import android.view.View;
import android.widget.Button;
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

public class BrowFkdgActivity extends Activity {
	TextView textTitle;
	ImageView imgPhoto;
	float nScale;
	int nScreenWidth, nScreenHeight;
	private Handler mHandler;
	Dialog waitDialog;
	/**
	 * getFileUri uses strFj_dir as the folder name under wuyequan.
	 */
	String strFj_url, strFj_name, strFj_dir;
	/**
	 * All are copied from the launching intent in onCreate. ServerIp, the Login_ values, Rec_Id
	 * and Right_S are forwarded unchanged to SetSpActivity, and strName is compared with Mansp.
	 */
	String strServerIp, strBh, strName, strKey,
		   strPlotBh, strId, strRight_S, strRight_D, strRight_T;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_fkdg);
		
		//取上级调用传来的参数
		Bundle bundle = this.getIntent().getExtras();
		// getExtras returns null when the intent has no extras, so the caller must supply them.
		// Right_D and Right_T are later compared with equals, so they must not be missing.
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strId = bundle.getString("Rec_Id");
		strRight_S = bundle.getString("Right_S");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
		
		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("付款单");
		
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED, so closing is
				// distinguishable from delete or approval.
				finish();				
			}
		});

		ImageButton buttonDel = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonDel.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				//提醒
		    	AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowFkdgActivity.this);
		    	builderCheck.setTitle("提示");
		    	builderCheck.setIcon(android.R.drawable.ic_dialog_info);
		    	builderCheck.setMessage("确认删除吗?");
		    		
				builderCheck.setPositiveButton("是", new DialogInterface.OnClickListener() {
	    	    	public void onClick(DialogInterface dialog, int which) {
	    	    		dialog.dismiss(); 
	    	    		//返回值
						Intent  intent = new Intent();
						Bundle bundle = new Bundle();
		    			
						bundle.putString("Rb", "1");  //操作标志  1-删除  2-审批
						// Spjg and Spbz go back as empty strings, so the caller reads non-null
						// values for them on delete.
						bundle.putString("Spjg", "");
						bundle.putString("Spbz", "");
						
						intent.putExtras(bundle);
						// setResult must run before finish so that the result is delivered when
						// this activity closes.
						setResult(RESULT_OK, intent);
			    	    
						finish();
	    	    	}
				});
					
				// A null listener makes the negative button only close the dialog.
				builderCheck.setNegativeButton("否",null);
					
				AlertDialog dialogCheck=builderCheck.create();  
				dialogCheck.show();  
			}
		});

		Button buttonSp = (Button) findViewById(R.id.buttonSp);
		buttonSp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//审批流程界面
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				bundle.putString("ServerIp", strServerIp);
				bundle.putString("Login_PlotBh", strPlotBh);
				bundle.putString("Login_Bh", strBh);
				bundle.putString("Login_Name", strName);
				bundle.putString("Rec_Id", strId);
				bundle.putString("Mkbh", "4");   //模块编号  4-付款单
				bundle.putString("Right_S", strRight_S);

				intent.putExtras(bundle);
				intent.setClass(BrowFkdgActivity.this, SetSpActivity.class);
				// Request code 100 is the one onActivityResult checks, so changing it here alone
				// would leave the SetSpActivity result ignored.
				startActivityForResult(intent, 100);
			}
		}); 
		
		TextView textViewBh = (TextView) findViewById(R.id.textViewBh);
		// trim() needs each of Bh through Spjg to be present. Rqzd and Bz are concatenated
		// untrimmed, so a missing one shows as the text null.
		textViewBh.setText(bundle.getString("Bh").trim());
		
		TextView textViewXm = (TextView) findViewById(R.id.textViewXm);
		textViewXm.setText(bundle.getString("Xm").trim());
		
		TextView textViewSkdw = (TextView) findViewById(R.id.textViewSkdw);
		textViewSkdw.setText(bundle.getString("Skdw").trim());

		TextView textViewJe = (TextView) findViewById(R.id.textViewJe);
		textViewJe.setText(bundle.getString("Je").trim());
		
		TextView textViewManzd = (TextView) findViewById(R.id.textViewManzd);
		textViewManzd.setText(bundle.getString("Manzd").trim());
		
		TextView textViewMansp = (TextView) findViewById(R.id.textViewMansp);
		textViewMansp.setText(bundle.getString("Mansp").trim());
		
		TextView textViewSpjg = (TextView) findViewById(R.id.textViewSpjg);
		textViewSpjg.setText(bundle.getString("Spjg").trim());

		TextView textViewRqzd = (TextView) findViewById(R.id.textViewRqzd);
		textViewRqzd.setText("提交日期:" + bundle.getString("Rqzd"));
		
		TextView textViewBz = (TextView) findViewById(R.id.textViewBz);
		// The four spaces indent the first line of the displayed text.
		textViewBz.setText("    " + bundle.getString("Bz"));
		
		TextView textViewSpbz = (TextView) findViewById(R.id.textViewSpbz);
		textViewSpbz.setText(bundle.getString("Spbz"));
		
		// The untrimmed values drive the visibility checks, so a Spjg with surrounding spaces
		// fails the equals test even though its trimmed form is displayed.
		String strSpjg = bundle.getString("Spjg");
		String strSpbz = bundle.getString("Spbz");
		String strMansp = bundle.getString("Mansp");
		
		// The Sp button shows only when both conditions hold. For example, if Mansp equals strName
		// but Spjg differs from the literal, the button is INVISIBLE and still takes up its space.
		if (strSpjg.equals("待批") && strMansp.equals(strName))
			buttonSp.setVisibility(View.VISIBLE);
		else
			buttonSp.setVisibility(View.INVISIBLE);
					
		//删除按钮,与权限、审批情况有关
		if (strRight_D.equals("0") || !strSpbz.equals(""))
			buttonDel.setVisibility(View.GONE);
		
		// This check runs last, so a Right_T of "0" hides the Sp button even after the previous
		// test made it visible.
		if (strRight_T.equals("0"))
			buttonSp.setVisibility(View.INVISIBLE);
		
	}

	//下载图片存放SDCARD,返回其Uri
	public Uri getFileUri(String url, String filename) {

		// Stays null when storage is not mounted or the download throws, so callers must check the
		// result for null.
		Uri uri = null;

		String strDir = Environment.getExternalStorageDirectory().getPath();
		
		//1. 判断SDCARD
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			//2. 判断文件夹wuyequan
			File dirFile = new File(strDir + "/wuyequan/" + strFj_dir);
			// mkdirs also creates any missing parent folders.
			if (!dirFile.exists())
				dirFile.mkdirs();
			//3-1. 判断存放图片文件
			File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
			// An existing file with this name is returned without contacting the server.
			if (file.exists()){
				uri = Uri.fromFile(file);
			} else {
				try {
					URL myFileUrl = new URL(url); 
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection(); 
					// 5*1000 ms is a 5-second limit that applies only to establishing the
					// connection.
					conn.setConnectTimeout(5*1000);
					conn.setDoInput(true);
					conn.connect();
					//3-2.读取URL图象存放SDCARD
					InputStream is = conn.getInputStream(); 
					FileOutputStream fos = new FileOutputStream(file);
					// The file is copied in chunks of up to 1024 bytes. Only len bytes are written
					// on each pass, so a short final read of, say, 300 bytes writes exactly 300.
					// read returns -1 at the end of the stream.
					byte[] buffer = new byte[1024]; 
					int len = 0; 
					while ((len = is.read(buffer)) != -1) { 
					     fos.write(buffer, 0, len); 
					}
					is.close();
					fos.close();
					// The Uri is set only after both streams close without error, so a failed
					// download leaves it null.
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


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful SetSpActivity result is handled. On a cancel, this screen stays open.
		if (resultCode==RESULT_OK && requestCode==100) {
    	    Bundle b = data.getExtras();
    	    String strSpjg = b.getString("Spjg");
    	    String strMansp = b.getString("Mansp");

			//返回值
    	    Intent  intent = new Intent();
    	    Bundle bundle = new Bundle();
    	    
    	    // Rb 2 passes on the Spjg and Mansp values that SetSpActivity returned, so the caller
    	    // can update its copy of the record.
    	    bundle.putString("Rb", "2");
			bundle.putString("Spjg", strSpjg);
			bundle.putString("Mansp", strMansp);
		    	        
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		    	    
			finish();
		}
		// super is called for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
