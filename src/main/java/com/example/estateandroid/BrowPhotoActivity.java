/*
 * Loads one image from the content URI passed as ImageURI, fits it to the screen and lets the user
 * zoom it with a ZoomControls widget. onCreate computes a fit scale and stores it in scaleWidth
 * and scaleHeight. Each zoom click multiplies those shared factors by 1.1 or 0.9 and redraws a new
 * scaled copy of the original bmp rather than of the copy on screen. nZoomInClick counts net
 * zoom-ins minus zoom-outs and is kept between -10 and 10.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BrowPhotoActivity extends Activity {
	ImageView imgPhoto;

	private Bitmap bmp;		
	/**
	 * These are the current zoom factors applied to the original bmp. onCreate replaces the 1.0
	 * starting value with the fit scale.
	 */
	private float scaleWidth = 1.0f;
	private float scaleHeight = 1.0f;
	float nScreenScale;
	int nScreenWidth, nScreenHeight, nZoomInClick;
	private ZoomControls zoomPhoto;

	
	String strServerIp, strPlotBh, strImageURI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browphoto);
		
		Bundle bundle = this.getIntent().getExtras();
		strServerIp = bundle.getString("ServerIp");
		strPlotBh = bundle.getString("Login_PlotBh");
		// ImageURI must be present, because it is parsed into the Uri that getBitmap reads.
		strImageURI = bundle.getString("ImageURI");

		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nScreenWidth = dm.widthPixels;
		nScreenHeight = dm.heightPixels;
		// density converts dp to pixels and is used below to reserve 120 dp of screen height.
		nScreenScale = dm.density;
		nZoomInClick = 0;
		
		TextView textView = (TextView)findViewById(R.id.textTitle);
		textView.setText("浏览图片");		
		
		imgPhoto = (ImageView) findViewById(R.id.imagePhoto);

		//读取照片
		try {
			bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(strImageURI));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//照片无法读取时提示并关闭本窗口
		if (bmp == null) {
			Toast.makeText(this, "获取图片时出现错误!", Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps the zoom listeners, which read bmp, from being attached when no
			// bitmap was loaded.
			return;
		}

		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		float nScale;   
		// Example: a 1920-pixel-high screen at density 3 leaves 1920 - 360 = 1560 pixels, so a
		// 2000-pixel-high photo scales by 0.78. A 1000-pixel-high photo falls to the else branch,
		// and at 720 pixels wide on a 1080-wide screen it scales by 1.5.
		if (bmpHeight>=nScreenHeight-120*nScreenScale)
			nScale = (nScreenHeight-120*nScreenScale) / bmpHeight;  //按高度缩放
		else
			nScale = (float)nScreenWidth / bmpWidth;  //按宽度缩放
		//放大缩小从适合屏幕的比例开始
		scaleWidth = scaleHeight = nScale;
		
		Matrix matrix = new Matrix(); 
		matrix.postScale(nScale, nScale); 
		// The final true turns on filtering, which smooths the scaled copy.
		Bitmap resizeBmp = Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true); 

		imgPhoto.setImageBitmap(resizeBmp);  
		
	    zoomPhoto = (ZoomControls)findViewById(R.id.zoomControlsPhoto);
	    zoomPhoto.setIsZoomInEnabled(true);
	    zoomPhoto.setIsZoomOutEnabled(true);
	    zoomPhoto.setOnZoomInClickListener(new ZoomControls.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At most 10 net zoom-ins are allowed, up to 1.1^10 ≈ 2.59 times the fitted size.
					if (nZoomInClick<10) {
						nZoomInClick = nZoomInClick + 1;
						
						int bmpWidth = bmp.getWidth();
						int bmpHeight = bmp.getHeight();
						// Zoom factors start at the fitted scale, so the first zoom-in shows 1.1
						// times the fitted picture.
						scaleWidth = (float) (scaleWidth * 1.1);
						scaleHeight = (float) (scaleHeight * 1.1);
						Matrix matrix = new Matrix(); 
						matrix.postScale(scaleWidth, scaleHeight); 
						// The new bitmap replaces the one on screen, and the original bmp is kept
						// as the source for the next zoom.
						Bitmap resizeBmp = Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true); 
						imgPhoto.setImageBitmap(resizeBmp);
					}
				}
	    	}
	    );

	    zoomPhoto.setOnZoomOutClickListener(new ZoomControls.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At most 10 net zoom-outs, so the picture never shrinks to nothing. One in and
					// one out give 1.1 × 0.9 = 0.99, not 1.0.
					if (nZoomInClick <= -10)
						return;
					// Lowering the count allows zooming in again. For example, at 10 one zoom-out
					// drops the count to 9 and permits one more zoom-in.
					nZoomInClick = nZoomInClick - 1;

					int bmpWidth = bmp.getWidth();
					int bmpHeight = bmp.getHeight();
					scaleWidth = (float) (scaleWidth * 0.9);
					scaleHeight = (float) (scaleHeight * 0.9);
					Matrix matrix = new Matrix(); 
					matrix.postScale(scaleWidth, scaleHeight); 
					Bitmap resizeBmp = Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true); 
					imgPhoto.setImageBitmap(resizeBmp);
				}
	    	}
	    );
	    
	    //关闭本窗口,返回上级窗口
	  	ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
	  	buttonClose.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without setResult, so the caller receives RESULT_CANCELED.
				finish();
			}
	  	});  	
	    
	}
		
}
