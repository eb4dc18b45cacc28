/*
 * Shows a full-screen help picture chosen by the sign-in role passed in the intent, and closes
 * when the picture is tapped.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

// 首次登录的帮助画面，点击关闭
public class FirstActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		String strLoginRb = this.getIntent().getExtras().getString("LoginRb");
		ImageView imageViewHelp = (ImageView) findViewById(R.id.imageViewHelp);
		// The intent must carry a LoginRb string: "GS" picks one picture, and every other value
		// picks the other.
		imageViewHelp.setImageResource(strLoginRb.equals("GS") ? R.drawable.helpgs : R.drawable.helpwy);
		imageViewHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
