/*
 * Shows one complaint record taken from intent extras and lets the user delete or accept it. Both
 * actions end the activity with RESULT_OK and a result intent. Its Rb extra is "1" for delete or
 * "2" for accept, and its Slbz extra holds the acceptance note. Button visibility depends on
 * whether Mansl is empty, meaning not yet accepted, and on the Right_D and Right_T flags. The
 * class also carries the same storage-folder download helper and path check used by the other
 * viewer screens.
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
import android.view.View.OnClickListener;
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

public class BrowTsdgActivity extends Activity {
	
	String strServerIp="";
	String strBh="";
	String strName="";
	String strKey = "";    // 钥匙
    String strPlotBh = ""; // 小区编号
    String strId = "";
    /**
     * A value of "0" hides the delete button.
     */
    String strRight_D = "";
    /**
     * A value of "0" hides the accept button, overriding the Mansl-based visibility set before it.
     */
    String strRight_T = "";
    /**
     * Filled from the note dialog on confirm and returned to the caller as Slbz.
     */
    String strSlbz = "";
	
	TextView textTitle;
	
	Dialog waitDialog;
	
	ImageView imgPhoto;
	int nScreenWidth;
	int nScreenHeight;
	float nScale;
	String strFj_url;
    String strFj_name;
    String strFj_dir;
    
    private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_tsdg);
		
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
        strBh = bundle.getString("Login_Bh");
		strName = bundle.getString("Login_Name");
        strKey = bundle.getString("Login_Key");
        strPlotBh = bundle.getString("Login_PlotBh");
        strId = bundle.getString("Rec_Id");
        strRight_D = bundle.getString("Right_D");
        strRight_T = bundle.getString("Right_T");
        
        textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText("投诉单");
		
		//关闭
		ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowTsdgActivity.this.finish();				
			}
		});
		//删除
		ImageButton buttonDel = (ImageButton)findViewById(R.id.imageButtonRight);
		// Shows a confirmation dialog first. Only the positive button returns a result; the
		// negative button has a null listener, so it just closes the dialog and leaves the
		// activity open.
		buttonDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builderCheck=new AlertDialog.Builder(BrowTsdgActivity.this);
				builderCheck.setTitle("提示");
				builderCheck.setIcon(android.R.drawable.ic_dialog_info);
				builderCheck.setMessage("确认删除吗?");
				builderCheck.setPositiveButton("是", 
						new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
			                	Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// Rb tells the caller which action was taken: "1" here for delete,
								// and "2" in the accept dialog. Slbz is sent empty because delete
								// has no note.
								bundle.putString("Rb", "1");
								bundle.putString("Slbz", "");
								intent.putExtras(bundle);				
								BrowTsdgActivity.this.setResult(RESULT_OK, intent);
								BrowTsdgActivity.this.finish();   	
			                }
			            });
				builderCheck.setNegativeButton("否", null);
				builderCheck.create().show();			
			}
		});
		
		//受理
		Button buttonSl = (Button)findViewById(R.id.buttonSl);
		buttonSl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id lets the positive listener find this same view again through the dialog.
				// Turning off single-line mode and horizontal scrolling makes long notes wrap onto
				// new lines.
				final EditText editBz = new EditText(BrowTsdgActivity.this);
				editBz.setId(R.id.editTextFind);
	            editBz.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	            editBz.setGravity(Gravity.TOP);
	            editBz.setSingleLine(false);
	            editBz.setHorizontallyScrolling(false);
                AlertDialog.Builder builderBz=new AlertDialog.Builder(BrowTsdgActivity.this);
				builderBz.setTitle("请输入受理备注");
				builderBz.setIcon(android.R.drawable.ic_dialog_info);
				builderBz.setView(editBz);
				builderBz.setPositiveButton("确  定", 
								new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                	// The text is read when the button is pressed, and an
					                	// empty note is accepted and returned as an empty Slbz.
					                	EditText editBz = (EditText)((AlertDialog) dialog).findViewById(R.id.editTextFind);
					                	strSlbz = editBz.getText().toString();
					                	dialog.dismiss();
					                	
					                	Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putString("Rb", "2");
										bundle.putString("Slbz", strSlbz);
										intent.putExtras(bundle);				
										BrowTsdgActivity.this.setResult(RESULT_OK, intent);
										BrowTsdgActivity.this.finish();   	
					                }
					            });
				builderBz.setNegativeButton("取  消", null);
				builderBz.create().show();
			}
		});
		
		// trim is called on the getString result, so Mansl must be supplied or this throws. A
		// value of only spaces, such as "  ", trims to "" and is shown as not accepted.
		String strMansl = bundle.getString("Mansl").trim();   		
        TextView textViewSl = (TextView)findViewById(R.id.textViewSl);
        if(strMansl.equals("")){
        	textViewSl.setText("否");
        }else {
        	textViewSl.setText("是");
        }
        
		// Follows the same rule as Mansl: a missing Mancl throws, and blank text counts as not
		// handled.
		String strMancl = bundle.getString("Mancl").trim();   		
        TextView textViewCl = (TextView)findViewById(R.id.textViewCl);
        if(strMancl.equals("")){
        	textViewCl.setText("否");
        }else {
        	textViewCl.setText("是");
        }       
        
        TextView textViewBh = (TextView)findViewById(R.id.textViewBh);
        textViewBh.setText(bundle.getString("Bh"));
        
        TextView textViewTsdw = (TextView)findViewById(R.id.textViewTsdw);
        textViewTsdw.setText(bundle.getString("Tsdw"));
        
        TextView textViewTsdx = (TextView)findViewById(R.id.textViewTsdx);
        textViewTsdx.setText(bundle.getString("Tsdx"));
        
        TextView textViewRqzd = (TextView)findViewById(R.id.textViewRqzd);
        // String concatenation turns a missing Rqzd into the literal text "null" rather than
        // failing.
        textViewRqzd.setText("提交日期:"+bundle.getString("Rqzd"));
        
        TextView textViewInfo = (TextView)findViewById(R.id.textViewInfo);
        textViewInfo.setText("    "+bundle.getString("Tsinfo"));
        
        TextView textViewSlbz = (TextView)findViewById(R.id.textViewSlbz);
        // The leading spaces indent the note, and a missing Slbz shows as "null" through
        // concatenation.
        textViewSlbz.setText("    "+bundle.getString("Slbz"));
        
        LinearLayout layoutSlbz = (LinearLayout)findViewById(R.id.layoutSlbz);
        
        // Not yet accepted: the note section is removed and the accept button shown. Already
        // accepted: the button becomes INVISIBLE, so it keeps its space in the layout.
        if(strMansl.equals("")){
        	layoutSlbz.setVisibility(View.GONE);
        	buttonSl.setVisibility(View.VISIBLE);
        }else{
        	buttonSl.setVisibility(View.INVISIBLE);
        }  
        
        // Delete is hidden when the user lacks the right or the record was already accepted. For
        // example, Right_D "1" with Mansl "x" still hides it.
        if(strRight_D.equals("0") || !strMansl.equals("")){
        	buttonDel.setVisibility(View.GONE);
        } 
        
        // Runs after the Mansl check, so Mansl "" with Right_T "0" first sets the button VISIBLE
        // and then INVISIBLE.
        if(strRight_T.equals("0")){
        	buttonSl.setVisibility(View.INVISIBLE);
        } 
        
	}
		
	/**
	 * Resolves <external storage>/wuyequan/<strFj_dir>/<fName>, rejects paths that leave wuyequan,
	 * and creates the folder. It returns an existing file's Uri without downloading, or downloads
	 * the URL into the file first. It returns null on IOException or when storage is not mounted.
	 */
	public Uri getFileUri(String url,String fName) {
		Uri uri=null;
        String strDir = Environment.getExternalStorageDirectory().getPath();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {       			
        	File base_dir = new File(strDir+"/wuyequan");
        	File dirFile = new File(strDir+"/wuyequan/"+strFj_dir);
            File file = new File(strDir+"/wuyequan/"+strFj_dir+"/"+fName);
            // Either path resolving outside the base folder, for instance through "..", ends the
            // method with null before anything is created.
            if (!isInsideDir(base_dir, dirFile) || !isInsideDir(base_dir, file)) {
            	return null;
            }
            if (!dirFile.exists()) {
            	dirFile.mkdirs();
            }
            
	        // An existing file is returned as is, with no size or freshness check.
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

	                // Reached only after the full copy, so an exception leaves uri null.
	                uri = Uri.fromFile(file);  
	            } catch (IOException e) {  
	            	e.printStackTrace();
	            } 	         
	        	 
	        }else{
	        	uri = Uri.fromFile(file); 
	        }
	        
		} else {    
			uri = null;
			Toast.makeText(BrowTsdgActivity.this, "请先安装好SD卡", Toast.LENGTH_LONG).show();
		}    
			
        return uri;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The target passes only if
	 * it equals the base or starts with the base plus a separator, so /x/wuyequan2 does not pass
	 * for base /x/wuyequan. A canonicalisation error counts as outside.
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
	 * Used only as the connect timeout in milliseconds.
	 */
	private final static int TIMEOUT_VALUE = 5000;
	
}
