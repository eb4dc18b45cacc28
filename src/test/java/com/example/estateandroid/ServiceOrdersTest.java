package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Repair orders, complaints, service requests and repair jobs, from the module's start on. */
public class ServiceOrdersTest extends ServerTestCase {
	private final Map<Activity, Intent> started = new HashMap<>();

	@Test
	public void repairOrderIsAddedFoundAcceptedAndAnotherDeleted() throws Exception {
		BxdgActivity list = start(BxdgActivity.class, "报修管理", "z001");
		assertEquals("报修管理     1/1页", text(list, R.id.textTitle));
		serviceJob(list, SetBxdgActivity.class, SetBxdgFindActivity.class, BrowBxdgActivity.class, "bxdg", "bxdw",
				set -> type(set, R.id.editTextInfo, "厨房水管漏水"), R.drawable.bxdglogonsl, R.drawable.bxdglogoysl);
		assertEquals("厨房水管漏水", value("select bxinfo from bxdg where bxdw='3-1-301'"));
	}

	@Test
	public void repairOrderThatCannotBeSentSaysSoAndStaysToBeSentAgain() throws Exception {
		BxdgActivity list = start(BxdgActivity.class, "报修管理", "z001");
		Activity set = menu(list, R.id.menuAdd, SetBxdgActivity.class);
		type(set, R.id.editTextKhbh, "3-1-301");
		type(set, R.id.editTextInfo, "厨房水管漏水");
		cannotSend(set, "保存失败，请重试!");
	}

	@Test
	public void repairOrderThatCannotBeAcceptedOrDeletedStaysAndAFailedPageKeepsTheShownOne() throws Exception {
		for (int i = 0; i < 11; i++) {
			update("insert into bxdg (plotbh, bh, bxdw, bxinfo, rq, rqzd) values ('P001', ?, '3-1-303', '门铃坏了', current_date, current_timestamp)", "BX" + i);
		}
		BxdgActivity list = start(BxdgActivity.class, "报修管理", "z001");
		failedPageKeepsTheShownOne(list, "bxdg", "报修管理", 1);
		// an accept and a delete that the server answers with an error
		update("alter table bxdg rename to bxdg_x");
		cannotAcceptNorDelete(list, BrowBxdgActivity.class, R.drawable.bxdglogonsl);
	}

	@Test
	public void complaintIsAddedAgainstAPickedStaffMemberFoundAcceptedAndAnotherDeleted() throws Exception {
		TsdgActivity list = start(TsdgActivity.class, "投诉建议", "z001");
		assertEquals("投诉建议     1/1页", text(list, R.id.textTitle));
		serviceJob(list, SetTsdgActivity.class, SetTsdgFindActivity.class, BrowTsdgActivity.class, "tsdg", "tsdw", set -> {
			type(set, R.id.editTextInfo, "服务态度差");
			click(set, R.id.buttonSel);
			pick("请选择员工", 2);
			assertEquals("王五", text(set, R.id.editTextTsdx));
		}, R.drawable.tsdglogonsl, R.drawable.tsdglogoysl);
		assertEquals("王五", value("select tsdx from tsdg where tsdw='3-1-301'"));
	}

	@Test
	public void complaintSearchStaffPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		TsdgActivity list = start(TsdgActivity.class, "投诉建议", "z001");
		staffPicker(list, SetTsdgFindActivity.class, R.id.editTextTsdx, find -> find.bWaitShowSelZgDialog);
	}

	@Test
	public void complaintThatCannotBeAcceptedOrDeletedStaysAndAFailedPageKeepsTheShownOne() throws Exception {
		for (int i = 0; i < 11; i++) {
			update("insert into tsdg (plotbh, bh, tsdw, tsdx, tsinfo, rq, rqzd, loginbh, manzd)"
					+ " values ('P001', ?, '3-1-301', '王五', '服务态度差', current_date, current_timestamp, 'z001', '张三')", "TS" + i);
		}
		TsdgActivity list = start(TsdgActivity.class, "投诉建议", "z001");
		failedPageKeepsTheShownOne(list, "tsdg", "投诉建议", 1);
		assertEquals("TS0", rows(list).get(0).get("bh"));

		// an accept and a delete that the server answers with an error, then that don't reach it
		update("alter table tsdg rename to tsdg_x");
		cannotAcceptNorDelete(list, BrowTsdgActivity.class, R.drawable.tsdglogonsl);
		update("alter table tsdg_x rename to tsdg");
		restartServer();
		cannotAcceptNorDelete(list, BrowTsdgActivity.class, R.drawable.tsdglogonsl);
	}

	@Test
	public void complaintFormSaysWhenStaffOrTheServerCannotBeReachedAndOffersMoreThanAHundredStaff() throws Exception {
		TsdgActivity list = start(TsdgActivity.class, "投诉建议", "z001");
		restartServer();
		SetTsdgActivity set = menu(list, R.id.menuAdd, SetTsdgActivity.class);
		waitForToast("获取员工资料失败，请重试!");
		// a tap on the picker fetches the staff again, and fails again
		click(set, R.id.buttonSel);
		waitForToast("获取员工资料失败，请重试!");
		// pointed at the server anew, which now has 101 more staff, a tap opens the picker with all of them
		addStaff(101);
		set.strServerIp = server.url();
		click(set, R.id.buttonSel);
		assertEquals(104, pick("请选择员工", 100));
		assertEquals("员工100", text(set, R.id.editTextTsdx));
		// the complaint itself cannot be saved: the form says so and stays
		type(set, R.id.editTextKhbh, "3-1-301");
		type(set, R.id.editTextInfo, "服务态度差");
		cannotSend(set, "保存失败，请重试!");
	}

	@Test
	public void serviceRequestIsAddedFoundAcceptedAndAnotherDeleted() throws Exception {
		FwsqActivity list = start(FwsqActivity.class, "服务申请", "z001");
		serviceJob(list, SetFwsqActivity.class, SetFwsqFindActivity.class, BrowFwsqActivity.class, "fwsq", "sqdw",
				set -> type(set, R.id.editTextInfo, "代收包裹"), R.drawable.fwsqlogonsl, R.drawable.fwsqlogoysl);
		assertEquals("代收包裹", value("select sqinfo from fwsq where sqdw='3-1-301'"));
	}

	@Test
	public void serviceRequestThatCannotBeAcceptedOrDeletedStaysAndAFailedPageKeepsTheShownOne() throws Exception {
		for (int i = 0; i < 11; i++) {
			update("insert into fwsq (plotbh, bh, sqdw, sqinfo, rq, rqzd) values ('P001', ?, '3-1-303', '代收快递', current_date, current_timestamp)", "FW" + i);
		}
		FwsqActivity list = start(FwsqActivity.class, "服务申请", "z001");
		failedPageKeepsTheShownOne(list, "fwsq", "服务请求", 1);
		// an accept and a delete that the server answers with an error
		update("alter table fwsq rename to fwsq_x");
		cannotAcceptNorDelete(list, BrowFwsqActivity.class, R.drawable.fwsqlogonsl);
	}

	@Test
	public void serviceRequestThatCannotBeSentSaysSoAndStaysToBeSentAgain() throws Exception {
		FwsqActivity list = start(FwsqActivity.class, "服务申请", "z001");
		Activity set = menu(list, R.id.menuAdd, SetFwsqActivity.class);
		type(set, R.id.editTextKhbh, "3-1-301");
		type(set, R.id.editTextInfo, "代收包裹");
		cannotSend(set, "保存失败，请重试!");
	}

	@Test
	public void repairJobForAnOpenOrderIsAddedFoundByRepairmanAndDeleted() throws Exception {
		WxdgActivity list = start(WxdgActivity.class, "维修登记", "z001");
		List<Map<String, Object>> rows = rows(list);
		// the last 30 days: the seed's older job is not listed
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).get("message").toString().contains("费用:15.00"));

		SetWxdgActivity set = menu(list, R.id.menuAdd, SetWxdgActivity.class);
		type(set, R.id.editTextKhbh, "2-1-201");
		click(set, R.id.buttonSelBxd);
		assertEquals(1, pick("请选择报修单", 0));
		assertEquals("BX202501100001", text(set, R.id.editTextBxdbh));
		assertEquals("2-1-201", text(set, R.id.editTextKhbh));
		type(set, R.id.editTextWxinfo, "更换门锁");
		click(set, R.id.buttonSelZg);
		pick("请选择员工", 0);
		type(set, R.id.editTextJe, "abc");
		click(set, R.id.buttonOk);
		assertEquals("金额必须是数字", dialogMessage());
		type(set, R.id.editTextJe, "120.5");
		save(list, set);

		rows = rows(list);
		assertEquals(2, rows.size());
		assertEquals("2-1-201", rows.get(0).get("title"));
		String message = rows.get(0).get("message").toString();
		assertTrue(message, message.contains("报修单号:BX202501100001") && message.contains("费用:120.50") && message.contains("维修员:张三"));
		assertEquals(R.drawable.jftzwf, rows.get(0).get("flag"));
		// the order is marked repaired by the job's repairman
		assertEquals("张三", value("select mancl from bxdg where bh='BX202501100001'"));

		SetWxdgFindActivity find = menu(list, R.id.menuFind, SetWxdgFindActivity.class);
		click(find, R.id.buttonSel);
		pick("请选择员工", 0);
		assertEquals("张三", text(find, R.id.editTextManwx));
		click(find, R.id.buttonOk);
		back(list, find);
		rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals("2-1-201", rows.get(0).get("title"));

		item(list, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2-1-201", shadowOf(dialog).getTitle().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows(list).isEmpty());
		waitFor(() -> "0".equals(value("select count(*) from wxdg where wxinfo='更换门锁'")));
	}

	@Test
	public void repairJobSearchStaffPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		WxdgActivity list = start(WxdgActivity.class, "维修登记", "z001");
		staffPicker(list, SetWxdgFindActivity.class, R.id.editTextManwx, find -> find.bWaitShowSelZgDialog);
	}

	@Test
	public void repairJobChoosersConfirmedUntouchedTakeTheCheckedOrderKeepTheRoomAndOfferEveryEntry() throws Exception {
		addStaff(101);
		WxdgActivity list = start(WxdgActivity.class, "维修登记", "z001");
		SetWxdgActivity set = menu(list, R.id.menuAdd, SetWxdgActivity.class);
		// confirmed as it opens, the order chooser takes the order it shows checked
		type(set, R.id.editTextKhbh, "2-1-201");
		click(set, R.id.buttonSelBxd);
		assertEquals(0, picker("请选择报修单").getListView().getCheckedItemPosition());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("BX202501100001", text(set, R.id.editTextBxdbh));
		assertEquals("2-1-201", text(set, R.id.editTextKhbh));
		// a room without open orders stays as typed
		type(set, R.id.editTextKhbh, "3-1-309");
		click(set, R.id.buttonSelBxd);
		picker("请选择报修单");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("3-1-309", text(set, R.id.editTextKhbh));
		// more than 500 open orders and more than 100 staff are all offered
		for (int i = 0; i <= 500; i++) {
			update("insert into bxdg (plotbh, bh, bxdw, rq) values ('P001', ?, '3-1-309', current_date)", "BX" + i);
		}
		click(set, R.id.buttonSelBxd);
		assertEquals(501, pick("请选择报修单", 500));
		assertEquals("BX0", text(set, R.id.editTextBxdbh));
		click(set, R.id.buttonSelZg);
		assertEquals(104, pick("请选择员工", 100));
		assertEquals("员工100", text(set, R.id.editTextManwx));
	}

	@Test
	public void repairJobFormSaysWhenStaffOrdersOrTheServerCannotBeReached() throws Exception {
		WxdgActivity list = start(WxdgActivity.class, "维修登记", "z001");
		restartServer();
		SetWxdgActivity set = menu(list, R.id.menuAdd, SetWxdgActivity.class);
		waitForToast("获取员工资料失败，请重试!");
		// a tap on the staff picker fetches the staff again, and fails again
		click(set, R.id.buttonSelZg);
		waitForToast("获取员工资料失败，请重试!");
		click(set, R.id.buttonSelBxd);
		waitForToast("获取报修单资料失败，请重试!");
		// pointed at the server anew, a tap opens the staff picker
		set.strServerIp = server.url();
		click(set, R.id.buttonSelZg);
		pick("请选择员工", 0);
		assertEquals("张三", text(set, R.id.editTextManwx));
		// the job itself cannot be saved: the form says so and stays
		type(set, R.id.editTextKhbh, "2-1-201");
		type(set, R.id.editTextWxinfo, "更换门锁");
		cannotSend(set, "保存失败，请重试!");
	}

	@Test
	public void repairJobsKeepTheShownPageWhenTheNextFailsAndOneThatCannotBeDeletedStays() throws Exception {
		for (int i = 0; i < 11; i++) {
			update("insert into wxdg (plotbh, bh, wxdw, wxinfo, rq, rqzd) values ('P001', ?, '3-1-301', '检修', current_date, current_date)", "WX" + i);
		}
		WxdgActivity list = start(WxdgActivity.class, "维修登记", "z001");
		failedPageKeepsTheShownOne(list, "wxdg", "维修管理", 2);

		// a delete that the server answers with an error says so and the row stays
		refused("wxdg", "删除失败，请重试!", () -> {
			item(list, 0);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
		});
		assertEquals(2, rows(list).size());
		// one that goes through takes the row asked for
		deleteRemovesTheAskedRow(list.findViewById(R.id.listViewZl), DialogInterface.BUTTON_POSITIVE);

		// a delete that cannot reach the server says so and the row stays
		restartServer();
		ShadowToast.reset();
		item(list, 0);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除失败，请重试!");
		assertEquals(1, rows(list).size());
	}

	@Test
	public void findByFlagsListsAcceptedOrdersWhoseScreenOffersNoAcceptOrDelete() throws Exception {
		BxdgActivity list = start(BxdgActivity.class, "报修管理", "z001");
		SetBxdgFindActivity find = menu(list, R.id.menuFind, SetBxdgFindActivity.class);
		click(find, R.id.radioSlYes);
		click(find, R.id.radioClNo);
		click(find, R.id.buttonOk);
		back(list, find);
		List<Map<String, Object>> rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals("2-1-201", rows.get(0).get("title"));
		assertTrue(rows.get(0).get("author").toString().endsWith("维修:否"));
		assertEquals(R.drawable.bxdglogoysl, rows.get(0).get("logo"));

		BrowBxdgActivity brow = item(list, 0, BrowBxdgActivity.class);
		assertEquals("是", text(brow, R.id.textViewSl));
		assertEquals("    已派王五处理", text(brow, R.id.textViewSlbz));
		assertEquals(View.VISIBLE, brow.findViewById(R.id.layoutSlbz).getVisibility());
		assertEquals(View.INVISIBLE, brow.findViewById(R.id.buttonSl).getVisibility());
		assertEquals(View.GONE, brow.findViewById(R.id.imageButtonRight).getVisibility());
	}

	@Test
	public void userWithoutRightsGetsNoAddNorAcceptNorDelete() throws Exception {
		// z002 holds module 5 with every right 0; the orders are inserted here, as none waits in the seed
		update("insert into bxdg (plotbh, bh, bxdw, bxinfo, rq, rqzd) values ('P001', 'BX1', '3-1-303', '门铃坏了', current_date, current_timestamp)");
		BxdgActivity list = start(BxdgActivity.class, "报修管理", "z002");
		click(list, R.id.imageButtonRight);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, popup.findViewById(R.id.menuAdd).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.menuFind).getVisibility());

		BrowBxdgActivity brow = item(list, 0, BrowBxdgActivity.class);
		assertEquals("否", text(brow, R.id.textViewSl));
		assertEquals(View.INVISIBLE, brow.findViewById(R.id.buttonSl).getVisibility());
		assertEquals(View.GONE, brow.findViewById(R.id.imageButtonRight).getVisibility());
	}

	@Test
	public void complaintListThatCannotLoadSaysSoUnderItsOwnTitle() throws Exception {
		Intent intent = clickTile(loginWy("P001", "z001", "123"), "投诉建议", TsdgActivity.class);
		restartServer();
		TsdgActivity list = Robolectric.buildActivity(TsdgActivity.class, intent).setup().get();
		waitForToast("获取数据失败，请重试!");
		assertEquals("投诉建议", text(list, R.id.textTitle));
	}

	/**
	 * The job of the three accepting modules: an empty room is refused; two records are added; the
	 * list of those not yet accepted shows both; a find by room shows the first, which is opened and
	 * accepted with a remark; the default list then shows the other, which is opened and deleted.
	 */
	private void serviceJob(Activity list, Class<? extends Activity> setClass, Class<? extends Activity> findClass,
			Class<? extends Activity> browClass, String table, String room, Consumer<Activity> fill, int notAccepted, int accepted)
			throws Exception {
		assertTrue(rows(list).isEmpty());
		Activity set = menu(list, R.id.menuAdd, setClass);
		fill.accept(set);
		click(set, R.id.buttonOk);
		assertEquals("房号不能为空", dialogMessage());
		type(set, R.id.editTextKhbh, "3-1-301");
		save(list, set);
		set = menu(list, R.id.menuAdd, setClass);
		fill.accept(set);
		type(set, R.id.editTextKhbh, "3-1-302");
		save(list, set);
		List<Map<String, Object>> rows = rows(list);
		assertEquals(2, rows.size());
		assertEquals("3-1-302", rows.get(0).get("title"));
		assertEquals(notAccepted, rows.get(1).get("logo"));

		Activity find = menu(list, R.id.menuFind, findClass);
		type(find, R.id.editTextKhbh, "3-1-301");
		click(find, R.id.buttonOk);
		back(list, find);
		rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals("3-1-301", rows.get(0).get("title"));

		Activity brow = item(list, 0, browClass);
		assertEquals("否", text(brow, R.id.textViewSl));
		click(brow, R.id.buttonSl);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextFind)).setText("已派人上门");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		back(list, brow);
		waitFor(() -> rows(list).get(0).get("logo").equals(accepted));
		assertEquals("z001|已派人上门", value("select mansl || '|' || slbz from " + table + " where " + room + "='3-1-301'"));

		find = menu(list, R.id.menuFind, findClass);
		click(find, R.id.buttonOk);
		back(list, find);
		rows = rows(list);
		assertEquals(1, rows.size());
		assertEquals("3-1-302", rows.get(0).get("title"));
		brow = item(list, 0, browClass);
		click(brow, R.id.imageButtonRight);
		assertEquals("确认删除吗?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		back(list, brow);
		waitFor(() -> rows(list).isEmpty());
		assertEquals("0", value("select count(*) from " + table + " where " + room + "='3-1-302'"));
	}

	/**
	 * Accepts the first record in its Brow screen, then deletes it, with the server failing: the user is told each time,
	 * the record stays listed and not accepted.
	 */
	private void cannotAcceptNorDelete(Activity list, Class<? extends Activity> browClass, int notAccepted) {
		ShadowToast.reset();
		Activity brow = item(list, 0, browClass);
		click(brow, R.id.buttonSl);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextFind)).setText("已派人上门");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		back(list, brow);
		waitForToast("受理失败，请重试!");
		assertEquals(notAccepted, rows(list).get(0).get("logo"));
		int shown = rows(list).size();
		brow = item(list, 0, browClass);
		click(brow, R.id.imageButtonRight);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		back(list, brow);
		waitForToast("删除失败，请重试!");
		assertEquals(shown, rows(list).size());
	}

	/**
	 * The staff picker (buttonSel) of a list's find screen, with 101 staff added to the seed's 3: while the staff table is
	 * away (the server answers 500) a tap says that the list failed; once it is back the next tap fetches it again and
	 * offers all 104. A screen left while the list is on its way shows no picker when the list comes.
	 */
	private <T extends Activity> void staffPicker(Activity list, Class<T> cls, int field, Predicate<T> waiting) throws Exception {
		for (int i = 1; i <= 101; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", "y" + i, "员工" + i);
		}
		T find = findWithoutStaff(list, cls);
		tapAfterFailure(find, R.id.buttonSel, "zgda", "获取员工资料失败，请重试!");
		// in the order of the staff codes: y1, y10, y100, y101, ...
		assertEquals(104, pick("请选择员工", 3));
		assertEquals("员工101", text(find, field));

		T left = findWithoutStaff(list, cls);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tapAfterFailure(left, R.id.buttonSel, "zgda", "获取员工资料失败，请重试!");
		click(left, R.id.buttonCancel);
		waitFor(() -> !waiting.test(left));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	private <T extends Activity> T findWithoutStaff(Activity list, Class<T> cls) throws Exception {
		update("alter table zgda rename to zgda_x");
		return menu(list, R.id.menuFind, cls);
	}

	/** Logs the user in, opens the module behind its tile on MainWyActivity and waits for the first page. */
	private static <T extends Activity> T start(Class<T> cls, String label, String user) {
		T list = openTile(loginWy("P001", user, "123"), label, cls);
		rows(list);
		return list;
	}

	/** Opens the list's popup menu, clicks one of its rows and opens the screen it starts. */
	private <T extends Activity> T menu(Activity list, int row, Class<T> cls) {
		click(list, R.id.imageButtonRight);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
		return child(list, cls);
	}

	/** Clicks a row of the list (0 is the first record) and opens the screen it starts. */
	private <T extends Activity> T item(Activity list, int row, Class<T> cls) {
		item(list, row);
		return child(list, cls);
	}

	private static void item(Activity list, int row) {
		clickRow((ListView) list.findViewById(R.id.listViewZl), row);
	}

	private <T extends Activity> T child(Activity list, Class<T> cls) {
		Intent intent = nextStarted(list, cls);
		T child = Robolectric.buildActivity(cls, intent).setup().get();
		started.put(child, intent);
		return child;
	}

	/** Hands a finished screen's result back to the list, as the system does. */
	private void back(Activity list, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(list).receiveResult(started.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Saves a form, confirms the server's reply and goes back to the list. */
	private void save(Activity list, Activity set) {
		click(set, R.id.buttonOk);
		// a new dialog: the one of an earlier save said the same
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "保存成功".equals(dialogMessage()));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		back(list, set);
	}

	/** Waits for a picker of that title, picks an item and confirms; returns the number of items it offered. */
	private static int pick(String title, int index) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		return dialog.getListView().getCount();
	}

	/** Waits for a picker of that title to show and gives it. */
	private static AlertDialog picker(String title) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Adds staff 员工0, 员工1... to plot P001, whose codes (y000...) come before the seed's. */
	private void addStaff(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", String.format("y%03d", i), "员工" + i);
		}
	}

	/** The records that the list shows, once its page has loaded. */
	private static List<Map<String, Object>> rows(Activity list) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog == null || !dialog.isShowing() || !"正在获取数据，请稍候....!".equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		return records(list.findViewById(R.id.listViewZl));
	}
}
