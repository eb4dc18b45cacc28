/*
 * Lets the user write a new post or a reply, with an optional photo, and sends it to the server as
 * a multipart POST. A Pid of "0" means a new post; any other value is a reply. A photo from the
 * camera (request 1) or the gallery (request 2) goes through workPhoto. workPhoto scales and
 * rotates the image, rewrites it to the shared photo.jpg, sets bCaptureOrFile and opens a crop
 * screen (request 303), whose result reloads the preview. The OK handler reads that same file only
 * when bCaptureOrFile is set, checks its size and posts from a background thread. The server's
 * reply text is then shown from the UI thread.
 */
package com.example.estateandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//发贴或回贴
public class SetPostActivity extends Activity {
	EditText editTextTitle;
	EditText editTextMessage;
	ImageView imgPhoto;
	/**
	 * External storage root, read once when the activity is built; every photo path in this class
	 * is this root plus /wuyequan/photo.jpg.
	 */
	String strRootDir = Environment.getExternalStorageDirectory().getPath();
	String strLoginBh;
	String strPlotBh;
	String strPid;
	String strServerIp;
	int nScreenWidth;
	int nScreenHeight;
	float nScale;
	/**
	 * Becomes true only after workPhoto has written the processed image. It then makes the OK
	 * handler apply the size limit and attach the file. Nothing here sets it back, so it stays
	 * true for the activity's lifetime.
	 */
	boolean bCaptureOrFile=false;//拍摄或选择照片

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_post);
		
		// Permits all operations on the main thread, including the file reads, writes and decoding
		// that the click handlers and workPhoto do on the UI thread.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			 .permitAll().build();
			 StrictMode.setThreadPolicy(policy);
			 }
		
		editTextTitle=(EditText)findViewById(R.id.editTextTitle);
		editTextMessage=(EditText)findViewById(R.id.editTextMessage);
		TextView textViewTitle=(TextView)findViewById(R.id.textViewTitle);
		imgPhoto=(ImageView)findViewById(R.id.imageViewPhoto);
		// Only the screen width is used later, as the preview height base: previewHeight =
		// screenWidth × imageHeight / imageWidth.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		nScale=dm.density;
		
		// The extras must be present. Pid in particular is compared with equals here and in the OK
		// handler, so a missing value throws a NullPointerException.
		Bundle b = getIntent().getExtras(); 
		strLoginBh=b.getString("Login_Bh"); 
		strPlotBh=b.getString("Login_PlotBh");
		strServerIp=b.getString("ServerIp");
		strPid=b.getString("Pid");
		// For a reply, the title label and field are hidden and shrunk to 1 px high, so the
		// message area moves up and no title is required.
		if(strPid.equals("0")){
			setTitle("发帖");
		}else{
			setTitle("回帖");
			editTextTitle.setVisibility(View.INVISIBLE);
			editTextTitle.setHeight(1);
			textViewTitle.setVisibility(View.INVISIBLE);
			textViewTitle.setHeight(1);
		}
		
		Button buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	finish();
            } 
        });
		final Button buttonOk=(Button)findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	final String strTitle=editTextTitle.getText().toString();
        		final String strMessage=editTextMessage.getText().toString();
        		// A title is required only for a new post. A reply sends whatever the hidden title
        		// field holds, normally an empty string.
        		if(strPid.equals("0")&&strTitle.equals("")){
        			new  AlertDialog.Builder(SetPostActivity.this) 
        			.setTitle("提示")
        			.setIcon(android.R.drawable.ic_dialog_info)
        			.setMessage("标题不能为空") 
        			.setPositiveButton("确定", null) 
        			.create().show();
        			return;
        		}
        		if(strMessage.equals("")){
        			new  AlertDialog.Builder(SetPostActivity.this) 
        			.setTitle("提示")
        			.setIcon(android.R.drawable.ic_dialog_info)
        			.setMessage("内容不能为空") 
        			.setPositiveButton("确定", null) 
        			.create().show();
        			return;
        		}
        		// The same fixed path that workPhoto and the crop screen write to. length() gives
        		// 0 for a missing file, so that case passes the size check.
        		final File filePhoto = new File(strRootDir + "/wuyequan/photo.jpg");
        		if(bCaptureOrFile){
        			//检验文件大小
             		if (filePhoto.length()>=512000){
             			new  AlertDialog.Builder(SetPostActivity.this) 
             			.setTitle("提示")
             			.setIcon(android.R.drawable.ic_dialog_info)
             			.setMessage("图片大小不能超过512K！") 
             			.setPositiveButton("确定", null) 
             			.create().show();
             			return;
             		}
        		}
        		
        		final String baseUrl = strServerIp+"/postAction!MobileSave.action";
        		// Blocks a second submit while the request runs. It is re-enabled only on failure,
        		// because on success the activity finishes after the reply dialog.
        		buttonOk.setEnabled(false);
        		new Thread() {
        			public void run() {
        		try {
        			// The five text fields are always sent, encoded as UTF-8. The file part is
        			// added only when a processed photo exists.
        			MultipartEntity httpEntity= new MultipartEntity();
        			httpEntity.addPart("pid",new StringBody(strPid,Charset.forName("UTF-8")));
        			httpEntity.addPart("title", new StringBody(strTitle,Charset.forName("UTF-8")));
        			httpEntity.addPart("message", new StringBody(strMessage,Charset.forName("UTF-8")));
        			httpEntity.addPart("loginbh",new StringBody(strLoginBh,Charset.forName("UTF-8")));
        			httpEntity.addPart("plotbh",new StringBody(strPlotBh,Charset.forName("UTF-8")));
        			if(bCaptureOrFile){
        				httpEntity.addPart("upfileFileName", new StringBody(filePhoto.getName(),Charset.forName("UTF-8")));
        				httpEntity.addPart("upfileContentType", new StringBody("image/jpg",Charset.forName("UTF-8")));
                 		httpEntity.addPart("upfile", new FileBody(filePhoto));
        			}else{
        				// Without a photo the server still gets an empty file name and a content
        				// type, but no upfile part.
        				httpEntity.addPart("upfileFileName", new StringBody("",Charset.forName("UTF-8")));
        				httpEntity.addPart("upfileContentType", new StringBody("image/jpg",Charset.forName("UTF-8")));
        			}
        			HttpPost httpPost= new HttpPost(baseUrl);
        			httpPost.setEntity(httpEntity);
        			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
        			// Blocks this worker thread until the response arrives. An HTTP error status
        			// does not throw, so its body is shown as-is, like a success message.
        			HttpResponse httpResponse=httpClient.execute(httpPost);
        			final String resultString=EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        			// Dialogs must be built on the UI thread, so the reply text is handed back
        			// there.
        			runOnUiThread(new Runnable() {
        				public void run() {
        			if (isFinishing()) return;	//界面已关闭则不再显示对话框
        			AlertDialog.Builder builder = new AlertDialog.Builder(SetPostActivity.this); 
        			builder.setTitle("提示");
        			builder.setIcon(android.R.drawable.ic_dialog_info);
        			builder.setMessage(resultString);
        			builder.setPositiveButton("确定", 
        					new DialogInterface.OnClickListener() {  
        				// The activity closes only after the user acknowledges the server's
        				// message.
        				public void onClick(DialogInterface dialog, int whichButton) {
        					dialog.dismiss();
        					finish();
        				}
        			});
        			builder.create().show(); 
        				}
        			});
        		} catch (Exception e) {
        			e.printStackTrace();
        			// Any failure, from network, encoding or reading the body, re-enables the
        			// button so the user can retry with the same input.
        			runOnUiThread(new Runnable() {
        				public void run() {
        					buttonOk.setEnabled(true);
        					Toast.makeText(SetPostActivity.this, "发送失败，请重试!", Toast.LENGTH_LONG).show();
        				}
        			});
        		}
        			}
        		}.start();
            } 
        });
		Button buttonCapture=(Button)findViewById(R.id.buttonCapture);
		buttonCapture.setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View v) { 
		        try{
		   			// The camera needs writable external storage, since it saves straight to a
		   			// file there.
		   			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		       			File dirFile = new File(strRootDir+"/wuyequan");
		    	         if(!dirFile.exists()){
		    	                 dirFile.mkdirs();
		    	         }
		       			File myPhotoPath =  new File(strRootDir+"/wuyequan/photo.jpg"); 
		       			// Deleting and recreating photo.jpg gives the camera an empty file to
		       			// write into. An IOException from createNewFile is ignored.
		       			myPhotoPath.delete();
		       			if(!myPhotoPath.exists()){
		       				try{
		       					myPhotoPath.createNewFile();
		       				}catch(IOException e){}
		       			}
		           	Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		           	photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(myPhotoPath));
		           	// Request 1 is handled in onActivityResult, which runs workPhoto on this fixed
		           	// path.
		           	startActivityForResult(photoCaptureIntent, 1); 
		   			}
		   			else
		   			{
		   				Toast.makeText(SetPostActivity.this,
		   						"请先安装好SD卡", Toast.LENGTH_LONG)
		   						.show();
		   			}
		           }catch(Exception e){
		           		e.printStackTrace();
		        	} 
		    } 
		});
		Button buttonFile=(Button)findViewById(R.id.buttonFile);
		buttonFile.setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View v) { 
		   			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			            //启动图库Intent
		       			File dirFile = new File(strRootDir+"/wuyequan");
		    	         if(!dirFile.exists()){
		    	                 dirFile.mkdirs();
		    	         }
			            Intent intent = new Intent();
			            intent.setAction(Intent.ACTION_GET_CONTENT);
			            intent.setType("image/*");
			            // Request 2 returns a content URI, which onActivityResult resolves to a
			            // file path.
			            startActivityForResult(intent, 2);
		   			}
		   			else
		   			{
		   				Toast.makeText(SetPostActivity.this,
		   						"请先安装好SD卡", Toast.LENGTH_LONG)
		   						.show();
		   			}
		    } 
		});
	}

	 @SuppressLint("NewApi")
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	        String strImgFile = "";
	        // A cancelled or failed result does nothing here except pass to super.
	        if (resultCode == RESULT_OK) {
	            if (requestCode == 2) {
	                Uri uri = data.getData();
	                ContentResolver cr = this.getContentResolver();
	                // Reads the file path from the DATA column of the first row. A provider
	                // without that column yields null, and the user gets a toast instead of
	                // processing.
	                Cursor cursor = cr.query(uri, null, null, null, null);
	                cursor.moveToFirst();
	                int nPathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA); // 图片文件路径所在列
	                String imgPath = nPathColumn<0 ? null : cursor.getString(nPathColumn); // 图片文件路径
	                cursor.close();
	                strImgFile = imgPath;
	                if (strImgFile==null) // 图库未给出文件路径
	                	Toast.makeText(SetPostActivity.this, "无法读取该图片!", Toast.LENGTH_LONG).show();
	                else
	                	workPhoto(strImgFile);

	            }
	            else if(requestCode==1){
	            	strImgFile =  strRootDir+"/wuyequan/photo.jpg";
	            	workPhoto(strImgFile);
	            }
	            else if(requestCode==303){
	            	// Request 303 means the crop screen has rewritten photo.jpg in place. Only the
	            	// bounds are decoded to resize the preview. For example, a 720 px screen and a
	            	// 600×400 crop give a height of 720 × 400 / 600 = 480.
	            	File fileImg=new File(strRootDir+"/wuyequan/photo.jpg");
	            	imgPhoto.setImageURI(Uri.fromFile(fileImg));
	            	BitmapFactory.Options opts=new BitmapFactory.Options();  
	                opts.inJustDecodeBounds = true;  
	                BitmapFactory.decodeFile(fileImg.getAbsolutePath(), opts);  
	                int bmpWidth=opts.outWidth;
	                int bmpHeight=opts.outHeight;
	                android.view.ViewGroup.LayoutParams para;            
	     	        para= imgPhoto.getLayoutParams();   
	    	        para.height=nScreenWidth*bmpHeight/bmpWidth;   
	    	        imgPhoto.setLayoutParams(para);
	            }
	        }
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	 
	    /**
	     * Inserts an underscore and a 12-digit yyMMddHHmmss stamp before the last dot, so
	     * photo.jpg becomes photo_<stamp>.jpg. A name with no dot gets the stamp appended at the
	     * end.
	     */
	    public static String getDatedFName(String fname) {  
	        StringBuffer result = new StringBuffer();  
	        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");  
	        String dateSfx = "_" + df.format(new Date());  
	        int idx = fname.lastIndexOf('.');  
	        if (idx != -1) {  
	            result.append(fname.substring(0, idx));  
	            result.append(dateSfx);  
	            result.append(fname.substring(idx));  
	        } else {  
	            result.append(fname);  
	            result.append(dateSfx);  
	        }  
	        return result.toString();  
	    } 
	    
		/**
		 * Reads the EXIF rotation, decodes the image at a reduced size, and scales it so the
		 * longer side is at most 640. It then rotates it, saves it as JPEG quality 100 to
		 * photo.jpg, updates the preview and launches the crop screen. An IOException at any step
		 * is only printed and leaves bCaptureOrFile unchanged.
		 */
		public void workPhoto(String strImgFile ){
        	try {
        		int rotate = 0;  
        		ExifInterface exif = new ExifInterface(strImgFile);  
        		int orientation= exif.getAttributeInt(  
                        ExifInterface.TAG_ORIENTATION,  
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Orientations other than the three plain rotations, including mirrored ones,
                // leave rotate at 0.
                switch (orientation){  
                case ExifInterface.ORIENTATION_ROTATE_90: rotate = 90; break;  
                case ExifInterface.ORIENTATION_ROTATE_180: rotate = 180; break;  
                case ExifInterface.ORIENTATION_ROTATE_270: rotate = 270; break;  
                }  
        		 BitmapFactory.Options opts=new BitmapFactory.Options();  
                 opts.inJustDecodeBounds = true;  //只读取图片尺寸
                 Bitmap imgBitmap =BitmapFactory.decodeFile(strImgFile, opts);
                 // Halves both dimensions when either side is 1280 or more. For example, 4000×3000
                 // decodes as 2000×1500.
                 if(opts.outWidth >=1280||opts.outHeight >=1280)  //预先把图片缩小2倍，避免在后续处理时产生out of memory错误
                 	opts.inSampleSize = 2;
            	opts.inJustDecodeBounds = false;  //解码完整图片
            	imgBitmap =BitmapFactory.decodeFile(strImgFile, opts);
            	if (imgBitmap==null){ //不是可以解码的图片
            		Toast.makeText(SetPostActivity.this, "无法读取该图片!", Toast.LENGTH_LONG).show();
            		return;
            	}
	        	int nOldWidth = imgBitmap.getWidth(); 
    			int nOldHeight=imgBitmap.getHeight();
	        	//图片限定大小
	     		int nLimitWidth=640;
	     		int nLimitHeight=640;
	     		//确定新图片的大小
	        	int nNewWidth ; // 新图片的宽
	        	int nNewHeight; // 新图片的高 
	        	// Keeping the scale below 1 makes createBitmap build a new bitmap. With an
	        	// identity transform it could return the source bitmap itself, which is recycled
	        	// just after.
	        	if(nOldWidth<=nLimitWidth&&nOldHeight<=nLimitHeight){  //图片尺寸小于限定值
	        		nNewWidth=nOldWidth-1; // 新图片的宽。故意小一个像素，强制处理
		        	nNewHeight=nOldHeight-1; // 新图片的高
	        	}else{
	        		// 计算缩放比例
		        	if(nOldWidth>nOldHeight){ //以宽度为基准
		        		// The longer side is fixed at 640 and the other follows by integer
		        		// division. For example, 2000×1500 gives 640 and 640 × 1500 / 2000 = 480.
		        		// Square images take the height branch.
		        		nNewWidth=nLimitWidth;
		        		nNewHeight=(nLimitWidth*nOldHeight)/nOldWidth;
		        	}else{  //以高度为基准
		        		nNewHeight=nLimitHeight;
		        		nNewWidth=(nLimitHeight*nOldWidth)/nOldHeight;
		        	}
	        	}
	        	//缩放比例
				float nScaleWidth = ((float) nNewWidth) / nOldWidth; 
				float nScaleHeight = ((float) nNewHeight) / nOldHeight; 
				Matrix matrix = new Matrix(); 
				matrix.postScale(nScaleWidth, nScaleHeight);	
				if (rotate>0){// 旋转图片
					// The rotation is applied after scaling, so scaling works on the unrotated
					// axes.
					matrix.postRotate((float) rotate); 
				}	// 创建新的图片
				 Bitmap resizedBitmap = Bitmap.createBitmap(imgBitmap, 0, 0, 
						 imgBitmap.getWidth(), imgBitmap.getHeight(), matrix, true);
				 //回收原始图片的内存
				 if(resizedBitmap!=null){
					 imgBitmap.recycle(); 
					 imgBitmap=resizedBitmap;
				 }
				 // Always overwrites photo.jpg, even for a gallery image. The gallery's own file
				 // is only read.
				 File fileTemp =new File(strRootDir + "/wuyequan/photo.jpg");
				 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileTemp));
				 imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				 bos.flush();
				 bos.close();
				 //处理完毕
				 bCaptureOrFile=true;
				 
				 imgPhoto.setImageBitmap(imgBitmap);
				 // The preview height uses the pre-rotation sizes nNewWidth and nNewHeight.
				 int bmpWidth=nNewWidth;
				 int bmpHeight=nNewHeight;
                 android.view.ViewGroup.LayoutParams para;            
        	     para= imgPhoto.getLayoutParams();   
        	     para.height=nScreenWidth*bmpHeight/bmpWidth;   
        	     imgPhoto.setLayoutParams(para);
        	     
        	     //外加裁剪功能
        	     Intent intent = new Intent();   
					// The crop screen edits photo.jpg in place and returns request 303.
					// bCaptureOrFile is already true, so cancelling the crop still uploads the
					// scaled image.
					intent.setAction("com.android.camera.action.CROP");		 
		    		intent. setDataAndType(Uri.fromFile(fileTemp), "image/*");   
		        	intent.putExtra("crop", "true");    
		        	intent.putExtra("return-data", false);
		        	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileTemp));
		        	startActivityForResult(intent, 303);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
}
