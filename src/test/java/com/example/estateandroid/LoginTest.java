/*
 * Drives the app's login screens under Robolectric against the ServerTestCase server and database:
 * the launcher chooser, the staff and company logins with their field checks and saved
 * preferences, the form a login posts, the help picture, the version-update offer and download,
 * and one data-entry form. Each test builds an activity, types into fields and clicks buttons
 * through the inherited helpers. It then reads a dialog at once when the check happens on the
 * screen, or waits for the dialog, toast or started activity that the server round trip produces.
 * loginRequest points the app at a throwaway HttpServer through the estate.server system property,
 * so that the raw request can be captured.
 */
package com.example.estateandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The assertions rely on the shared fixture data: plot P001 with staff z001, company GS01 with
 * user g001, and password 123 for both.
 */
public class LoginTest extends ServerTestCase {

	@Test
	public void launcherShowsTheChooserAndEachButtonOpensItsLogin() {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the MAIN/LAUNCHER intent within this package, so the check below fixes which
		// activity the manifest launches first.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
		assertEquals(LoginRbActivity.class.getName(), info.activityInfo.name);

		LoginRbActivity chooser = Robolectric.buildActivity(LoginRbActivity.class).setup().get();
		assertEquals("物业人员登录", text(chooser, R.id.buttonLoginWy));
		// Each click is matched in order against the next started activity, so the second check
		// sees only the company login.
		click(chooser, R.id.buttonLoginWy);
		assertNotNull(nextStarted(chooser, LoginWyActivity.class));
		click(chooser, R.id.buttonLoginGs);
		assertNotNull(nextStarted(chooser, LoginGsActivity.class));
	}

	@Test
	public void staffLoginRefusesEmptyFieldsAndWrongPasswordThenOpensThePlot() {
		LoginWyActivity login = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		// Each empty field is reported before any request is sent, so its dialog can be read
		// straight away and in screen order: plot code, user code, then password.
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
		// A wrong password is only known after the server answers, so this dialog is awaited
		// rather than read at once.
		waitForDialog("用户名或密码不正确\r\n请重试！");

		// Both boxes are ticked before the good login, which is what lets the fresh screen below
		// fill in the password and log in without a click.
		type(login, R.id.editTextKey, "123");
		((android.widget.CheckBox) login.findViewById(R.id.checkBoxSaveKey)).setChecked(true);
		((android.widget.CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
		click(login, R.id.buttonLoginOk);
		Bundle main = nextStarted(login, MainWyActivity.class).getExtras();
		assertEquals("阳光花园", main.getString("Login_PlotMc"));
		assertEquals("张三", main.getString("Login_Name"));
		// Bxdg arrives as the string "0", not a number.
		assertEquals("0", main.getString("Bxdg"));
		assertEquals(server.url(), main.getString("ServerIp"));

		// the next start logs in by itself with the saved password
		LoginWyActivity again = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		// With the password and auto login saved, building the screen alone starts MainWyActivity,
		// and no button is clicked.
		assertEquals("123", text(again, R.id.editTextKey));
		assertNotNull(nextStarted(again, MainWyActivity.class));
	}

	@Test
	public void companyLoginRefusesEmptyCodeAndWrongPasswordThenOpensTheCompany() {
		LoginGsActivity login = Robolectric.buildActivity(LoginGsActivity.class).setup().get();
		// The company screen checks its company code first, with the same kind of dialog as the
		// staff screen.
		click(login, R.id.buttonLoginOk);
		assertEquals("公司编号不能为空", dialogMessage());
		type(login, R.id.editTextWygsBh, "GS01");
		type(login, R.id.editTextBh, "g001");
		type(login, R.id.editTextKey, "bad");
		click(login, R.id.buttonLoginOk);
		waitForDialog("用户名或密码不正确\r\n请重试！");

		type(login, R.id.editTextKey, "123");
		click(login, R.id.buttonLoginOk);
		Bundle main = nextStarted(login, MainGsActivity.class).getExtras();
		assertEquals("GS01", main.getString("Login_WygsBh"));
		assertEquals("赵经理", main.getString("Login_Name"));
		assertEquals("GS", main.getString("LoginRb"));
		// The company code is remembered, but gsloginkey stays empty because the save-password box
		// was never ticked here.
		SharedPreferences share = login.getSharedPreferences("wuyequan", 0);
		assertEquals("GS01", share.getString("wygsbh", ""));
		assertEquals("", share.getString("gsloginkey", ""));
	}

	@Test
	public void loginsSendTheUserAndPasswordInAFormNotInTheAddress() throws Exception {
		// Each expected value is "query | body". The leading "null" is the raw query of a URL
		// without one, so the code, user and password travel only in the form body.
		assertEquals("null | rb=1&plotbh=P001&loginbh=z001&loginkey=123", loginRequest(() -> staffLogin("P001", "z001", "123")));
		assertEquals("null | rb=1&wygsbh=GS01&loginbh=g001&loginkey=123", loginRequest(() -> {
			LoginGsActivity login = Robolectric.buildActivity(LoginGsActivity.class).setup().get();
			type(login, R.id.editTextWygsBh, "GS01");
			type(login, R.id.editTextBh, "g001");
			type(login, R.id.editTextKey, "123");
			return login;
		}));
	}

	@Test
	public void helpShowsTheRolePictureUntilAGoodLogin() {
		LoginGsActivity login = Robolectric.buildActivity(LoginGsActivity.class).setup().get();
		// Opening help from the company login shows the company picture, helpgs, and a tap on the
		// picture closes it.
		FirstActivity help = open(login, FirstActivity.class);
		ImageView picture = (ImageView) help.findViewById(R.id.imageViewHelp);
		assertEquals(R.drawable.helpgs, shadowOf(picture.getDrawable()).getCreatedFromResId());
		picture.performClick();
		assertTrue(help.isFinishing());

		// After one good staff login, a fresh login screen no longer opens help by itself. Idling
		// the main looper runs any posted start, and none is queued.
		LoginWyActivity first = staffLogin("P001", "z001", "123");
		click(first, R.id.buttonLoginOk);
		nextStarted(first, MainWyActivity.class);
		LoginWyActivity again = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void newerServerVersionOffersTheUpdate() throws Exception {
		// Raises the server's version row to 2.10 so that the login finds a newer version than the
		// app's own.
		update("update sysver set ver='2.10'");
		// The download writes under external storage, so it must read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginWyActivity login = staffLogin("P001", "z001", "123");
		click(login, R.id.buttonLoginOk);
		waitForDialog("检测到软件有最新版本V2.10\r\n请下载升级安装！");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// Declining the update still enters the main screen.
		pressDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(nextStarted(login, MainWyActivity.class));

		click(login, R.id.buttonLoginOk);
		// A second login offers the update again. Waiting for a dialog other than the first notice
		// keeps the earlier dialog from satisfying the check.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
		assertEquals("检测到软件有最新版本V2.10\r\n请下载升级安装！", dialogMessage());
		// Accepting starts the download. Its progress dialog closes when the download ends, and
		// only then are the bytes compared with the served file.
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		File apk = new File(Environment.getExternalStorageDirectory(), "wuyequan/estateAndroid.apk");
		byte[] served = Files.readAllBytes(server.files().resolve("download/estateAndroid.apk"));
		waitFor(() -> !login.downloadDialog.isShowing());
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		// the file is not this app signed alike: nothing installs it
		for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_VIEW, started.getAction());
		}
	}

	@Test
	public void updateThatCannotBeDownloadedSaysSoAndEntersWithThisVersion() throws Exception {
		update("update sysver set ver='2.10'");
		// Removing the served package makes the accepted download fail.
		Files.delete(server.files().resolve("download/estateAndroid.apk"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginWyActivity staff = staffLogin("P001", "z001", "123");
		click(staff, R.id.buttonLoginOk);
		waitForDialog("检测到软件有最新版本V2.10\r\n请下载升级安装！");
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		// A failed download still enters with the installed version, shows a failure toast and
		// leaves no progress dialog open.
		assertNotNull(nextStarted(staff, MainWyActivity.class));
		assertEquals("下载升级失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(staff.downloadDialog.isShowing());

		// The company login takes the same failure path and also enters its own main screen.
		LoginGsActivity company = Robolectric.buildActivity(LoginGsActivity.class).setup().get();
		type(company, R.id.editTextWygsBh, "GS01");
		type(company, R.id.editTextBh, "g001");
		type(company, R.id.editTextKey, "123");
		click(company, R.id.buttonLoginOk);
		waitForDialog("检测到软件有最新版本V2.10\r\n请下载升级安装！");
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(nextStarted(company, MainGsActivity.class));
		assertFalse(company.downloadDialog.isShowing());
	}

	@Test
	public void newsFormRefusesAnEmptyTitleAndStoresTheItem() throws Exception {
		// The form reads server, plot and user from these extras, as the main screen would pass
		// them.
		Intent intent = new Intent().putExtra("ServerIp", server.url()).putExtra("Login_PlotBh", "P001").putExtra("Login_Bh", "z001");
		SetXxsqActivity form = Robolectric.buildActivity(SetXxsqActivity.class, intent).setup().get();
		type(form, R.id.editTextMessage, "周末社区义诊");
		click(form, R.id.buttonOk);
		// A message without a title is refused on the screen, before anything is sent.
		assertEquals("标题不能为空", dialogMessage());
		type(form, R.id.editTextTitle, "义诊通知");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		pressDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		// The newest row by id is the one just saved. manzd holds the user's name, found from code
		// z001, not the code itself.
		ResultSet rs = server.db().createStatement().executeQuery("select title, message, manzd from xxsq order by id desc");
		assertTrue(rs.next());
		assertEquals("义诊通知", rs.getString(1));
		assertEquals("周末社区义诊", rs.getString(2));
		assertEquals("张三", rs.getString(3));
	}

	/** Opens a login against a server that records each request ("query | body") and refuses it; clicks OK and gives the request. */
	private static String loginRequest(Supplier<Activity> open) throws Exception {
		// The server's handler thread adds while the test thread reads, hence a concurrent list.
		List<String> seen = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// getRawQuery gives null when the URL has no query, which becomes the literal text
			// "null".
			seen.add(ex.getRequestURI().getRawQuery() + " | " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Answering login_fail makes the app show its wrong-password dialog, which ends the
			// login, so the test needs no real account.
			byte[] reply = "login_fail".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		System.setProperty("estate.server", "http://127.0.0.1:" + http.getAddress().getPort());
		try {
			// Taken before the click, so that the wait below can tell the new dialog from one left
			// by earlier steps.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(open.get(), R.id.buttonLoginOk);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals("用户名或密码不正确\r\n请重试！", dialogMessage());
			// Only the first request is returned; a login sends one.
			return seen.get(0);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			http.stop(0);
		}
	}
}
