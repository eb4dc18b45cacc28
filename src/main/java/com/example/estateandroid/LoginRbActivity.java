/*
 * Lets the user choose between two sign-in roles with two buttons, each opening its own login
 * screen on top of this one. This screen is not finished, so Back returns to the choice.
 */
package com.example.estateandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

// 选择登录身份：物业人员或物业公司
public class LoginRbActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginrb);

		Button buttonLoginWy = (Button) findViewById(R.id.buttonLoginWy);
		buttonLoginWy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No extras are passed, so the opened login screen learns nothing from this screen
				// beyond which class was started.
				startActivity(new Intent(LoginRbActivity.this, LoginWyActivity.class));
			}
		});

		Button buttonLoginGs = (Button) findViewById(R.id.buttonLoginGs);
		buttonLoginGs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginRbActivity.this, LoginGsActivity.class));
			}
		});
	}
}
