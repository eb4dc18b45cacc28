/*
 * Drives the parcel, house and parking-space list screens end to end under Robolectric against a
 * seeded server, asserting on the text their list adapters render. Each test logs in to plot P001,
 * opens a tile and waits until the list's wait dialog has closed with an adapter set. It then
 * builds the child add or find screen from the Intent the list started, fills it, and feeds that
 * screen's result back to the list with receiveResult so the list reloads. Failures are provoked
 * by renaming the syszd table or restarting the server, and the tests then check that the shown
 * rows stay and a message appears.
 */
package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ParcelsAndHousesTest extends ServerTestCase {

	@Test
	public void parcelIsRegisteredFoundSignedAndAnotherDeleted() throws Exception {
		// Every test logs in to plot P001, so the row counts asserted below come from that plot's
		// seeded data.
		MailActivity mail = openTile(loginWy("P001", "z001", "123"), "邮件管理", MailActivity.class);
		waitForList(mail.listViewZl, () -> mail.waitDialog);
		// the last 30 days: the parcel of 40 days ago is not listed
		List<String> rows = rows(mail.listViewZl);
		// The assertion also fixes the order: the 1-1-102 row comes before the 1-1-101 row.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).contains("房号:1-1-102") && rows.get(1).contains("房号:1-1-101"));
		assertFalse(String.join("", rows).contains("2-1-201"));

		mail.findViewById(R.id.imageButtonRight).performClick();
		mail.popupWindow.getContentView().findViewById(R.id.menuAdd).performClick();
		// nextStarted takes the Intent the menu click started; the form is built from that same
		// Intent so receiveResult below can match it as the request.
		Intent request = nextStarted(mail, SetMailActivity.class);
		SetMailActivity set = Robolectric.buildActivity(SetMailActivity.class, request).setup().get();
		// OK with nothing typed checks that the empty-room rule is enforced on the form itself,
		// before any lookup.
		click(set, R.id.buttonOk);
		assertEquals("房号不能为空", dialogMessage());
		// Both the kinds spinner adapter and the courier flag bGetKddw must be ready, since
		// setSelection and pick need them loaded.
		waitFor(() -> set.spinnerRb.getAdapter() != null && set.bGetKddw);
		set.spinnerRb.setSelection(1);
		type(set, R.id.editTextJsbh, "9-9-999");
		type(set, R.id.editTextJsxm, "冯四");
		type(set, R.id.editTextSerial, "EMS3003");
		pick(set, "中国邮政");
		// Room 9-9-999 has no resident, so the save is refused with a dialog and the form stays
		// open; the same form is then reused with room 1-2-201.
		click(set, R.id.buttonOk);
		waitForDialog("接收人不存在，请检查");
		type(set, R.id.editTextJsbh, "1-2-201");
		click(set, R.id.buttonOk);
		waitForDialog("保存成功");
		// Confirming the success dialog is what finishes the form.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(set.isFinishing());
		// The form's result code and Intent are handed back to the list, which reloads and now
		// shows three rows.
		shadowOf(mail).receiveResult(request, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		waitForList(mail.listViewZl, () -> mail.waitDialog);
		rows = rows(mail.listViewZl);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).startsWith("包裹单号:YB"));
		// Text inside one TextView keeps its \r\n breaks, while texts from separate views run
		// together with no separator, as in "中国邮政登记日期:".
		assertTrue(rows.get(0).contains("房号:1-2-201\r\n接收人:冯四\r\n邮包单号:EMS3003"));
		// JspCalendar().getDate() gives today's date in the form the row prints, since the parcel
		// was just registered.
		assertTrue(rows.get(0).contains("物流公司:中国邮政登记日期:" + new JspCalendar().getDate() + "   取件:否"));

		// by courier: the new parcel and the signed letter
		find(mail, set2 -> pick(set2, "中国邮政"));
		rows = rows(mail.listViewZl);
		assertEquals(2, rows.size());
		// The second row shows that a seeded parcel for 1-1-102 shares the new parcel's courier.
		assertTrue(rows.get(1).contains("房号:1-1-102"));

		// by room, then sign for it
		find(mail, set2 -> type(set2, R.id.editTextJsbh, "1-2-201"));
		assertEquals(1, rows(mail.listViewZl).size());
		// Position 1 is the first data row, because position 0 of the adapter is the header.
		assertEquals(R.drawable.maillogonqj, logo(mail.listViewZl, 1));
		clickItem(mail.listViewZl, 1);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> logo(mail.listViewZl, 1) == R.drawable.maillogoyqj);
		// The signer is checked straight in the mail table, not only through the changed logo.
		assertEquals("张三", value("select mansp from mail where jsdw='1-2-201'"));
		// a signed parcel offers neither signing nor deleting
		AlertDialog dialog = clickItem(mail.listViewZl, 1);
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		// delete another
		find(mail, set2 -> type(set2, R.id.editTextJsbh, "1-1-101"));
		// The neutral button of the item dialog deletes; the wait then checks both the table and
		// the reloaded list.
		clickItem(mail.listViewZl, 1);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> value("select count(*) from mail where jsdw='1-1-101'").equals("0"));
		waitFor(() -> rows(mail.listViewZl).size() == 0);
	}

	@Test
	public void parcelsPageThatFailsKeepsTheShownOneAndASignOrDeleteThatFailsKeepsItsRow() throws Exception {
		// Nine parcels dated today, with the two seeded ones in the 30-day window, make eleven
		// rows for room 1-2-201's plot.
		for (int i = 0; i < 9; i++) {
			update("insert into mail (plotbh, bh, rb, jsdw, jsxm, kddw, rqzd) values ('P001', ?, '包裹', '1-2-201', '冯四', '顺丰快递', current_date)", "YB" + i);
		}
		MailActivity mail = openTile(loginWy("P001", "z001", "123"), "邮件管理", MailActivity.class);
		failedPageKeepsTheShownOne(mail, "mail", "邮包管理", 1);

		// the server answers with an error: the parcel stays listed and not signed for, and the screen says so
		refused("mail", "审核失败，请重试!", () -> {
			clickItem(mail.listViewZl, 1);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
		});
		// After the refused sign, the row still carries the unsigned logo.
		assertEquals(R.drawable.maillogonqj, logo(mail.listViewZl, 1));
		refused("mail", "删除失败，请重试!", () -> {
			clickItem(mail.listViewZl, 1);
			pressDialog(DialogInterface.BUTTON_NEUTRAL);
		});
		// After the refused delete, the single row is still listed.
		assertEquals(1, rows(mail.listViewZl).size());

		// the server can't be reached: the parcel stays listed and the screen says so
		restartServer();
		// Clearing the toasts keeps waitForToast from matching a toast with the same text left by
		// the earlier refused delete.
		ShadowToast.reset();
		clickItem(mail.listViewZl, 1);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitForToast("删除失败，请重试!");
		assertEquals(1, rows(mail.listViewZl).size());
	}

	@Test
	public void parcelIsFoundByACourierWithAQuoteInItsName() throws Exception {
		// The apostrophe is in both the courier dictionary row and the parcel's kddw, inserted as
		// bound parameters; the find below must still match exactly one row.
		update("insert into syszd (plotbh, rbbh, mc) values ('P001', 2, ?)", "O'Neil快递");
		update("insert into mail (plotbh, bh, rb, jsdw, jsxm, serial, kddw, rqzd) values ('P001', 'YB9', '包裹', '1-1-101', '周一', 'ON1', ?, current_date)",
				"O'Neil快递");
		MailActivity mail = openTile(loginWy("P001", "z001", "123"), "邮件管理", MailActivity.class);
		waitForList(mail.listViewZl, () -> mail.waitDialog);
		find(mail, set -> pick(set, "O'Neil快递"));
		List<String> rows = rows(mail.listViewZl);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).contains("邮包单号:ON1"));
	}

	@Test
	public void parcelSearchCourierPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		// 101 added couriers plus the two seeded ones give 103 entries, more than a hundred.
		for (int i = 1; i <= 101; i++) {
			update("insert into syszd (plotbh, rbbh, mc) values ('P001', 2, ?)", "快递" + i);
		}
		MailActivity mail = openTile(loginWy("P001", "z001", "123"), "邮件管理", MailActivity.class);
		waitForList(mail.listViewZl, () -> mail.waitDialog);
		SetMailFindActivity find = findWithoutCouriers(mail);
		// With syszd renamed, the screen's first courier load fails; the tap reports it and the
		// picker that follows shows the full list, so the retried load succeeds.
		tapAfterFailure(find, R.id.buttonSel, "syszd", "获取物流公司资料失败，请重试!");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// the seed's two couriers and the 101 added
		assertEquals(103, picker.getListView().getCount());
		// Item 102 is the last of 103, the 快递101 inserted last, as the assertion on editTextKddw
		// confirms.
		shadowOf(picker).clickOnItem(102);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("快递101", text(find, R.id.editTextKddw));

		// a screen left while the list is on its way shows no picker when the list comes
		SetMailFindActivity left = findWithoutCouriers(mail);
		tapAfterFailure(left, R.id.buttonSel, "syszd", "获取物流公司资料失败，请重试!");
		click(left, R.id.buttonCancel);
		// bWaitShowSelKddwDialog going false marks the pending load as ended; the latest dialog
		// still being the earlier picker proves no new one was made.
		waitFor(() -> !left.bWaitShowSelKddwDialog);
		assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void parcelFormsCouriersThatFailComeOnTheNextTapAllTheNamesAreOfferedAndAFailedSaveSaysSo() throws Exception {
		// rbbh 2 rows feed the courier picker and rbbh 1 rows feed the kinds spinner; the 53
		// spinner entries asserted below are the 51 added kinds plus two more.
		for (int i = 1; i <= 101; i++) {
			update("insert into syszd (plotbh, rbbh, mc) values ('P001', 2, ?)", "快递" + i);
		}
		for (int i = 1; i <= 51; i++) {
			update("insert into syszd (plotbh, rbbh, mc) values ('P001', 1, ?)", "类别" + i);
		}
		MailActivity mail = openTile(loginWy("P001", "z001", "123"), "邮件管理", MailActivity.class);
		waitForList(mail.listViewZl, () -> mail.waitDialog);

		// the couriers fail to load: a tap says so, a later one loads them again, all of them
		update("alter table syszd rename to syszd_x");
		mail.findViewById(R.id.imageButtonRight).performClick();
		mail.popupWindow.getContentView().findViewById(R.id.menuAdd).performClick();
		SetMailActivity set = Robolectric.buildActivity(SetMailActivity.class, nextStarted(mail, SetMailActivity.class)).setup().get();
		click(set, R.id.buttonSel);
		waitForToast("获取物流公司资料失败，请重试!");
		// The table is back before the second tap, so that tap loads the couriers again.
		update("alter table syszd_x rename to syszd");
		click(set, R.id.buttonSel);
		// Matching the title keeps a leftover dialog from being taken for the picker.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "请选择物流公司".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals(103, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);

		// a new form offers all the kinds; its save, when the server can't be reached, says so
		mail.findViewById(R.id.imageButtonRight).performClick();
		mail.popupWindow.getContentView().findViewById(R.id.menuAdd).performClick();
		SetMailActivity set2 = Robolectric.buildActivity(SetMailActivity.class, nextStarted(mail, SetMailActivity.class)).setup().get();
		waitFor(() -> set2.spinnerRb.getAdapter() != null);
		assertEquals(53, set2.spinnerRb.getAdapter().getCount());
		set2.spinnerRb.setSelection(1);
		type(set2, R.id.editTextJsbh, "1-2-201");
		pick(set2, "快递101");
		cannotSend(set2, "保存失败，请重试!");
	}

	@Test
	public void housesPageAndAreFoundByBuildingOwnerAndState() {
		HouseActivity house = openTile(loginWy("P001", "z001", "123"), "房产档案", HouseActivity.class);
		waitForList(house.listViewZl, () -> house.waitDialog);
		// The title reads page number over page count, here 1 of 2 with ten rows on page 1.
		assertEquals("房屋资料     1/2页", text(house, R.id.textTitle));
		assertEquals(10, rows(house.listViewZl).size());
		loadMore(house.listViewZl);
		waitForList(house.listViewZl, () -> house.waitDialog);
		assertEquals("房屋资料     2/2页", text(house, R.id.textTitle));
		// After loadMore the first row is from page 2, so the list shows that page alone rather
		// than appending it.
		assertEquals("3-1-201业主:杨一电话:13600000011幢号:3单元:1楼层:2户型:三室一厅面积:105.00房屋属性:住宅房屋状态:已入住",
				rows(house.listViewZl).get(0));

		// a search from page 2 opens on the first page of what it finds
		findHouse(house, f -> {});
		assertEquals("房屋资料     1/2页", text(house, R.id.textTitle));
		assertEquals(10, rows(house.listViewZl).size());
		findHouse(house, f -> type(f, R.id.editTextBuilding, "1"));
		assertEquals("房屋资料     1/1页", text(house, R.id.textTitle));
		assertEquals(4, rows(house.listViewZl).size());
		findHouse(house, f -> type(f, R.id.editTextName, "周一"));
		assertEquals(1, rows(house.listViewZl).size());
		assertTrue(rows(house.listViewZl).get(0).startsWith("1-1-101业主:周一"));
		// Checking radioZtNo limits the list to houses whose state ends the row as 空置; four of
		// them.
		findHouse(house, f -> ((RadioButton) f.findViewById(R.id.radioZtNo)).setChecked(true));
		rows(house.listViewZl).forEach(row -> assertTrue(row.endsWith("房屋状态:空置")));
		assertEquals(4, rows(house.listViewZl).size());
	}

	@Test
	public void housesPageThatFailsKeepsTheShownOne() throws Exception {
		HouseActivity house = openTile(loginWy("P001", "z001", "123"), "房产档案", HouseActivity.class);
		failedPageKeepsTheShownOne(house, "house", "房屋资料", 2);
	}

	@Test
	public void parkingSpacesPageAndAreFoundByOwnerAndPlate() {
		CwdaActivity cwda = openTile(loginWy("P001", "z001", "123"), "车位档案", CwdaActivity.class);
		waitForList(cwda.listViewZl, () -> cwda.waitDialog);
		assertEquals("车位资料     1/2页", text(cwda, R.id.textTitle));
		assertEquals(10, rows(cwda.listViewZl).size());
		loadMore(cwda.listViewZl);
		waitForList(cwda.listViewZl, () -> cwda.waitDialog);
		assertEquals("车位资料     2/2页", text(cwda, R.id.textTitle));
		// Page 2 holds exactly one space, C011, so the plot has eleven in all.
		assertEquals(List.of("C011房号:3-2-501业主:朱二电话:13600000012车号:苏D40002出入证号:K011地点:地面西侧车位属性:租用"),
				rows(cwda.listViewZl));

		findCwda(cwda, f -> {});
		assertEquals("车位资料     1/2页", text(cwda, R.id.textTitle));
		findCwda(cwda, f -> type(f, R.id.editTextName, "吴二"));
		assertEquals("车位资料     1/1页", text(cwda, R.id.textTitle));
		List<String> rows = rows(cwda.listViewZl);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).startsWith("C002房号:1-1-102业主:吴二"));
		// the plate matches in part, and only the plot's own spaces
		findCwda(cwda, f -> type(f, R.id.editTextCpzbh, "A123"));
		rows = rows(cwda.listViewZl);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).startsWith("C001") && rows.get(1).startsWith("C003"));
	}

	@Test
	public void parkingSpacesPageThatFailsKeepsTheShownOne() throws Exception {
		CwdaActivity cwda = openTile(loginWy("P001", "z001", "123"), "车位档案", CwdaActivity.class);
		failedPageKeepsTheShownOne(cwda, "cwda", "车位资料", 1);
	}

	/**
	 * Fills a find screen of type T before its OK is pressed.
	 */
	private interface Form<T> {
		void fill(T form);
	}

	/**
	 * Read on every poll, so a wait dialog the screen creates or replaces after the call is still
	 * the one checked.
	 */
	private interface Dialogs {
		android.app.Dialog get();
	}

	/** Waits until the list's load has ended (its wait dialog closed) with an adapter set. */
	private static void waitForList(XListView list, Dialogs waitDialog) {
		waitFor(() -> !waitDialog.get().isShowing() && list.getAdapter() != null);
	}

	/** The texts of each data row as the item layout shows them (header and footer left out). */
	private static List<String> rows(XListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		// Starting at 1 and stopping before getCount() - 1 drops the header and footer; an adapter
		// of 12 entries yields 10 rows.
		for (int i = 1; i < adapter.getCount() - 1; i++) {
			StringBuilder sb = new StringBuilder();
			// A null convertView makes the adapter build a fresh row view each time.
			texts(adapter.getView(i, null, list), sb);
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * Walks the view tree depth-first and appends every TextView's text with no separator, so
	 * fields read as "业主:杨一电话:…".
	 */
	private static void texts(View view, StringBuilder sb) {
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/**
	 * Returns the drawable resource the row's imageLogo was created from; positions count the
	 * header, so the first data row is 1.
	 */
	private static int logo(XListView list, int position) {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.imageLogo);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog clickItem(XListView list, int position) {
		// The position is also passed as the item id; the dialog the click opens is returned as
		// the latest alert dialog.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a courier in the screen's picker (buttonSel), waiting for the list first. */
	private static void pick(Activity screen, String courier) {
		// Only SetMailActivity and SetMailFindActivity are handled; any other screen fails the
		// cast.
		waitFor(() -> screen instanceof SetMailActivity ? ((SetMailActivity) screen).bGetKddw : ((SetMailFindActivity) screen).bGetKddw);
		click(screen, R.id.buttonSel);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are compared with equals against the list's item objects, so the picker must
			// hold the names themselves.
			if (courier.equals(items.getItemAtPosition(i))) {
				shadowOf(dialog).clickOnItem(i);
			}
		}
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirms the chosen name landed in editTextKddw after the positive button.
		assertEquals(courier, text(screen, R.id.editTextKddw));
	}

	private static void find(MailActivity mail, Form<SetMailFindActivity> form) {
		// The mail list opens its find screen through the popup menu.
		mail.findViewById(R.id.imageButtonRight).performClick();
		mail.popupWindow.getContentView().findViewById(R.id.menuFind).performClick();
		search(mail, SetMailFindActivity.class, form);
		waitForList(mail.listViewZl, () -> mail.waitDialog);
	}

	private static void findHouse(HouseActivity house, Form<SetHouseFindActivity> form) {
		// Here imageButtonRight opens the find screen directly, with no popup menu.
		house.findViewById(R.id.imageButtonRight).performClick();
		search(house, SetHouseFindActivity.class, form);
		waitForList(house.listViewZl, () -> house.waitDialog);
	}

	private static void findCwda(CwdaActivity cwda, Form<SetCwdaFindActivity> form) {
		// Same as findHouse, for the parking-space list and its find screen.
		cwda.findViewById(R.id.imageButtonRight).performClick();
		search(cwda, SetCwdaFindActivity.class, form);
		waitForList(cwda.listViewZl, () -> cwda.waitDialog);
	}

	/** Opens the list's find screen with the dictionary table of the stand-in away, so that its courier list fails (500). */
	private SetMailFindActivity findWithoutCouriers(MailActivity mail) throws Exception {
		// The table is still renamed when this returns; the screen's load during setup fails
		// because of it.
		update("alter table syszd rename to syszd_x");
		mail.findViewById(R.id.imageButtonRight).performClick();
		mail.popupWindow.getContentView().findViewById(R.id.menuFind).performClick();
		return Robolectric.buildActivity(SetMailFindActivity.class, nextStarted(mail, SetMailFindActivity.class)).setup().get();
	}

	/** Fills the find form that the list started, presses OK and hands its result back to the list. */
	private static <T extends Activity> void search(Activity list, Class<T> cls, Form<T> form) {
		// Must run right after the click that started the screen, so the started Intent taken is
		// that screen's request.
		Intent request = nextStarted(list, cls);
		T find = Robolectric.buildActivity(cls, request).setup().get();
		form.fill(find);
		click(find, R.id.buttonOk);
		// OK must have finished the screen, meaning the form was accepted before its result is
		// passed on.
		assertTrue(find.isFinishing());
		shadowOf(list).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
	}
}
