/*
 * Exercises the screens reached after login against the ServerTestCase server and database: the
 * staff module grid with its count poll and notification, the company plot grid, password change,
 * the auto-login switch and back-to-exit, the message inbox and send form, the three contact
 * directories, and the picture viewers. Tests seed or break tables through update, log in through
 * the real login screens and wait for the background loads to fill tiles or lists. They then check
 * both what the screen shows and what the database rows hold. Some tests reach the private
 * mTimerTaskMsg task by reflection to run or inspect the periodic count poll directly. A one-shot
 * ServerSocket simulates a picture download cut off midway.
 */
package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainScreensTest extends ServerTestCase {
	@Test
	public void moduleGridShowsPermittedTilesOpensModuleWithRightsAndToastsCounts() throws Exception {
		// One unaccepted repair in P001 makes the repair count in the toast 1.
		update("insert into bxdg (plotbh, bh, bxdw, bxinfo, mansl) values (?, ?, ?, ?, '')", "P001", "B001", "1-1-101", "厨房漏水");
		MainWyActivity main = loginWy("P001", "z001", "123");
		// The grid loads in the background. Waiting for z001's 22 tiles also means that the load
		// and its count toast have finished.
		waitFor(() -> tiles(main).size() == 22);
		assertEquals("阳光花园", text(main, R.id.textTitle));
		// Each count sits on its own line ending in \r\n: 2 unread messages, the 1 repair seeded
		// above and 1 payment slip awaiting approval.
		assertEquals("未读站内短信:2 条\r\n未受理报修:1 个\r\n待审批付款单:1 张\r\n", ShadowToast.getTextOfLatestToast());

		// Module rights reach the module as the strings "1" in Right_N, Right_D and Right_T,
		// alongside the plot code.
		Bundle bxdg = clickTile(main, "报修管理", BxdgActivity.class).getExtras();
		assertEquals("1", bxdg.getString("Right_N"));
		assertEquals("1", bxdg.getString("Right_D"));
		assertEquals("1", bxdg.getString("Right_T"));
		assertEquals("P001", bxdg.getString("Login_PlotBh"));

		// the approver holds only his three modules, plus the seven fixed ones
		MainWyActivity approver = loginWy("P001", "z002", "123");
		// Seven fixed tiles plus three granted modules gives 10.
		waitFor(() -> tiles(approver).size() == 10);
		assertEquals("1", clickTile(approver, "付款单", FkdgActivity.class).getExtras().getString("Right_S"));
	}

	@Test
	public void countPollRaisesANotificationWhenTheCountsChange() throws Exception {
		MainWyActivity main = loginWy("P001", "z001", "123");
		waitFor(() -> tiles(main).size() == 22);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification exists before any count changes.
		assertEquals(0, shadowOf(manager).size());

		// A new unread message for z001 raises the unread count from 2 to 3. pollOnce runs the
		// timer's work on the test thread, and the notification is awaited because the work may
		// finish later.
		update("insert into webmsg (plotbh, fsbh, jsbh, info) values (?, ?, ?, ?)", "P001", "z003", "z001", "新消息");
		pollOnce(main);
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The text lists only the counts that are not zero, so no repair line appears when, as
		// here, no repair was seeded.
		assertEquals("未读站内短信:3 条\r\n待审批付款单:1 张\r\n", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void gridThatCannotBeLoadedSaysSoAndACountPollBeforeItWaits() throws Exception {
		// Renaming the rights table makes the grid query fail, while the count queries still work.
		update("alter table zgqx rename to zgqx_x");
		MainWyActivity main = loginWy("P001", "z001", "123");
		waitForToast("获取数据失败，请重试!");
		update("insert into webmsg (plotbh, fsbh, jsbh, info) values (?, ?, ?, ?)", "P001", "z003", "z001", "新消息");
		pollOnce(main);
		// The poll still updates strWebmsg to "3" without a grid. The pause and idle give any late
		// tile fill a chance to run, and none appears.
		waitFor(() -> "3".equals(main.strWebmsg));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tiles(main).size());
	}

	@Test
	public void countPollStopsWhenThePlotIsClosed() throws Exception {
		MainGsActivity gs = loginGs(false);
		waitFor(() -> tiles(gs).size() == 2);
		tiles(gs).get(0).performClick();
		ActivityController<MainWyActivity> plot = Robolectric.buildActivity(MainWyActivity.class, nextStarted(gs, MainWyActivity.class)).setup();
		// The poll task is read by reflection before the screen closes.
		java.lang.reflect.Field task = MainWyActivity.class.getDeclaredField("mTimerTaskMsg");
		task.setAccessible(true);
		TimerTask poll = (TimerTask) task.get(plot.get());
		click(plot.get(), R.id.imageButtonLeft);
		plot.pause().stop().destroy();
		// TimerTask.cancel returns true only if it prevented a pending run, so false shows that
		// closing the plot already stopped the poll.
		assertFalse("the poll is still scheduled", poll.cancel());
	}

	@Test
	public void plotGridShowsTheCompanysPlotsAndOpensOneInTheCompanyRole() throws Exception {
		// A pending payment in P001 and an open complaint in P002 show up as separate counts on
		// the two plot tiles.
		update("insert into fkdg (plotbh, bh, xm, mansp, spjg) values (?, ?, ?, ?, '待批')", "P001", "F001", "绿化养护", "赵经理");
		update("insert into tsdg (plotbh, bh, tsinfo, mansl) values (?, ?, ?, '')", "P002", "T001", "噪音");
		MainGsActivity gs = loginGs(false);
		waitFor(() -> tiles(gs).size() == 2);
		// A tile's label is the plot name followed by five counts, one per line: payments,
		// complaints, repairs, purchases and services.
		assertEquals("阳光花园\r\n付款待批:1\r\n投诉待理:0\r\n报修待理:0\r\n采购待批:0\r\n服务待理:0", label(tiles(gs).get(0)));
		assertEquals("翠湖小区\r\n付款待批:0\r\n投诉待理:1\r\n报修待理:1\r\n采购待批:0\r\n服务待理:0", label(tiles(gs).get(1)));

		tiles(gs).get(0).performClick();
		Intent intent = nextStarted(gs, MainWyActivity.class);
		// A plot opened by the company carries role GS, the plot code and Fkdg "1".
		assertEquals("GS", intent.getStringExtra("LoginRb"));
		assertEquals("P001", intent.getStringExtra("Login_PlotBh"));
		assertEquals("1", intent.getStringExtra("Fkdg"));
		MainWyActivity plot = Robolectric.buildActivity(MainWyActivity.class, intent).setup().get();
		assertEquals("阳光花园", text(plot, R.id.textTitle));
		// In the company role the right-hand menu button is hidden.
		assertEquals(View.INVISIBLE, plot.findViewById(R.id.imageButtonRight).getVisibility());
		waitFor(() -> tiles(plot).size() == 12);
		click(plot, R.id.imageButtonLeft);
		assertTrue(plot.isFinishing());
	}

	@Test
	public void plotGridSaysWhenThePlotsCannotBeLoadedAndShowsMoreThanAHundred() throws Exception {
		// Without the plot table the grid load fails, shows the failure toast and leaves the grid
		// empty.
		update("alter table plot rename to plot_x");
		MainGsActivity failed = loginGs(false);
		waitForToast("获取数据失败，请重试!");
		assertEquals(0, tiles(failed).size());

		update("alter table plot_x rename to plot");
		// i runs from 0 to 100, adding 101 plots Q000 to Q100. With the two fixture plots that
		// gives 103 tiles, so the grid is not cut off at 100.
		for (int i = 0; i <= 100; i++) {
			update("insert into plot (plotbh, plotmc, wygsbh) values (?, ?, 'GS01')", String.format("Q%03d", i), "新区" + i);
		}
		MainGsActivity gs = loginGs(false);
		waitFor(() -> tiles(gs).size() == 103);
		// Index 102, the last tile, is the last plot added.
		assertTrue(label(tiles(gs).get(102)).startsWith("新区100\r\n"));
	}

	@Test
	public void plotWithAnEmptyNameOrACommaInItsNameOpensUnderThatName() throws Exception {
		// An empty name and a name containing a comma must reach the plot screen whole.
		update("update plot set plotmc='' where plotbh='P001'");
		update("update plot set plotmc='翠湖小区,二期' where plotbh='P002'");
		MainGsActivity gs = loginGs(false);
		waitFor(() -> tiles(gs).size() == 2);
		tiles(gs).get(0).performClick();
		assertEquals("", nextStarted(gs, MainWyActivity.class).getStringExtra("Login_PlotMc"));
		tiles(gs).get(1).performClick();
		Intent intent = nextStarted(gs, MainWyActivity.class);
		assertEquals("翠湖小区,二期", intent.getStringExtra("Login_PlotMc"));
		assertEquals("P002", intent.getStringExtra("Login_PlotBh"));
	}

	@Test
	public void newPasswordTypedTwiceIsStoredAndTheNextLoginUsesIt() throws Exception {
		MainWyActivity main = loginWy("P001", "z001", "123");
		// The right-hand button opens a popup whose password item starts ChgkeyActivity.
		click(main, R.id.imageButtonRight);
		main.popupWindow.getContentView().findViewById(R.id.menuChgkey).performClick();
		ChgkeyActivity chgkey = open(main, ChgkeyActivity.class);
		// The checks run in order: new password empty, confirmation empty, then the two differing.
		click(chgkey, R.id.buttonOk);
		assertEquals("新密码不能为空!", dialogMessage());
		type(chgkey, R.id.editTextKey1, "456");
		click(chgkey, R.id.buttonOk);
		assertEquals("确认密码不能为空!", dialogMessage());
		type(chgkey, R.id.editTextKey2, "457");
		click(chgkey, R.id.buttonOk);
		assertEquals("新密码与确认密码不一致！", dialogMessage());
		// A refused change leaves the stored password as it was.
		assertEquals("123", value("select loginkey from zgda where plotbh=? and bh=?", "P001", "z001"));

		type(chgkey, R.id.editTextKey2, "456");
		click(chgkey, R.id.buttonOk);
		waitForDialog("密码修改成功");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(chgkey::isFinishing);
		// Logging in again succeeds only with the new password.
		assertNotNull(loginWy("P001", "z001", "456"));
	}

	@Test
	public void companyUsersNewPasswordIsStoredWithTheCompany() throws Exception {
		MainGsActivity gs = loginGs(false);
		// Menu item 9999 is the company screen's change-password entry.
		shadowOf(gs).clickMenuItem(9999);
		ChgkeyActivity chgkey = open(gs, ChgkeyActivity.class);
		type(chgkey, R.id.editTextKey1, "789");
		type(chgkey, R.id.editTextKey2, "789");
		click(chgkey, R.id.buttonOk);
		waitForDialog("密码修改成功");
		// A company user's password lives in gsuser, and the staff row in zgda is left untouched.
		assertEquals("789", value("select loginkey from gsuser where wygsbh=? and bh=?", "GS01", "g001"));
		assertEquals("123", value("select loginkey from zgda where plotbh=? and bh=?", "P001", "z001"));
	}

	@Test
	public void newPasswordThatCannotBeSentSaysSoAndStaysToBeSentAgain() throws Exception {
		MainWyActivity main = loginWy("P001", "z001", "123");
		click(main, R.id.imageButtonRight);
		main.popupWindow.getContentView().findViewById(R.id.menuChgkey).performClick();
		ChgkeyActivity chgkey = open(main, ChgkeyActivity.class);
		type(chgkey, R.id.editTextKey1, "456");
		type(chgkey, R.id.editTextKey2, "456");
		// The shared cannotSend check covers a send that fails and keeps the form open.
		cannotSend(chgkey, "修改失败，请重试!");
	}

	@Test
	public void autoLoginOffClearsTheRolesFlagAndBackTwiceExits() throws Exception {
		LoginWyActivity login = staffLogin("P001", "z001", "123");
		((CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
		click(login, R.id.buttonLoginOk);
		MainWyActivity main = Robolectric.buildActivity(MainWyActivity.class, nextStarted(login, MainWyActivity.class)).setup().get();
		// A login with auto login ticked stores wyautologin as "1".
		assertEquals("1", prefs().getString("wyautologin", ""));
		click(main, R.id.imageButtonRight);
		// The popup's auto-login item turns the flag off, and the next time the popup opens the
		// item is hidden.
		main.popupWindow.getContentView().findViewById(R.id.menuAuto).performClick();
		assertEquals("0", prefs().getString("wyautologin", ""));
		click(main, R.id.imageButtonRight);
		assertEquals(View.GONE, main.popupWindow.getContentView().findViewById(R.id.menuAuto).getVisibility());

		// The first back press only warns with a toast; the second one finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void autoLoginOffInAPlotOpenedByTheCompanyClearsTheCompanysFlag() throws Exception {
		MainGsActivity gs = loginGs(true);
		waitFor(() -> tiles(gs).size() == 2);
		tiles(gs).get(0).performClick();
		MainWyActivity plot = open(gs, MainWyActivity.class);
		// The staff flag is set so that the check below shows which role's flag the menu clears.
		prefs().edit().putString("wyautologin", "1").commit();
		// Menu item 7777 in a plot opened by the company clears gsautologin and leaves wyautologin
		// at "1".
		shadowOf(plot).clickMenuItem(7777);
		assertEquals("0", prefs().getString("gsautologin", ""));
		assertEquals("1", prefs().getString("wyautologin", ""));
	}

	@Test
	public void inboxPagesOpensMarksReadAndDeletesOnceTheServerHas() throws Exception {
		for (int i = 1; i <= 10; i++) {
			// Ten messages for z001 that are already read (flagv 1), so that the inbox spans two
			// pages.
			update("insert into webmsg (plotbh, fsbh, jsbh, info, rq, flagv) values (?, ?, ?, ?, ?, 1)", "P001", "z003", "z001", "旧消息" + i, "2025-12-" + (10 + i) + " 08:00:00");
		}
		// A message for z002 must not appear in z001's inbox.
		update("insert into webmsg (plotbh, fsbh, jsbh, info) values (?, ?, ?, ?)", "P001", "z101", "z002", "别人的消息");
		MainWyActivity main = loginWy("P001", "z001", "123");
		waitFor(() -> tiles(main).size() == 22);
		WebmsgActivity inbox = openTile(main, "站内短信", WebmsgActivity.class);
		// The title carries the page as current/total: 10 rows per page gives 2 pages here.
		waitFor(() -> text(inbox, R.id.textTitle).equals("站内短信     1/2页"));
		View first = row(inbox.listViewZl, 0);
		assertEquals("z002", ((TextView) first.findViewById(R.id.textViewItemTitle)).getText().toString());
		assertEquals("明天上午检查消防通道，请安排人员。", ((TextView) first.findViewById(R.id.textViewItemMessage)).getText().toString());
		assertEquals("发送时间:2026-01-05 09:00:00", ((TextView) first.findViewById(R.id.textViewItemAuthor)).getText().toString());

		// listItem holds only the page shown: loading more gives page 2 with its 3 rows, and a
		// refresh returns to page 1.
		inbox.onLoadMore();
		waitFor(() -> text(inbox, R.id.textTitle).equals("站内短信     2/2页"));
		assertEquals(3, inbox.listItem.size());
		inbox.onRefresh();
		waitFor(() -> text(inbox, R.id.textTitle).equals("站内短信     1/2页"));

		String id = inbox.listItem.get(0).get("id").toString();
		// Position 1 is row 0, because the list's header takes position 0. Opening a message shows
		// it in a dialog and marks it read on the server.
		inbox.listViewZl.performItemClick(row(inbox.listViewZl, 0), 1, 0);
		assertEquals("明天上午检查消防通道，请安排人员。", dialogMessage());
		waitFor(() -> "1".equals(value("select flagv from webmsg where id=?", id)));

		// a delete that the server answers with an error: the screen says so and the message stays
		refused("webmsg", "删除失败，请重试!", () -> pressDialog(DialogInterface.BUTTON_NEUTRAL));
		// The server refused the delete, so the page still holds all 10 rows.
		assertEquals(10, inbox.listItem.size());
		inbox.listViewZl.performItemClick(row(inbox.listViewZl, 0), 1, 0);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		// A delete sets flagd on the server, the row leaves the page, and the next message moves
		// to the top.
		waitFor(() -> "1".equals(value("select flagd from webmsg where id=?", id)));
		waitFor(() -> inbox.listItem.size() == 9);
		assertEquals("3号楼电梯已修好。", inbox.listItem.get(0).get("message"));
	}

	@Test
	public void sendingToAKnownUserStoresTheMessageAndAnUnknownCodeIsRefused() throws Exception {
		MainWyActivity main = loginWy("P001", "z001", "123");
		waitFor(() -> tiles(main).size() == 22);
		WebmsgActivity inbox = openTile(main, "站内短信", WebmsgActivity.class);
		click(inbox, R.id.imageButtonRight);
		SetWebmsgActivity send = open(inbox, SetWebmsgActivity.class);
		// Code z101 is refused as an unknown receiver, and the form stays open so the message can
		// be corrected.
		type(send, R.id.editTextJsbh, "z101");
		type(send, R.id.editTextInfo, "下午开会");
		click(send, R.id.buttonOk);
		waitForDialog("接收人不存在，请检查");
		assertFalse(send.isFinishing());

		type(send, R.id.editTextJsbh, "z002");
		click(send, R.id.buttonOk);
		waitForDialog("发送成功");
		// The stored message names the logged-in user z001 as sender.
		assertEquals("z001", value("select fsbh from webmsg where jsbh=? and info=?", "z002", "下午开会"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(send::isFinishing);
	}

	@Test
	public void messageThatCannotBeSentSaysSoAndStaysToBeSentAgain() throws Exception {
		WebmsgActivity inbox = openTile(loginWy("P001", "z001", "123"), "站内短信", WebmsgActivity.class);
		click(inbox, R.id.imageButtonRight);
		SetWebmsgActivity send = open(inbox, SetWebmsgActivity.class);
		type(send, R.id.editTextJsbh, "z002");
		type(send, R.id.editTextInfo, "下午开会");
		cannotSend(send, "发送失败，请重试!");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void directoriesListFindByNameAndShowPhotos() throws Exception {
		// Photos are cached on external storage, so it must read as mounted for them to load.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainWyActivity main = loginWy("P001", "z001", "123");
		waitFor(() -> tiles(main).size() == 22);
		TxdaActivity txda = openTile(main, "通  讯  录", TxdaActivity.class);
		ListView menu = (ListView) txda.findViewById(R.id.listViewZl);
		// The directory menu holds three entries: the public book, staff and owners' committee.
		waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
		assertEquals("业委通讯", ((TextView) row(menu, 2).findViewById(R.id.textViewItemTitle)).getText().toString());

		menu.performItemClick(row(menu, 0), 0, 0);
		ContactActivity contact = open(txda, ContactActivity.class);
		waitFor(() -> text(contact, R.id.textTitle).equals("公共通讯录     1/1页"));
		assertEquals(3, contact.listItem.size());
		// The find dialog's text filters the list to the matching entry.
		click(contact, R.id.imageButtonRight);
		AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find.findViewById(R.id.editTextFind)).setText("居委");
		find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> contact.listItem.size() == 1);
		assertEquals("社区居委会", ((TextView) row(contact.listViewZl, 0).findViewById(R.id.textViewItemTitle)).getText().toString());

		menu.performItemClick(row(menu, 1), 1, 0);
		WytxActivity wytx = open(txda, WytxActivity.class);
		waitFor(() -> text(wytx, R.id.textTitle).equals("物业通讯     1/1页"));
		assertEquals(3, wytx.listItem.size());
		// A staff member with a photo gets the Uri of a cached file, one without gets the app
		// icon's resource id, and the post is shown with a prefix.
		assertPhoto(wytx.listItem.get(0), "z001.png");
		assertEquals(R.drawable.wuyequanicon, wytx.listItem.get(1).get("logo"));
		assertEquals("职务:主管", wytx.listItem.get(1).get("zw"));

		menu.performItemClick(row(menu, 2), 2, 0);
		YwtxActivity ywtx = open(txda, YwtxActivity.class);
		waitFor(() -> text(ywtx, R.id.textTitle).equals("业委通讯     1/1页"));
		assertEquals("陈主任", ywtx.listItem.get(0).get("name"));
		assertPhoto(ywtx.listItem.get(0), "y001.png");
	}

	@Test
	public void contactsPageThatFailsKeepsTheShownOne() throws Exception {
		// Eight more entries push the public book past one page of 10.
		for (int i = 0; i < 8; i++) {
			update("insert into phonebook (plotbh, mc, phone) values ('P001', ?, '025-80000009')", "物业分部" + i);
		}
		TxdaActivity txda = openTile(loginWy("P001", "z001", "123"), "通  讯  录", TxdaActivity.class);
		ListView menu = (ListView) txda.findViewById(R.id.listViewZl);
		waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
		menu.performItemClick(row(menu, 0), 0, 0);
		ContactActivity contact = open(txda, ContactActivity.class);
		failedPageKeepsTheShownOne(contact, "phonebook", "公共通讯录", 1);
	}

	@Test
	public void directoriesWithoutACardListTheirMembersAndKeepTheShownPageWhenTheNextFails() throws Exception {
		// Extra staff and committee members give each directory a second page.
		for (int i = 0; i < 8; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", "z2" + i, "员工" + i);
		}
		for (int i = 0; i < 9; i++) {
			update("insert into ywda (plotbh, bh, name) values ('P001', ?, ?)", "y2" + i, "委员" + i);
		}
		TxdaActivity txda = openTile(loginWy("P001", "z001", "123"), "通  讯  录", TxdaActivity.class);
		ListView menu = (ListView) txda.findViewById(R.id.listViewZl);
		waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
		menu.performItemClick(row(menu, 1), 1, 0);
		WytxActivity wytx = open(txda, WytxActivity.class);
		directoryWithoutACard(wytx, wytx.listViewZl, "物业通讯", "zgda");
		menu.performItemClick(row(menu, 2), 2, 0);
		YwtxActivity ywtx = open(txda, YwtxActivity.class);
		directoryWithoutACard(ywtx, ywtx.listViewZl, "业委通讯", "ywda");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewersShowTitleMessageAndPictureAndZoom() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The extras give a title, an HTML message and a picture to fetch into the zgphoto cache.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowActivity.class)
				.putExtra("ServerIp", server.url()).putExtra("Login_PlotBh", "P001").putExtra("Login_Bh", "z001").putExtra("Login_Key", "123")
				.putExtra("Title", "停水通知").putExtra("Message", "<b>周六</b>上午停水")
				.putExtra("Fj_name", "z001.png").putExtra("Fj_url", server.url() + "/zgphoto/P001/z001.png").putExtra("Fj_dir", "zgphoto");
		BrowActivity brow = Robolectric.buildActivity(BrowActivity.class, intent).setup().get();
		assertEquals("停水通知", brow.getTitle().toString());
		// The HTML is rendered, so the bold tag leaves only its text.
		assertEquals("周六上午停水", text(brow, R.id.textViewZl));
		ImageView picture = (ImageView) brow.findViewById(R.id.imageViewZl);
		waitFor(() -> picture.getDrawable() != null);
		click(brow, R.id.buttonClose);
		assertTrue(brow.isFinishing());

		File photo = File.createTempFile("photo", ".png");
		Files.copy(server.files().resolve("zgphoto/P001/z001.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent show = new Intent(RuntimeEnvironment.getApplication(), BrowPhotoActivity.class)
				.putExtra("ServerIp", server.url()).putExtra("Login_PlotBh", "P001").putExtra("ImageURI", Uri.fromFile(photo).toString());
		BrowPhotoActivity viewer = Robolectric.buildActivity(BrowPhotoActivity.class, show).setup().get();
		assertEquals("浏览图片", text(viewer, R.id.textTitle));
		ImageView image = (ImageView) viewer.findViewById(R.id.imagePhoto);
		// The picture is first fitted to the screen width.
		assertEquals(viewer.nScreenWidth, width(image));
		ZoomControls zoom = (ZoomControls) viewer.findViewById(R.id.zoomControlsPhoto);
		// In ZoomControls child 1 zooms in and child 0 zooms out.
		zoom.getChildAt(1).performClick();
		int zoomedIn = width(image);
		// a zoom steps from the fitted picture
		assertEquals(viewer.nScreenWidth * 1.1, zoomedIn, 1);
		zoom.getChildAt(0).performClick();
		// A zoom out multiplies the current width by 0.9 and rounds it.
		assertEquals(Math.round(zoomedIn * 0.9f), width(image));
		// zooming out stops before the picture shrinks to nothing
		for (int i = 0; i < 100; i++) {
			zoom.getChildAt(0).performClick();
		}
		assertTrue(width(image) > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewerPictureCutOffMidwayIsFetchedAgainOnTheNextVisit() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A picture cut off midway fails with a toast and leaves no file in the cache, so a
		// partial picture is never kept.
		byte[] picture = Files.readAllBytes(server.files().resolve("zgphoto/P001/z001.png"));
		File cached = new File(Environment.getExternalStorageDirectory(), "wuyequan/cutphoto/z001.png");
		viewer(cutOff(picture));
		waitForToast("获取图片时出现错误!");
		assertFalse(cached.exists());

		// the next visit downloads the whole picture and shows it
		BrowActivity again = viewer(server.url() + "/zgphoto/P001/z001.png");
		ImageView shown = (ImageView) again.findViewById(R.id.imageViewZl);
		waitFor(() -> shown.getDrawable() != null);
		// The cached file now has the full length of the served picture.
		assertEquals(picture.length, cached.length());
	}

	/** Opens BrowActivity on a picture of that URL, cached under wuyequan/cutphoto. */
	private BrowActivity viewer(String url) {
		// Fj_dir cutphoto keeps this cache apart from the zgphoto one.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowActivity.class)
				.putExtra("ServerIp", server.url()).putExtra("Login_PlotBh", "P001").putExtra("Login_Bh", "z001").putExtra("Login_Key", "123")
				.putExtra("Title", "停水通知").putExtra("Message", "上午停水")
				.putExtra("Fj_name", "z001.png").putExtra("Fj_url", url).putExtra("Fj_dir", "cutphoto");
		return Robolectric.buildActivity(BrowActivity.class, intent).setup().get();
	}

	/** A URL whose one answer breaks off halfway through the picture, as when the network drops. */
	private static String cutOff(byte[] picture) throws IOException {
		// Port 0 with a backlog of 1, bound to loopback only.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// try-with-resources closes both sockets after the one client, so the URL answers
			// exactly once.
			try (ServerSocket s = socket; Socket client = s.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String line;
				// Skips the request headers up to the blank line.
				while ((line = request.readLine()) != null && !line.isEmpty()) {
				}
				OutputStream out = client.getOutputStream();
				// The chunk header announces the full length, but only half the bytes follow
				// before the socket closes. The reader therefore sees the stream end mid-chunk.
				out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(picture.length) + "\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(picture, 0, picture.length / 2);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/zgphoto/P001/z001.png";
	}

	/** The first page, whose first member has a photo, loads and says there is no card; a failed next page keeps it; a later try gets page 2. */
	private void directoryWithoutACard(Activity screen, XListView list, String title, String table) throws Exception {
		waitFor(() -> text(screen, R.id.textTitle).equals(title + "     1/2页"));
		// Storage is not mounted in this test, so the screen asks for an SD card and shows no
		// photos.
		assertEquals("请先安装好SD卡", ShadowToast.getTextOfLatestToast());
		assertEquals(10, records(list).size());
		// Without storage even the member with a photo has no logo.
		assertNull(records(list).get(0).get("logo"));
		// A failed next page keeps page 1 on screen.
		failedPageKeepsTheShownOne(screen, table, title, 1);
	}

	private static int width(ImageView image) {
		// The bitmap's pixel width measures the zoom, as the view's own size is not used.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private MainGsActivity loginGs(boolean autoLogin) {
		LoginGsActivity login = Robolectric.buildActivity(LoginGsActivity.class).setup().get();
		type(login, R.id.editTextWygsBh, "GS01");
		type(login, R.id.editTextBh, "g001");
		type(login, R.id.editTextKey, "123");
		((CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).setChecked(autoLogin);
		click(login, R.id.buttonLoginOk);
		return open(login, MainGsActivity.class);
	}

	/** Runs the work of the 60 s count timer once. */
	private static void pollOnce(MainWyActivity main) throws Exception {
		// Runs the task's work once on the test thread instead of waiting for its 60 s schedule;
		// the timer keeps its own schedule.
		java.lang.reflect.Field task = MainWyActivity.class.getDeclaredField("mTimerTaskMsg");
		task.setAccessible(true);
		((TimerTask) task.get(main)).run();
	}

	/** The view of a list's data row (after any header). */
	private static View row(ListView list, int index) {
		// Adds the header count so that index 0 is the first data row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	private static void assertPhoto(HashMap<String, Object> item, String name) {
		// A photo logo is a Uri whose last segment is the file name and whose path points to a
		// real file.
		Uri logo = (Uri) item.get("logo");
		assertEquals(name, logo.getLastPathSegment());
		assertTrue(new File(logo.getPath()).isFile());
	}

	private static SharedPreferences prefs() {
		// Mode 0 opens the same private "wuyequan" preferences that the screens read and write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("wuyequan", 0);
	}
}
