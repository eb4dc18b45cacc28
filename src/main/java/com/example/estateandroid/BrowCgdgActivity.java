/*
 * Fills a purchase-order view from the extras and lets the user delete or approve it. Deletion is
 * confirmed with a yes/no dialog before the result is set. Approval takes two steps: the button
 * starts SetSpActivity with request code 100, and onActivityResult relays its answer to this
 * screen's caller and closes. Button visibility depends on the approval state, the approver's
 * name, and the Right_D and Right_T extras. getFileUri offers a cached download into
 * wuyequan/Fj_dir on external storage.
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

/**
 * Shows one purchase order. Delete returns Rb "1" with an empty Spjg and Spbz. Approval opens
 * SetSpActivity and passes back its Spjg and Mansp as Rb "2".
 */
public class BrowCgdgActivity extends Activity {
	String strServerIp;
	String strBh;
	String strName;
	String strKey;
	String strPlotBh;
	String strId;
	/**
	 * Has no effect on visibility here; it is only forwarded to SetSpActivity.
	 */
	String strRight_S;
	String strRight_D;
	String strRight_T;
	String strFj_name;
	String strFj_url;
	String strFj_dir;
	float nScale;
	int nScreenWidth;
	int nScreenHeight;
	ImageView imgPhoto;
	TextView textTitle;
	
	private Handler mHandler;
	Dialog waitDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_cgdg);
		
		// Precondition: extras exist, and Bh, Gsmc, Je, Manzd, Mansp, Spjg and Spbz are non-null,
		// because they are trimmed or compared below.
		Bundle bundle = getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strId = bundle.getString("Rec_Id");
		strRight_S = bundle.getString("Right_S");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
         
		//主标题
        textTitle = (TextView)findViewById(R.id.textTitle);
        textTitle.setText("采购单");
        
        ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
        buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				return;
			}
		});
        
        ImageButton buttonDel = (ImageButton)findViewById(R.id.imageButtonRight);
        buttonDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//弹出确认框
				AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowCgdgActivity.this);
				builderCheck.setTitle("提示");
				builderCheck.setIcon(android.R.drawable.ic_dialog_info);
				builderCheck.setMessage("确认删除吗?");
				builderCheck.setPositiveButton("是", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							//关闭窗体返回参数
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("Rb", "1");
					 		bundle.putString("Spjg", "");
					 		bundle.putString("Spbz", "");
					 		intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
							return;
						}
	    	    });
				builderCheck.setNegativeButton("否",null);
				builderCheck.create().show();
			}
		});
        
        Button buttonSp = (Button) findViewById(R.id.buttonSp);
        buttonSp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//审批：进入审批界面
            	Intent intent = new Intent();
            	Bundle bundle = new Bundle();
            	// SetSpActivity receives the session extras, the record id, Right_S and a fixed
            	// Mkbh string.
            	bundle.putString("ServerIp", strServerIp);
            	bundle.putString("Login_PlotBh", strPlotBh);
            	bundle.putString("Login_Bh", strBh);
            	bundle.putString("Login_Name", strName);
            	bundle.putString("Rec_Id", strId);
            	bundle.putString("Mkbh", "70");
            	bundle.putString("Right_S", strRight_S);
	 			intent.putExtras(bundle);
	 			intent.setClass(BrowCgdgActivity.this, SetSpActivity.class);
				// onActivityResult matches request code 100 to recognise this answer.
				startActivityForResult(intent,100);
				return;
			}
        });
        
        TextView textViewBh = (TextView) findViewById(R.id.textViewBh);
        // The labels show trimmed values, while the visibility checks further down use the raw
        // extras.
        textViewBh.setText(bundle.getString("Bh").trim());
        
        TextView textViewGsmc = (TextView) findViewById(R.id.textViewGsmc);
        textViewGsmc.setText(bundle.getString("Gsmc").trim());
        
        TextView textViewJe = (TextView) findViewById(R.id.textViewJe);
        textViewJe.setText(bundle.getString("Je").trim());
        
        TextView textViewManzd = (TextView) findViewById(R.id.textViewManzd);
        textViewManzd.setText(bundle.getString("Manzd").trim());
        
        TextView textViewMansp = (TextView) findViewById(R.id.textViewMansp);
        textViewMansp.setText(bundle.getString("Mansp").trim());
        
        TextView textViewSpjg = (TextView) findViewById(R.id.textViewSpjg);
        textViewSpjg.setText(bundle.getString("Spjg").trim());
        
        TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
        textViewRqzd.setText("提交日期:" + bundle.getString("Rqzd"));

        TextView textViewCginfo = (TextView)findViewById(R.id.textViewCginfo);
        textViewCginfo.setText("    " + bundle.getString("Cginfo"));   
        
        TextView textViewSpbz = (TextView)findViewById(R.id.textViewSpbz);
        textViewSpbz.setText(bundle.getString("Spbz"));  
        
        //待批且审批人为当前操作员时才显示审批按钮
        String strSpjg = bundle.getString("Spjg");
        String strSpbz = bundle.getString("Spbz");
        String strMansp = bundle.getString("Mansp");
        // The approver must equal Login_Name exactly, including case and spacing.
        if (strSpjg.equals("待批") && strMansp.equals(strName))
        {
        	buttonSp.setVisibility(View.VISIBLE);
        }
        else
        {
        	buttonSp.setVisibility(View.INVISIBLE);
        }
        //当前操作员没有删除权限，或者审批备注不为空
        if (strRight_D.equals("0") || !strSpbz.equals(""))
        {
        	buttonDel.setVisibility(View.GONE);
        }
        // Checked last, so a "0" here hides the approve button even when the pending-and-approver
        // test showed it.
        if (strRight_T.equals("0"))
        {
        	buttonSp.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Canonical-path containment test: the target must equal base or sit under base plus a
	 * separator. A failure to resolve counts as outside.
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
  	public Uri getFileUri(String url, String filename)
  	{
		String strDir = Environment.getExternalStorageDirectory().getPath();
		Uri uri;
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File dirFile = new File(strDir + "/wuyequan/" + strFj_dir);
			File file = new File(strDir + "/wuyequan/" + strFj_dir + "/" + filename);
			File baseDir = new File(strDir + "/wuyequan");
			// The file is checked as well as the folder, so a filename with '..' segments is
			// caught.
			if(!isInsideDir(baseDir, dirFile) || !isInsideDir(baseDir, file))
			{
				return null;
			}
			if(!dirFile.exists())
			{
				dirFile.mkdirs();
			}
			
			//判断文件是否存在本地
			if(file.exists())
			{
				uri = Uri.fromFile(file);
			}
			else
			{
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
					conn.setConnectTimeout(5000);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					
					int len = 0;
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks, writing only the len bytes actually read; -1
					// ends the loop.
					while((len = is.read(buffer)) != -1)
					{
						fos.write(buffer, 0, len);
					}
					is.close();
					fos.close();
					uri = Uri.fromFile(file);
				} catch (IOException e) {
					// A malformed url lands here too, since MalformedURLException is an
					// IOException.
					e.printStackTrace();
					file.delete();	//下载中断时删除不完整的文件，下次重新下载
					uri = null;
				}
			}
		}
		else
		{
			// The Toast is shown directly, so this branch expects to run on a thread with a
			// Looper, such as the UI thread.
			Toast.makeText(this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
			uri = null;
		}
		return uri;
  	}
  	
  //返回信息处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK with request code 100 is acted on. A cancelled SetSpActivity or any other
		// code falls through to the superclass, and this screen stays open.
		switch(resultCode)
		{
			case RESULT_OK:
				if (requestCode == 100)
				{
					//审批: 返回参数,审批结果和审批人
					Bundle b = data.getExtras();
					String strSpjg = b.getString("Spjg");
					String strMansp = b.getString("Mansp");
					//关闭窗体返回参数
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("Rb", "2");
			 		bundle.putString("Spjg", strSpjg);
			 		bundle.putString("Mansp", strMansp);
			 		intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					return;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
