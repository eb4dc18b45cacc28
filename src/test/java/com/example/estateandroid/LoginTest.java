package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends ServerTestCase {

	@Test
	public void launcherShowsTheChooserAndEachButtonOpensItsLogin() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
		assertEquals(LoginRbActivity.class.getName(), info.activityInfo.name);

		LoginRbActivity chooser = Robolectric.buildActivity(LoginRbActivity.class).setup().get();
		assertEquals("物业人员登录", text(chooser, R.id.buttonLoginWy));
		click(chooser, R.id.buttonLoginWy);
		assertNotNull(nextStarted(chooser, LoginWyActivity.class));
		click(chooser, R.id.buttonLoginGs);
		assertNotNull(nextStarted(chooser, LoginGsActivity.class));
	}

	@Test
	public void staffLoginRefusesEmptyFieldsAndWrongPasswordThenOpensThePlot() {
		LoginWyActivity login = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		click(login, R.id.buttonLoginOk);
		assertEquals("小区编号不能为空", dialogMessage());
		type(login, R.id.editTextPlotBh, "P001");
		click(login, R.id.buttonLoginOk);
		assertEquals("用户编号不能为空", dialogMessage());
		type(login, R.id.editTextBh, "z001");
		click(login, R.id.buttonLoginOk);
		assertEquals("密码不能为空", dialogMessage());
		type(login, R.id.editTextKey, "bad");
		click(login, R.id.buttonLoginOk);
		waitForDialog("用户名或密码不正确\r\n请重试！");

		type(login, R.id.editTextKey, "123");
		((android.widget.CheckBox) login.findViewById(R.id.checkBoxSaveKey)).setChecked(true);
		((android.widget.CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
		click(login, R.id.buttonLoginOk);
		Bundle main = nextStarted(login, MainWyActivity.class).getExtras();
		assertEquals("阳光花园", main.getString("Login_PlotMc"));
		assertEquals("张三", main.getString("Login_Name"));
		assertEquals("0", main.getString("Bxdg"));
		assertEquals(server.url(), main.getString("ServerIp"));

		// the next start logs in by itself with the saved password
		LoginWyActivity again = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		assertEquals("123", text(again, R.id.editTextKey));
		assertNotNull(nextStarted(again, MainWyActivity.class));
	}
}
