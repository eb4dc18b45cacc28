/*
 * Shows one repair request from the extras and lets the user delete or accept it, reporting the
 * choice to the caller through setResult before finishing. Delete asks for a yes/no confirmation,
 * then returns Rb "1" with an empty Slbz. Accept asks for a multi-line remark and returns Rb "2"
 * with that text as Slbz. The trimmed Mansl extra tells whether the request is already accepted:
 * empty means not yet. That flag, together with the Right_D and Right_T extras, decides which
 * buttons show. getFileUri and isInsideDir give a cached download into wuyequan/Fj_dir on external
 * storage.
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

public class BrowBxdgActivity extends Activity {
	String strServerIp;
	String strBh;
	String strName;
	String strKey;
	String strPlotBh;
	String strId;
	/**
	 * Set from the accept dialog's text just before it is returned to the caller as Slbz.
	 */
	String strSlbz;
	/**
	 * A value of "0" hides the delete button.
	 */
	String strRight_D;
	/**
	 * A value of "0" hides the accept button, whatever the acceptance state.
	 */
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
		setContentView(R.layout.activity_brow_bxdg);
		
		// Precondition: extras exist, and Mansl and Mancl are non-null because they are trimmed
		// below.
		Bundle bundle = getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
		strKey = bundle.getString("Login_Key");
		strPlotBh = bundle.getString("Login_PlotBh");
		strId = bundle.getString("Rec_Id");
		strRight_D = bundle.getString("Right_D");
		strRight_T = bundle.getString("Right_T");
         
		//主标题
        textTitle = (TextView)findViewById(R.id.textTitle);
        textTitle.setText("报修单");
        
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
				AlertDialog.Builder builderCheck = new AlertDialog.Builder(BrowBxdgActivity.this);
				builderCheck.setTitle("提示");
				builderCheck.setIcon(android.R.drawable.ic_dialog_info);
				builderCheck.setMessage("确认删除吗?");
				builderCheck.setPositiveButton("是", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rb "1" marks deletion for the caller; Slbz is sent empty because no
							// remark applies.
							dialog.dismiss();
							//关闭窗体返回参数
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("Rb", "1");
					 		bundle.putString("Slbz", "");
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
        
        Button buttonSl = (Button) findViewById(R.id.buttonSl);
        buttonSl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//受理：弹出输入对话框
				final EditText editBz=new EditText(BrowBxdgActivity.this);
				// The id lets the OK listener find this field again through the dialog with
				// findViewById.
				editBz.setId(R.id.editTextFind);
				// The multi-line flag, setSingleLine(false) and no horizontal scrolling together
				// let the remark wrap onto several lines, with text starting at the top.
				editBz.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editBz.setGravity(Gravity.TOP);
				editBz.setSingleLine(false);
				editBz.setHorizontallyScrolling(false);
				AlertDialog.Builder builderBz = new AlertDialog.Builder(BrowBxdgActivity.this);
	            builderBz.setTitle("请输入受理备注");
				builderBz.setIcon(android.R.drawable.ic_dialog_info);
				builderBz.setView(editBz);
				builderBz.setPositiveButton("确  定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog myNewDialog = (AlertDialog) dialog;
							EditText text = (EditText) myNewDialog.findViewById(R.id.editTextFind);
							// Empty input is accepted and returned as an empty Slbz.
							strSlbz = text.getText().toString();
							dialog.dismiss();
							//关闭窗体返回参数
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("Rb", "2");
					 		bundle.putString("Slbz", strSlbz);
					 		intent.putExtras(bundle);
							setResult(RESULT_OK, intent);
							finish();
							return;
						}
				});
				// With a null listener, Cancel only closes the dialog; no result is set and the
				// screen stays open.
				builderBz.setNegativeButton("取  消", null);
				builderBz.create().show();
			}
        });
        
        // trim makes a whitespace-only Mansl count as not accepted: "  " becomes "", so the label
        // shows 否 and the accept button stays available.
        String strMansl = bundle.getString("Mansl").trim();
        TextView textViewSl = (TextView) findViewById(R.id.textViewSl);
        if (strMansl.equals(""))
        {
        	textViewSl.setText("否");
        }
        else
        {
        	textViewSl.setText("是");
        }
        
        // Mancl only switches this label between 是 and 否; no button depends on it.
        String strMancl = bundle.getString("Mancl").trim();
        TextView textViewCl = (TextView) findViewById(R.id.textViewCl);
        if (strMancl.equals(""))
        {
        	textViewCl.setText("否");
        }
        else
        {
        	textViewCl.setText("是");
        }
        
        TextView textViewBh = (TextView)findViewById(R.id.textViewBh);
        textViewBh.setText(bundle.getString("Bh"));

        TextView textViewBxdw = (TextView)findViewById(R.id.textViewBxdw);
        textViewBxdw.setText(bundle.getString("Bxdw"));   
        
        TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
        textViewRqzd.setText("提交日期:" + bundle.getString("Rqzd"));  
        
        TextView textViewInfo = (TextView)findViewById(R.id.textViewInfo);
        // The four leading spaces indent the first line of the text.
        textViewInfo.setText("    " + bundle.getString("Bxinfo"));   
        
        TextView textViewSlbz = (TextView)findViewById(R.id.textViewSlbz);
        textViewSlbz.setText("    " + bundle.getString("Slbz")); 
        
        LinearLayout layoutSlbz = (LinearLayout)findViewById(R.id.layoutSlbz);
        // Not accepted: the remark block is removed (GONE frees its space) and accept is shown.
        // Accepted: accept turns INVISIBLE, which keeps its space in the layout, and the remark
        // stays visible.
        if (strMansl.equals("") )
        {
        	layoutSlbz.setVisibility(View.GONE);
        	buttonSl.setVisibility(View.VISIBLE);
        }
        else
        {
        	buttonSl.setVisibility(View.INVISIBLE);
        }
        //当前操作员没有删除权限，或者受理标志不为空
        if (strRight_D.equals("0") || !strMansl.equals(""))
        {
        	buttonDel.setVisibility(View.GONE);
        }
        // Checked last, so a "0" here overrides the VISIBLE set above. With Mansl empty but
        // Right_T "0", the accept button ends up hidden.
        if (strRight_T.equals("0"))
        {
        	buttonSl.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Canonical-path containment test: the target must equal base or sit under base plus a
	 * separator. A failure to resolve either path counts as outside.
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
					e.printStackTrace();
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
}
