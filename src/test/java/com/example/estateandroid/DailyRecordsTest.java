/*
 * Robolectric tests for the inspection, visitor, duty, temporary-resident and renovation modules,
 * run as the signed-in z001 user. Each list screen is opened and its first load awaited through
 * its private waitDialog. Records are added or searched through forms started from the list's
 * popup menu, and a form's result is handed back to the list by hand with receiveResult. Failure
 * cases rename tables or call restartServer, then check that the shown pages, rows and forms are
 * kept. Private fields such as waitDialog, popupWindow and bWaitShowSelZgDialog are read by
 * reflection.
 */
package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DailyRecordsTest extends ServerTestCase {

	@Test
	public void inspectionIsRecordedForAKnownDeviceFoundByDeviceOrInspectorAndDeleted() throws Exception {
		SbxcActivity list = openList("设备巡查", SbxcActivity.class);
		// the seeded inspection is 40 days old: outside the default 30 days
		assertEquals(0, rows(list).size());
		assertEquals("设备巡查     1/1页", text(list, R.id.textTitle));

		Intent request = menu(list, R.id.menuAdd, SetSbxcActivity.class);
		SetSbxcActivity form = Robolectric.buildActivity(SetSbxcActivity.class, request).setup().get();
		// Required fields are checked one at a time in a fixed order, and each refusal is shown as
		// a dialog.
		click(form, R.id.buttonOk);
		assertEquals("设备编号不能为空", dialogMessage());
		type(form, R.id.editTextSbbh, "SB009");
		click(form, R.id.buttonOk);
		assertEquals("巡查情况不能为空", dialogMessage());
		type(form, R.id.editTextXcinfo, "运行平稳");
		click(form, R.id.buttonOk);
		// An unknown device code is refused by the server, and the table still holds only the
		// seeded inspection.
		waitForDialog("此编号设备不存在，请检查！");
		assertEquals(1, count("select count(*) from sbxc"));
		type(form, R.id.editTextSbbh, "SB001");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		finishForm(list, request, form);
		assertEquals(1, rows(list).size());
		assertEquals("SB001", rows(list).get(0).get("title"));
		// message folds details such as the device name into one text, and author ends with the
		// name of the staff member who entered the record.
		assertTrue(rows(list).get(0).get("message").toString().contains("设备名称:1号楼电梯"));
		assertTrue(rows(list).get(0).get("author").toString().endsWith("制单:张三"));

		request = menu(list, R.id.menuFind, SetSbxcFindActivity.class);
		SetSbxcFindActivity find = Robolectric.buildActivity(SetSbxcFindActivity.class, request).setup().get();
		type(find, R.id.editTextSbbh, "SB002");
		// A search by device code shows the seeded inspection of SB002, although it is outside the
		// default 30 days.
		click(find, R.id.buttonOk);
		finishForm(list, request, find);
		assertEquals(1, rows(list).size());
		assertEquals("SB002", rows(list).get(0).get("title"));

		request = menu(list, R.id.menuFind, SetSbxcFindActivity.class);
		find = Robolectric.buildActivity(SetSbxcFindActivity.class, request).setup().get();
		// Searching by the first staff member gives only the inspection just saved.
		pickStaff(find, 0);
		assertEquals("张三", text(find, R.id.editTextManzd));
		click(find, R.id.buttonOk);
		finishForm(list, request, find);
		assertEquals(1, rows(list).size());
		assertEquals("SB001", rows(list).get(0).get("title"));

		clickRow(list, 0);
		// In the row's dialog, the positive button deletes.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> count("select count(*) from sbxc where sbbh='SB001'") == 0);
		waitFor(() -> rows(list).isEmpty());
	}

	@Test
	public void inspectionThatCannotBeDeletedStaysAndAFailedPageKeepsTheShownOne() throws Exception {
		// Twelve records leave page 2 with exactly two rows, which deletes expects once
		// failedPageKeepsTheShownOne is done.
		for (int i = 0; i < 12; i++) {
			update("insert into sbxc (plotbh, bh, sbbh, sbmc, sj, rq, rqzd, manzd, loginbh)"
					+ " values ('P001', ?, 'SB001', '1号楼电梯', '09:00', current_date, '2026-01-01', '张三', 'z001')", "XC" + i);
		}
		SbxcActivity list = openList("设备巡查", SbxcActivity.class);
		failedPageKeepsTheShownOne(list, "sbxc", "设备巡查", 2);
		deletes(list, "sbxc", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void inspectionSearchStaffPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		staffPicker(openList("设备巡查", SbxcActivity.class), SetSbxcFindActivity.class);
	}

	@Test
	public void inspectionThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		SbxcActivity list = openList("设备巡查", SbxcActivity.class);
		SetSbxcActivity form = Robolectric.buildActivity(SetSbxcActivity.class, menu(list, R.id.menuAdd, SetSbxcActivity.class)).setup().get();
		type(form, R.id.editTextSbbh, "SB001");
		type(form, R.id.editTextXcinfo, "运行平稳");
		cannotSend(form, "保存失败，请重试!");
	}

	@Test
	public void visitIsRegisteredFoundCheckedOutAndAnotherDeleted() throws Exception {
		VisitorActivity list = openList("访客登记", VisitorActivity.class);
		assertEquals(1, rows(list).size());

		Intent request = menu(list, R.id.menuAdd, SetVisitorActivity.class);
		SetVisitorActivity form = Robolectric.buildActivity(SetVisitorActivity.class, request).setup().get();
		type(form, R.id.editTextFkdx, "2-1-201");
		// The visited unit alone is not enough; the visitor name is required next.
		click(form, R.id.buttonOk);
		assertEquals("访客姓名不能为空", dialogMessage());
		type(form, R.id.editTextFkdw, "孙九");
		type(form, R.id.editTextRs, "3");
		type(form, R.id.editTextCpzh, "苏A88888");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		finishForm(list, request, form);
		assertEquals(2, rows(list).size());

		// A search by part of the plate with the not-left option finds only the new visit. Its
		// flag drawable changes once it is checked out.
		findVisits(list, "888", R.id.radioNo);
		assertEquals(1, rows(list).size());
		assertEquals("2-1-201", rows(list).get(0).get("title"));
		assertEquals(R.drawable.ybtzwq, rows(list).get(0).get("flag"));

		// For a visit that is still in, the positive button checks it out. Afterwards the positive
		// and neutral buttons are hidden, so only the negative button is left.
		AlertDialog dialog = clickRow(list, 0);
		assertEquals("核  销", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> R.drawable.ybtzyq == (Integer) rows(list).get(0).get("flag"));
		assertEquals(1, count("select count(*) from visitor where fkdw='孙九' and manout='张三'"));
		dialog = clickRow(list, 0);
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);

		// After check-out, the plate search finds the visit under the left option. A blank plate
		// with not-left then finds only the seeded visit.
		findVisits(list, "888", R.id.radioYes);
		assertEquals(1, rows(list).size());
		findVisits(list, "", R.id.radioNo);
		assertEquals(1, rows(list).size());
		assertEquals("1-1-102", rows(list).get(0).get("title"));
		clickRow(list, 0);
		// In the row's dialog, the neutral button deletes a visit.
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> count("select count(*) from visitor") == 1);
		waitFor(() -> rows(list).size() == 0);
	}

	@Test
	public void visitsKeepTheShownPageWhenTheNextFailsAndOneThatCannotBeDeletedStays() throws Exception {
		// Eleven visits today plus the seeded one give 12, so page 2 holds the two rows that
		// deletes expects.
		for (int i = 0; i < 11; i++) {
			update("insert into visitor (plotbh, bh, fkdx, fkdw, rqzd) values ('P001', ?, '3-1-301', '访客', formatdatetime(current_timestamp, 'yyyy-MM-dd HH:mm:ss'))", "FK1" + i);
		}
		VisitorActivity list = openList("访客登记", VisitorActivity.class);
		failedPageKeepsTheShownOne(list, "visitor", "访客管理", 2);
		// a check-out that the server answers with an error: the user is told, the visitor stays in
		refused("visitor", "核销失败，请重试!", () -> {
			clickRow(list, 0);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
		});
		// The row keeps its checked-in flag after the refused check-out.
		assertEquals(R.drawable.ybtzwq, rows(list).get(0).get("flag"));
		deletes(list, "visitor", DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void visitSearchStaffPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		staffPicker(openList("访客登记", VisitorActivity.class), SetVisitorFindActivity.class);
	}

	@Test
	public void visitThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		VisitorActivity list = openList("访客登记", VisitorActivity.class);
		SetVisitorActivity form = Robolectric.buildActivity(SetVisitorActivity.class, menu(list, R.id.menuAdd, SetVisitorActivity.class)).setup().get();
		type(form, R.id.editTextFkdx, "2-1-201");
		type(form, R.id.editTextFkdw, "孙九");
		cannotSend(form, "保存失败，请重试!");
	}

	@Test
	public void dutyEntryIsAddedFoundByPersonAndDeleted() throws Exception {
		ZbdjActivity list = openList("值班登记", ZbdjActivity.class);
		assertEquals(0, rows(list).size());

		Intent request = menu(list, R.id.menuAdd, SetZbdjActivity.class);
		SetZbdjActivity form = Robolectric.buildActivity(SetZbdjActivity.class, request).setup().get();
		// The form prefills the time field with the current time as HH:mm:ss.
		assertTrue(text(form, R.id.editTextSj).matches("\\d\\d:\\d\\d:\\d\\d"));
		click(form, R.id.buttonOk);
		assertEquals("发现情况不能为空", dialogMessage());
		// Any time text is accepted, as 08:30 shows, and it becomes the row's title.
		type(form, R.id.editTextSj, "08:30");
		type(form, R.id.editTextZbinfo, "东门路灯不亮");
		type(form, R.id.editTextClinfo, "已报修");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		finishForm(list, request, form);
		assertEquals("08:30", rows(list).get(0).get("title"));

		request = menu(list, R.id.menuFind, SetZbdjFindActivity.class);
		SetZbdjFindActivity find = Robolectric.buildActivity(SetZbdjFindActivity.class, request).setup().get();
		// The third staff member has no duty entries, so that search empties the list.
		pickStaff(find, 2);
		assertEquals("王五", text(find, R.id.editTextManzd));
		click(find, R.id.buttonOk);
		finishForm(list, request, find);
		assertEquals(0, rows(list).size());

		request = menu(list, R.id.menuFind, SetZbdjFindActivity.class);
		find = Robolectric.buildActivity(SetZbdjFindActivity.class, request).setup().get();
		pickStaff(find, 0);
		click(find, R.id.buttonOk);
		finishForm(list, request, find);
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).get("message").toString().contains("发现情况:东门路灯不亮"));

		clickRow(list, 0);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> count("select count(*) from zbdj") == 0);
	}

	@Test
	public void dutySearchStaffPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		staffPicker(openList("值班登记", ZbdjActivity.class), SetZbdjFindActivity.class);
	}

	@Test
	public void dutyEntryThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		ZbdjActivity list = openList("值班登记", ZbdjActivity.class);
		SetZbdjActivity form = Robolectric.buildActivity(SetZbdjActivity.class, menu(list, R.id.menuAdd, SetZbdjActivity.class)).setup().get();
		type(form, R.id.editTextZbinfo, "东门路灯不亮");
		cannotSend(form, "保存失败，请重试!");
	}

	@Test
	public void dutyEntriesKeepTheShownPageWhenTheNextFailsAndOneThatCannotBeDeletedStays() throws Exception {
		// Twelve entries give two pages, with two rows on page 2.
		for (int i = 0; i < 12; i++) {
			update("insert into zbdj (plotbh, bh, sj, rq, rqzd, manzd) values ('P001', ?, '08:00', current_date, '2026-01-01', '张三')", "ZB" + i);
		}
		ZbdjActivity list = openList("值班登记", ZbdjActivity.class);
		failedPageKeepsTheShownOne(list, "zbdj", "值班情况", 2);
		deletes(list, "zbdj", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void residentIsRegisteredShownTodayFoundByNameAndLeftStateAndDeleted() throws Exception {
		ZsrkActivity list = openList("暂住人口", ZsrkActivity.class);
		// by default only today's entries of this user: the seeded resident is 李四's, of 2025
		assertEquals(0, rows(list).size());

		Intent request = menu(list, R.id.menuAdd, SetZsrkActivity.class);
		SetZsrkActivity form = Robolectric.buildActivity(SetZsrkActivity.class, request).setup().get();
		type(form, R.id.editTextName, "周十");
		click(form, R.id.buttonOk);
		assertEquals("出生日期不能为空", dialogMessage());
		((RadioButton) form.findViewById(R.id.radioNo)).setChecked(true);
		type(form, R.id.editTextBorn, "1995-03-08");
		type(form, R.id.editTextPhone, "13500000002");
		type(form, R.id.editTextSfzh, "320100199503080021");
		type(form, R.id.editTextYzbh, "1-1-102");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		finishForm(list, request, form);
		assertEquals(1, rows(list).size());
		assertEquals("周十", rows(list).get(0).get("title"));
		assertTrue(rows(list).get(0).get("message").toString().startsWith("性别:女\r\n"));
		assertEquals(R.drawable.ybtzwq, rows(list).get(0).get("flag"));

		// radioYes then lists only the seeded resident and radioNo only the new one, and the flag
		// drawable follows that state.
		findResidents(list, "赵六", R.id.radioAll);
		assertEquals(1, rows(list).size());
		assertEquals(R.drawable.ybtzyq, rows(list).get(0).get("flag"));
		findResidents(list, "", R.id.radioYes);
		assertEquals(1, rows(list).size());
		assertEquals("赵六", rows(list).get(0).get("title"));
		findResidents(list, "", R.id.radioNo);
		assertEquals(1, rows(list).size());
		assertEquals("周十", rows(list).get(0).get("title"));

		clickRow(list, 0);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> count("select count(*) from zsrk where name='周十'") == 0);
	}

	@Test
	public void residentThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		ZsrkActivity list = openList("暂住人口", ZsrkActivity.class);
		SetZsrkActivity form = Robolectric.buildActivity(SetZsrkActivity.class, menu(list, R.id.menuAdd, SetZsrkActivity.class)).setup().get();
		type(form, R.id.editTextName, "周十");
		type(form, R.id.editTextBorn, "1995-03-08");
		type(form, R.id.editTextPhone, "13500000002");
		type(form, R.id.editTextSfzh, "320100199503080021");
		type(form, R.id.editTextYzbh, "1-1-102");
		cannotSend(form, "保存失败，请重试!");
	}

	@Test
	public void residentsKeepTheShownPageWhenTheNextFailsAndOneThatCannotBeDeletedStays() throws Exception {
		for (int i = 0; i < 12; i++) {
			update("insert into zsrk (plotbh, name, rq, rqzd, manzd) values ('P001', ?, current_date, formatdatetime(current_date, 'yyyy-MM-dd'), '张三')", "住户" + i);
		}
		ZsrkActivity list = openList("暂住人口", ZsrkActivity.class);
		failedPageKeepsTheShownOne(list, "zsrk", "暂住人口", 2);
		deletes(list, "zsrk", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void renovationIsStoredAndEmptyRequiredFieldsRefused() throws Exception {
		// The renovation tile opens the form directly rather than a list.
		SetZxdgActivity form = openTile(loginWy("P001", "z001", "123"), "装修登记", SetZxdgActivity.class);
		click(form, R.id.buttonOk);
		assertEquals("联系电话不能为空", dialogMessage());
		type(form, R.id.editTextPhone, "13600000002");
		click(form, R.id.buttonOk);
		assertEquals("进场日期不能为空", dialogMessage());
		type(form, R.id.editTextRqstart, "2026-05-01");
		click(form, R.id.buttonOk);
		assertEquals("装修情况不能为空", dialogMessage());
		type(form, R.id.editTextZxgs, "美家装饰");
		type(form, R.id.editTextXkzh, "ZX-001");
		// Ticking checkBoxZxht stores zxht as 是, while the untouched zxtz is stored as 否.
		click(form, R.id.checkBoxZxht);
		type(form, R.id.editTextInfo, "厨卫翻新");
		click(form, R.id.buttonOk);
		waitForDialog("保存成功");
		// The row is read straight from the server's database while the success dialog still
		// shows. Joining every field into one string makes a mismatch show all columns at once.
		try (Statement st = server.db().createStatement();
				ResultSet rs = st.executeQuery("select * from zxdg")) {
			assertTrue(rs.next());
			assertEquals("13600000002 美家装饰 ZX-001 是 否 2026-05-01 厨卫翻新 张三 P001",
					rs.getString("phone") + " " + rs.getString("zxgs") + " " + rs.getString("xkzh") + " " + rs.getString("zxht") + " "
							+ rs.getString("zxtz") + " " + rs.getString("rqstart") + " " + rs.getString("zxinfo") + " "
							+ rs.getString("manzd") + " " + rs.getString("plotbh"));
		}
		// The OK of the success dialog finishes the form.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
	}

	@Test
	public void renovationThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		SetZxdgActivity form = openTile(loginWy("P001", "z001", "123"), "装修登记", SetZxdgActivity.class);
		type(form, R.id.editTextPhone, "13600000002");
		type(form, R.id.editTextRqstart, "2026-05-01");
		type(form, R.id.editTextInfo, "厨卫翻新");
		cannotSend(form, "保存失败，请重试!");
	}

	@Test
	public void listsPageTenRowsAtATime() throws Exception {
		// Eleven entries give page 1 of ten and page 2 of one; the single row on page 2 is the one
		// whose sj is 0, as asserted.
		for (int i = 0; i < 11; i++) {
			update("insert into zbdj (plotbh, bh, sj, rq, rqzd, manzd) values ('P001', 'ZB" + i + "', '"
					+ i + "', current_date, '2026-01-01', '张三')");
		}
		ZbdjActivity list = openList("值班登记", ZbdjActivity.class);
		assertEquals(10, rows(list).size());
		assertEquals("值班情况     1/2页", text(list, R.id.textTitle));
		XListView xlist = (XListView) list.findViewById(R.id.listViewZl);
		// Paging is driven through the XListView itself rather than a direct listener call, and
		// each reload is awaited through the wait dialog before the title is read.
		loadMore(xlist);
		loaded(list);
		assertEquals("值班情况     2/2页", text(list, R.id.textTitle));
		assertEquals(1, rows(list).size());
		assertEquals("0", rows(list).get(0).get("title"));
		pullDown(xlist);
		loaded(list);
		assertEquals("值班情况     1/2页", text(list, R.id.textTitle));
	}

	/**
	 * The staff picker of a list's find screen, with 101 staff added to the seed's 3: while the staff table is away (the
	 * server answers 500) a tap says that the list failed; once it is back the next tap fetches it again and offers all
	 * 104. A screen left while the list is on its way shows no picker when the list comes.
	 */
	private void staffPicker(Activity list, Class<? extends Activity> cls) throws Exception {
		for (int i = 1; i <= 101; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", "y" + i, "员工" + i);
		}
		Activity find = findWithoutStaff(list, cls);
		tapAfterFailure(find, R.id.buttonSel, "zgda", "获取员工资料失败，请重试!");
		// The picker's title is matched so that it is not mistaken for an earlier dialog, such as
		// the failure message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "请选择员工".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals(104, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		// in the order of the staff codes: y1, y10, y100, y101, ...
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("员工101", text(find, R.id.editTextManzd));

		Activity left = findWithoutStaff(list, cls);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tapAfterFailure(left, R.id.buttonSel, "zgda", "获取员工资料失败，请重试!");
		click(left, R.id.buttonCancel);
		// bWaitShowSelZgDialog turning false marks the pending picker request as done. The latest
		// dialog must still be the earlier one, which shows that no picker came up for the screen
		// that was left.
		waitFor(() -> !(Boolean) field(left, "bWaitShowSelZgDialog"));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	private Activity findWithoutStaff(Activity list, Class<? extends Activity> cls) throws Exception {
		// Each call renames zgda so that the find form's staff request fails. The table must be
		// back under its own name before a second call, or this rename fails.
		update("alter table zgda rename to zgda_x");
		return Robolectric.buildActivity(cls, menu(list, R.id.menuFind, cls)).setup().get();
	}

	/**
	 * Deletes the first of two rows: a confirmed delete that the server answers with an error, or that can't reach it,
	 * says it failed and the row stays; one that goes through takes that row, even when the other is tapped before the reply.
	 */
	private void deletes(Activity list, String table, int deleteButton) throws Exception {
		refused(table, "删除失败，请重试!", () -> {
			clickRow(list, 0);
			pressDialog(deleteButton);
		});
		assertEquals(2, rows(list).size());
		deleteRemovesTheAskedRow(list.findViewById(R.id.listViewZl), deleteButton);
		restartServer();
		// The toast record is cleared so that the wait below sees a new failure toast, not the
		// earlier one.
		ShadowToast.reset();
		clickRow(list, 0);
		pressDialog(deleteButton);
		waitForToast("删除失败，请重试!");
		assertEquals(1, rows(list).size());
	}

	/** Logs z001 in, opens the module behind the tile of that label and waits for the list's first load. */
	private static <T extends Activity> T openList(String label, Class<T> cls) {
		T list = openTile(loginWy("P001", "z001", "123"), label, cls);
		loaded(list);
		return list;
	}

	/**
	 * Reads a private field declared on the object's own class, not on a superclass; a missing
	 * field fails the test as an AssertionError.
	 */
	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the list's load is over (its wait dialog closed). */
	private static void loaded(Activity list) {
		waitFor(() -> !((Dialog) field(list, "waitDialog")).isShowing());
	}

	/**
	 * Reads the rows as they are now, without waiting, so callers first wait for the list with
	 * loaded.
	 */
	private static List<Map<String, Object>> rows(Activity list) {
		return records(list.findViewById(R.id.listViewZl));
	}

	/** Opens the list's popup, clicks an entry and returns the intent it started for a result. */
	private static Intent menu(Activity list, int entry, Class<? extends Activity> cls) {
		click(list, R.id.imageButtonRight);
		((PopupWindow) field(list, "popupWindow")).getContentView().findViewById(entry).performClick();
		return nextStarted(list, cls);
	}

	/** Hands a finished form's result back to the list and waits for its reload. */
	private static void finishForm(Activity list, Intent request, Activity form) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Some forms finish on their own, while others wait for OK on a success dialog; OK is
		// pressed only when the form is still open and a dialog is showing.
		if (!form.isFinishing() && dialog != null && dialog.isShowing()) {
			pressDialog(DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(form.isFinishing());
		// The list gets exactly the form's result code and intent, as the system would deliver
		// them.
		shadowOf(list).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		loaded(list);
	}

	private static AlertDialog clickRow(Activity list, int row) {
		clickRow((ListView) list.findViewById(R.id.listViewZl), row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each row's dialog is titled with that row's title, which confirms that the tapped row is
		// the one shown.
		assertEquals(rows(list).get(row).get("title"), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** Picks a staff member of the plot (in the seed's order z001, z002, z003) in a find form. */
	private static void pickStaff(Activity find, int index) {
		click(find, R.id.buttonSel);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "请选择员工".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private static void findVisits(VisitorActivity list, String cpzh, int out) {
		Intent request = menu(list, R.id.menuFind, SetVisitorFindActivity.class);
		SetVisitorFindActivity find = Robolectric.buildActivity(SetVisitorFindActivity.class, request).setup().get();
		type(find, R.id.editTextCpzh, cpzh);
		((RadioButton) find.findViewById(out)).setChecked(true);
		click(find, R.id.buttonOk);
		finishForm(list, request, find);
	}

	private static void findResidents(ZsrkActivity list, String name, int left) {
		Intent request = menu(list, R.id.menuFind, SetZsrkFindActivity.class);
		SetZsrkFindActivity find = Robolectric.buildActivity(SetZsrkFindActivity.class, request).setup().get();
		type(find, R.id.editTextName, name);
		((RadioButton) find.findViewById(left)).setChecked(true);
		click(find, R.id.buttonOk);
		finishForm(list, request, find);
	}
}
