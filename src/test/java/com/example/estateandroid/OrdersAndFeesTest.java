/*
 * Robolectric tests that drive the payment order, purchase order, fee notice and stored item
 * screens of plot P001 against a server whose database the tests also query and alter directly.
 * Each test logs in, opens a screen from its tile, fills forms through widget ids, then checks
 * both the list rows and the database rows. List rows are read back as the joined texts of each
 * freshly built row view. The private helpers at the end carry the shared steps: opening a screen
 * from the title popup or a list row, handing a finished screen's result back with returnTo, and
 * spotting a reload by a new adapter instance. The dialog helpers always act on the latest
 * AlertDialog, so each step has to follow the one that raised that dialog.
 */
package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

/**
 * Relies on the seeded P001 data: z001 starts with three payment orders, two purchase orders, two
 * fee notices and one stored item, and z002 sees the payment and purchase orders as a decider.
 */
public class OrdersAndFeesTest extends ServerTestCase {

	@Test
	public void paymentOrderIsAddedApprovedRefusedFoundAndDeleted() throws Exception {
		// z001, whose name is 张三, is the maker here.
		FkdgActivity fkdg = openTile(loginWy("P001", "z001", "123"), "付款单", FkdgActivity.class);
		waitFor(() -> rows(fkdg).size() == 3);

		// Project and approver come from picker dialogs rather than typed text, so pick waits for
		// each list to arrive.
		SetFkdgActivity add = menu(fkdg, R.id.menuAdd, SetFkdgActivity.class);
		click(add, R.id.buttonXm);
		pick("绿化养护");
		type(add, R.id.editTextJe, "560");
		type(add, R.id.editTextSkdw, "青青园林");
		click(add, R.id.buttonZg);
		pick("李四");
		// The OK reply is confirmed and the form's result handed back inside reload, so the check
		// below sees the list fetched after the save, with the new order at row 0.
		reload(fkdg, () -> {
			click(add, R.id.buttonOk);
			confirm("保存成功");
			returnTo(fkdg, add);
		});
		// The typed 560 is shown with two decimals as 560.00, and a new order starts as 待批 with
		// the not-yet-approved icon.
		assertRow(fkdg, 0, "绿化养护", "收款人:青青园林", "金额:560.00", "审批人:李四", "审批状态:待批");
		assertEquals(R.drawable.fkdglogonsp, logo(fkdg, 0));

		// the approver agrees to the new order and refuses an older one
		FkdgActivity approver = openTile(loginWy("P001", "z002", "123"), "付款单", FkdgActivity.class);
		// The approver's list holds four rows: the new order at the top plus three seeded ones.
		waitFor(() -> rows(approver).size() == 4);
		decide(approver, 0, R.id.radioSpyes, "审批成功");
		assertRow(approver, 0, "审批状态:同意");
		assertEquals(R.drawable.fkdglogoysp, logo(approver, 0));
		// Row 3 is the seeded FK202401050001, as the database check below confirms; refusing it
		// stores 不同意 in spjg.
		decide(approver, 3, R.id.radioSpno, "审批成功");
		assertRow(approver, 3, "审批状态:不同意");
		assertEquals("不同意", value("select spjg from fkdg where bh='FK202401050001'"));
		// spbz begins with the approver's name and decision but carries more after them, so only
		// the prefix is compared.
		assertTrue(value("select spbz from fkdg where xm='绿化养护' and jes=560").startsWith("李四 同意"));

		// found by state
		SetFkdgFindActivity find = menu(approver, R.id.menuFind, SetFkdgFindActivity.class);
		((Spinner) find.findViewById(R.id.spinnerSpjg)).setSelection(1);
		// After the spinner is moved to position 1, only the order agreed above is left, so one
		// row remains.
		reload(approver, () -> {
			click(find, R.id.buttonOk);
			returnTo(approver, find);
		});
		assertEquals(1, rows(approver).size());
		assertRow(approver, 0, "青青园林", "审批状态:同意");

		// the maker's list, loaded again, shows the decision; the decided order can't be deleted, a waiting one can
		SetFkdgFindActivity all = menu(fkdg, R.id.menuFind, SetFkdgFindActivity.class);
		// A find with no condition reloads the maker's list, so it picks up the approver's
		// decisions made on another login.
		reload(fkdg, () -> {
			click(all, R.id.buttonOk);
			returnTo(fkdg, all);
		});
		BrowFkdgActivity decided = open(fkdg, 0, BrowFkdgActivity.class);
		assertEquals("同意", text(decided, R.id.textViewSpjg));
		// A decided order has its delete button hidden.
		assertEquals(View.GONE, decided.findViewById(R.id.imageButtonRight).getVisibility());
		// After that reload, row 2 is the still-waiting FK202401050002.
		BrowFkdgActivity waiting = open(fkdg, 2, BrowFkdgActivity.class);
		assertEquals("FK202401050002", text(waiting, R.id.textViewBh));
		click(waiting, R.id.imageButtonRight);
		assertEquals("确认删除吗?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		returnTo(fkdg, waiting);
		// Three rows remain: the four after the add, minus the one deleted.
		waitFor(() -> rows(fkdg).size() == 3);
		assertEquals(0, count("select count(*) from fkdg where bh='FK202401050002'"));
	}

	@Test
	public void paymentOrdersListForANameWithAQuoteAndAFailedPageKeepsTheShownOne() throws Exception {
		// The maker's name gets an apostrophe in zgda and in both name columns of fkdg, so any
		// list request built from the name must carry the quote through.
		update("update zgda set name='O''Neil' where bh='z001'");
		update("update fkdg set manzd='O''Neil' where manzd='张三'");
		update("update fkdg set mansp='O''Neil' where mansp='张三'");
		// Eight more waiting orders, FK0 to FK7, join the three seeded ones.
		for (int i = 0; i < 8; i++) {
			update("insert into fkdg (plotbh, bh, xm, jes, skdw, bz, mansp, manzd, loginbh, rqzd, spjg, spbz)"
					+ " values ('P001', ?, '水电费', 1, '供电所', '', '李四', 'O''Neil', 'z001', current_date, '待批', '')", "FK" + i);
		}
		FkdgActivity fkdg = openTile(loginWy("P001", "z001", "123"), "付款单", FkdgActivity.class);
		failedPageKeepsTheShownOne(fkdg, "fkdg", "付款单管理", 1);
		// the user's own condition is added to each request, not kept in the search's
		assertEquals("", fkdg.strSql);
		// a delete that the server answers with an error: the user is told, the order stays
		refused("fkdg", "删除失败，请重试!", () -> {
			BrowFkdgActivity brow = open(fkdg, 0, BrowFkdgActivity.class);
			click(brow, R.id.imageButtonRight);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			returnTo(fkdg, brow);
		});
		// After the failed-page check the list shows a single row, and the refused delete leaves
		// it in place.
		assertEquals(1, rows(fkdg).size());
	}

	@Test
	public void paymentOrderSearchPickersTryAgainAfterAFailedListOfferPastAHundredAndShowNothingOnceLeft() throws Exception {
		// The extra staff get module 4 and the projects rbbh 4, the codes the payment order
		// pickers read here.
		addStaff("4");
		// Names run 项目1 to 项目101, so a picker that stopped at 100 entries would lack 项目101.
		for (int i = 1; i <= 101; i++) {
			update("insert into syszd (plotbh, rbbh, mc) values ('P001', 4, ?)", "项目" + i);
		}
		FkdgActivity fkdg = openTile(loginWy("P001", "z001", "123"), "付款单", FkdgActivity.class);
		waitFor(() -> rows(fkdg).size() == 3);
		// zgda is renamed before the find screen opens, so its first staff fetch fails and the
		// picker must succeed on a later tap.
		SetFkdgFindActivity find = findWithout(fkdg, SetFkdgFindActivity.class, "zgda");
		tapAfterFailure(find, R.id.buttonZg, "zgda", "获取员工资料失败，请重试!");
		pick("员工101");
		assertEquals("员工101", text(find, R.id.editTextMansp));
		SetFkdgFindActivity byProject = findWithout(fkdg, SetFkdgFindActivity.class, "syszd");
		tapAfterFailure(byProject, R.id.buttonXm, "syszd", "获取项目资料失败，请重试!");
		pick("项目101");
		assertEquals("项目101", text(byProject, R.id.editTextXm));

		// a screen left while the staff list is on its way shows no picker when the list comes
		SetFkdgFindActivity left = findWithout(fkdg, SetFkdgFindActivity.class, "zgda");
		// The dialog showing before the fetch is kept, to prove that no new picker appears once
		// the screen is cancelled.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tapAfterFailure(left, R.id.buttonZg, "zgda", "获取员工资料失败，请重试!");
		click(left, R.id.buttonCancel);
		// Waiting until bWaitShowSelZgDialog is false lets the late reply be handled before the
		// dialog check.
		waitFor(() -> !left.bWaitShowSelZgDialog);
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void paymentOrderFormsListsThatFailComeOnTheNextTapWithAllTheirNamesAndAFailedSaveSaysSo() throws Exception {
		// Each of the 101 staff gets module 4 in zgqx, and 101 projects go into syszd, so both
		// form pickers hold more than 100 entries.
		for (int i = 1; i <= 101; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", "x" + i, "员工" + i);
			update("insert into zgqx (plotbh, loginbh, mkbh) values ('P001', ?, '4')", "x" + i);
			update("insert into syszd (plotbh, rbbh, mc) values ('P001', 4, ?)", "项目" + i);
		}
		FkdgActivity fkdg = openTile(loginWy("P001", "z001", "123"), "付款单", FkdgActivity.class);
		waitFor(() -> rows(fkdg).size() == 3);

		// the form's lists fail to load: a tap says so, a later one loads them again
		update("alter table syszd rename to syszd_x");
		update("alter table zgqx rename to zgqx_x");
		SetFkdgActivity add = menu(fkdg, R.id.menuAdd, SetFkdgActivity.class);
		click(add, R.id.buttonXm);
		waitForToast("获取项目资料失败，请重试!");
		click(add, R.id.buttonZg);
		waitForToast("获取员工资料失败，请重试!");
		// With the names restored, the next taps fetch again instead of keeping the earlier
		// failure.
		update("alter table syszd_x rename to syszd");
		update("alter table zgqx_x rename to zgqx");
		click(add, R.id.buttonXm);
		pick("项目101");
		click(add, R.id.buttonZg);
		pick("员工101");
		assertEquals("员工101", text(add, R.id.editTextMansp));

		// a save that can't reach the server says so and leaves the form to be sent again
		type(add, R.id.editTextJe, "560");
		type(add, R.id.editTextSkdw, "青青园林");
		cannotSend(add, "保存失败，请重试!");
	}

	@Test
	public void purchaseOrderIsAddedApprovedRefusedFoundAndDeleted() throws Exception {
		// z001 sees the two seeded purchase orders.
		CgdgActivity cgdg = openTile(loginWy("P001", "z001", "123"), "采购单", CgdgActivity.class);
		waitFor(() -> rows(cgdg).size() == 2);

		SetCgdgActivity add = menu(cgdg, R.id.menuAdd, SetCgdgActivity.class);
		type(add, R.id.editTextGsmc, "建材市场");
		type(add, R.id.editTextCginfo, "水泥10袋");
		// 350.5 is later shown as 350.50.
		type(add, R.id.editTextJe, "350.5");
		click(add, R.id.buttonZg);
		pick("李四");
		reload(cgdg, () -> {
			click(add, R.id.buttonOk);
			confirm("保存成功");
			returnTo(cgdg, add);
		});
		assertRow(cgdg, 0, "建材市场", "采购信息:水泥10袋", "金额:350.50", "审批人:李四", "审批状态:待批");
		assertEquals(R.drawable.cgdglogonsp, logo(cgdg, 0));

		// z002's list has three rows: the new order plus the two seeded ones.
		CgdgActivity approver = openTile(loginWy("P001", "z002", "123"), "采购单", CgdgActivity.class);
		waitFor(() -> rows(approver).size() == 3);
		// decide returns the detail screen, whose title must read 采购单 for a purchase order.
		BrowCgdgActivity brow = decide(approver, 0, R.id.radioSpyes, "审批成功");
		assertEquals("采购单", text(brow, R.id.textTitle));
		assertRow(approver, 0, "审批状态:同意");
		assertEquals(R.drawable.cgdglogoysp, logo(approver, 0));
		// Row 2 is the seeded CG202401050001; refusing it stores 不同意.
		decide(approver, 2, R.id.radioSpno, "审批成功");
		assertEquals("不同意", value("select spjg from cgdg where bh='CG202401050001'"));

		SetCgdgFindActivity find = menu(approver, R.id.menuFind, SetCgdgFindActivity.class);
		((Spinner) find.findViewById(R.id.spinnerSpjg)).setSelection(2);
		reload(approver, () -> {
			click(find, R.id.buttonOk);
			returnTo(approver, find);
		});
		assertEquals(1, rows(approver).size());
		assertRow(approver, 0, "五金商店", "审批状态:不同意");

		// The maker's list hasn't been reloaded, so row 1 is still the seeded waiting order
		// CG202401050002.
		BrowCgdgActivity waiting = open(cgdg, 1, BrowCgdgActivity.class);
		assertEquals("CG202401050002", text(waiting, R.id.textViewBh));
		click(waiting, R.id.imageButtonRight);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		returnTo(cgdg, waiting);
		// Two rows remain: three after the add, minus the one deleted.
		waitFor(() -> rows(cgdg).size() == 2);
		assertEquals(0, count("select count(*) from cgdg where bh='CG202401050002'"));
	}

	@Test
	public void purchaseOrderSearchStaffPickerTriesAgainAfterAFailedListOffersPastAHundredAndShowsNothingOnceLeft() throws Exception {
		// Module 70 is the code the purchase order staff picker reads.
		addStaff("70");
		CgdgActivity cgdg = openTile(loginWy("P001", "z001", "123"), "采购单", CgdgActivity.class);
		waitFor(() -> rows(cgdg).size() == 2);
		SetCgdgFindActivity find = findWithout(cgdg, SetCgdgFindActivity.class, "zgda");
		tapAfterFailure(find, R.id.buttonZg, "zgda", "获取员工资料失败，请重试!");
		pick("员工101");
		assertEquals("员工101", text(find, R.id.editTextMansp));

		SetCgdgFindActivity left = findWithout(cgdg, SetCgdgFindActivity.class, "zgda");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tapAfterFailure(left, R.id.buttonZg, "zgda", "获取员工资料失败，请重试!");
		click(left, R.id.buttonCancel);
		waitFor(() -> !left.bWaitShowSelZgDialog);
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void purchaseOrderFormsStaffThatFailComeOnTheNextTapAllOfThemAndAFailedSaveSaysSo() throws Exception {
		for (int i = 1; i <= 101; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", "x" + i, "员工" + i);
			// Each of the 101 staff gets module 70, giving the purchase form's picker more than
			// 100 entries.
			update("insert into zgqx (plotbh, loginbh, mkbh) values ('P001', ?, '70')", "x" + i);
		}
		CgdgActivity cgdg = openTile(loginWy("P001", "z001", "123"), "采购单", CgdgActivity.class);
		waitFor(() -> rows(cgdg).size() == 2);

		// the staff list fails to load: a tap says so, a later one loads it again
		update("alter table zgqx rename to zgqx_x");
		SetCgdgActivity add = menu(cgdg, R.id.menuAdd, SetCgdgActivity.class);
		click(add, R.id.buttonZg);
		waitForToast("获取员工资料失败，请重试!");
		// With zgqx restored, the next tap fetches the staff again and offers all of them.
		update("alter table zgqx_x rename to zgqx");
		click(add, R.id.buttonZg);
		pick("员工101");
		assertEquals("员工101", text(add, R.id.editTextMansp));

		// a save that can't reach the server says so and leaves the form to be sent again
		type(add, R.id.editTextGsmc, "建材市场");
		type(add, R.id.editTextCginfo, "水泥10袋");
		type(add, R.id.editTextJe, "350.5");
		cannotSend(add, "保存失败，请重试!");
	}

	@Test
	public void purchaseOrdersListForANameWithAQuoteAndAFailedPageKeepsTheShownOne() throws Exception {
		update("update zgda set name='O''Neil' where bh='z001'");
		// Every cgdg row, seeded or added, gets the quoted maker name.
		update("update cgdg set manzd='O''Neil'");
		// Nine more waiting orders, CG0 to CG8, join the seeded ones.
		for (int i = 0; i < 9; i++) {
			update("insert into cgdg (plotbh, bh, gsmc, cginfo, jes, bz, mansp, manzd, loginbh, rqzd, spjg, spbz)"
					+ " values ('P001', ?, '五金商店', '', 1, '', '李四', 'O''Neil', 'z001', current_date, '待批', '')", "CG" + i);
		}
		CgdgActivity cgdg = openTile(loginWy("P001", "z001", "123"), "采购单", CgdgActivity.class);
		failedPageKeepsTheShownOne(cgdg, "cgdg", "采购单管理", 1);
		// the user's own condition is added to each request, not kept in the search's
		assertEquals("", cgdg.strSql);
		// a delete that the server answers with an error: the user is told, the order stays
		refused("cgdg", "删除失败，请重试!", () -> {
			BrowCgdgActivity brow = open(cgdg, 0, BrowCgdgActivity.class);
			click(brow, R.id.imageButtonRight);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			returnTo(cgdg, brow);
		});
		assertEquals(1, rows(cgdg).size());
	}

	@Test
	public void approvalRulesMakerIsNoApproverAndOneWithoutTheFinalRightHandsOn() throws Exception {
		FkdgActivity fkdg = openTile(loginWy("P001", "z001", "123"), "付款单", FkdgActivity.class);
		waitFor(() -> rows(fkdg).size() == 3);
		SetFkdgActivity add = menu(fkdg, R.id.menuAdd, SetFkdgActivity.class);
		type(add, R.id.editTextXm, "绿化养护");
		// The non-numeric amount is refused before the approver is checked, so that message comes
		// first.
		type(add, R.id.editTextJe, "十元");
		type(add, R.id.editTextSkdw, "青青园林");
		// 张三 is z001's own name, which makes the maker the approver.
		type(add, R.id.editTextMansp, "张三");
		click(add, R.id.buttonOk);
		assertEquals("金额必须是数值", dialogMessage());
		type(add, R.id.editTextJe, "10");
		click(add, R.id.buttonOk);
		assertEquals("审批人与制单人不能为同一人", dialogMessage());

		// z001 approves payment orders without the final right (rs 0): agreeing hands the order on
		BrowFkdgActivity brow = open(fkdg, 0, BrowFkdgActivity.class);
		// Row 0 is FK202401050003, made by 李四, and z001 may decide it, as the visible approve
		// button shows.
		assertEquals("李四", text(brow, R.id.textViewManzd));
		assertEquals(View.VISIBLE, brow.findViewById(R.id.buttonSp).getVisibility());
		click(brow, R.id.buttonSp);
		SetSpActivity sp = open(brow, SetSpActivity.class);
		// OK with an empty hand-on name is refused before anything else is checked.
		click(sp, R.id.buttonOk);
		assertEquals("审批转交不能为空", dialogMessage());
		// Handing the order on to oneself is answered with the lack of the final right.
		type(sp, R.id.editTextMansp, "张三");
		click(sp, R.id.buttonOk);
		assertEquals("当前用户不具有终审权限", dialogMessage());
		click(sp, R.id.buttonZg);
		pick("李四");
		click(sp, R.id.buttonOk);
		confirm("已转李四审批");
		// After the hand-on the order is still 待批 with 李四 as mansp, and spbz begins with 张三's
		// agreement.
		ResultSet rs = server.db().createStatement().executeQuery("select spjg, mansp, spbz from fkdg where bh='FK202401050003'");
		rs.next();
		assertEquals("待批", rs.getString(1));
		assertEquals("李四", rs.getString(2));
		assertTrue(rs.getString(3).startsWith("张三 同意"));
	}

	@Test
	public void approvalSaysWhenStaffOrTheServerCannotBeReachedAndOffersMoreThanAHundredStaff() throws Exception {
		FkdgActivity fkdg = openTile(loginWy("P001", "z001", "123"), "付款单", FkdgActivity.class);
		waitFor(() -> rows(fkdg).size() == 3);
		BrowFkdgActivity brow = open(fkdg, 0, BrowFkdgActivity.class);
		restartServer();
		click(brow, R.id.buttonSp);
		SetSpActivity sp = open(brow, SetSpActivity.class);
		// The staff fetch starts as soon as the approval screen opens, so the failure toast comes
		// without a tap.
		waitForToast("获取员工资料失败，请重试!");
		// a tap on the picker fetches the staff again, and fails again
		click(sp, R.id.buttonZg);
		waitForToast("获取员工资料失败，请重试!");
		// pointed at the server anew, which now has 101 more approvers, a tap opens the picker with all of them
		for (int i = 0; i <= 100; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", String.format("y%03d", i), "员工" + i);
			update("insert into zgqx (plotbh, loginbh, mkbh) values ('P001', ?, '4')", String.format("y%03d", i));
		}
		// Setting strServerIp to server.url() points the approval screen at the running server for
		// its next fetch.
		sp.strServerIp = server.url();
		click(sp, R.id.buttonZg);
		pick("员工100");
		assertEquals("员工100", text(sp, R.id.editTextMansp));
		// the approval itself cannot be sent: the screen says so and stays
		cannotSend(sp, "审批失败，请重试!");
	}

	@Test
	public void feeNoticeIsAddedFromTheLastReadingCollectedFoundAndDeleted() throws Exception {
		// z001 sees the two seeded fee notices.
		SfdgActivity sfdg = openTile(loginWy("P001", "z001", "123"), "收费通知", SfdgActivity.class);
		waitFor(() -> rows(sfdg).size() == 2);

		SetSfdgActivity add = menu(sfdg, R.id.menuAdd, SetSfdgActivity.class);
		type(add, R.id.editTextKhbh, "1-1-101");
		// Moving focus from the room field to the end reading makes the form fetch the last
		// reading and unit price for 1-1-101.
		add.findViewById(R.id.editTextKhbh).requestFocus();
		add.findViewById(R.id.editTextEndbs).requestFocus();
		// The fetch fills in start reading 120, unit price 3.50 and the owner 周一.
		waitFor(() -> text(add, R.id.editTextStartbs).equals("120"));
		assertEquals("3.50", text(add, R.id.editTextDj));
		assertEquals("周一", text(add, R.id.editTextKhname));
		type(add, R.id.editTextEndbs, "130.5");
		// Leaving the end reading computes quantity 130.5 − 120 = 10.50 and amount 10.50 × 3.50 =
		// 36.75.
		add.findViewById(R.id.editTextSl).requestFocus();
		assertEquals("10.50", text(add, R.id.editTextSl));
		assertEquals("36.75", text(add, R.id.editTextJe));
		reload(sfdg, () -> {
			click(add, R.id.buttonOk);
			confirm("保存成功");
			returnTo(sfdg, add);
		});
		assertRow(sfdg, 0, "水费", "房号:1-1-101", "姓名:周一", "起止表数:120 至 130.5", "数量:10.50 吨", "金额:36.75元");
		// A new notice starts with the not-collected icon.
		assertEquals(R.drawable.sfdglogonjz, logo(sfdg, 0));

		// collected: the icon changes
		item(sfdg, 0);
		// The row dialog's positive button collects, and it asks for a confirmation before
		// sending.
		assertEquals("收  款", button(DialogInterface.BUTTON_POSITIVE).getText().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("确认收款吗?", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> logo(sfdg, 0) == R.drawable.sfdglogoyjz);
		// manjz records the collector, z001's 张三.
		assertEquals("张三", value("select manjz from sfdg where khbh='1-1-101' and rqend='130.5'"));

		// unpaid ones: the property fee of 1-1-102 alone
		SetSfdgFindActivity find = menu(sfdg, R.id.menuFind, SetSfdgFindActivity.class);
		((RadioButton) find.findViewById(R.id.radioNo)).setChecked(true);
		reload(sfdg, () -> {
			click(find, R.id.buttonOk);
			returnTo(sfdg, find);
		});
		assertEquals(1, rows(sfdg).size());
		assertRow(sfdg, 0, "物业费", "房号:1-1-102", "月数:3", "面积:120.00 平方");

		item(sfdg, 0);
		// The neutral button deletes with no confirm dialog; both the row and its database record
		// go.
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> rows(sfdg).isEmpty());
		waitFor(() -> count("select count(*) from sfdg where khbh='1-1-102'") == 0);
	}

	@Test
	public void feeNoticeThatCannotBeCollectedOrDeletedStaysAndAFailedPageKeepsTheShownOne() throws Exception {
		// Eleven more water fee notices for 1-1-103, SF0 to SF10, join the seeded two.
		for (int i = 0; i < 11; i++) {
			update("insert into sfdg (plotbh, bh, khbh, name, sfrb, rqstart, rqend, sl, dj, jes, rqzd, manzd, loginbh, manjz)"
					+ " values ('P001', ?, '1-1-103', '郑三', '水费', '0', '10', 10, 3.5, 35, current_date, '张三', 'z001', '')", "SF" + i);
		}
		SfdgActivity sfdg = openTile(loginWy("P001", "z001", "123"), "收费通知", SfdgActivity.class);
		// The list then holds three rows, as the later count checks rely on.
		failedPageKeepsTheShownOne(sfdg, "sfdg", "缴费通知", 3);
		assertRow(sfdg, 1, "房号:1-1-102");

		// collecting and deleting that the server answers with an error: the user is told, the row stays unpaid
		refused("sfdg", "收款失败，请重试!", () -> {
			item(sfdg, 0);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
		});
		assertEquals(R.drawable.sfdglogonjz, logo(sfdg, 0));
		refused("sfdg", "删除失败，请重试!", () -> {
			item(sfdg, 0);
			pressDialog(DialogInterface.BUTTON_NEUTRAL);
		});
		assertEquals(3, rows(sfdg).size());
		// deleteRemovesTheAskedRow works on the list view with the neutral button, and leaves
		// 1-1-102 at row 0.
		deleteRemovesTheAskedRow(sfdg.findViewById(R.id.listViewZl), DialogInterface.BUTTON_NEUTRAL);
		assertRow(sfdg, 0, "房号:1-1-102");

		// collecting and deleting that don't reach the server: the user is told, the row stays unpaid
		restartServer();
		item(sfdg, 0);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitForToast("收款失败，请重试!");
		assertEquals(R.drawable.sfdglogonjz, logo(sfdg, 0));
		item(sfdg, 0);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitForToast("删除失败，请重试!");
		// Two rows remain: three, minus the one removed by deleteRemovesTheAskedRow; the failed
		// delete removes nothing.
		assertEquals(2, rows(sfdg).size());
	}

	@Test
	public void feeNoticeFormTakesAReadingThatIsNoNumberAndSaysWhenTheServerCannotBeReached() throws Exception {
		SfdgActivity sfdg = openTile(loginWy("P001", "z001", "123"), "收费通知", SfdgActivity.class);
		waitFor(() -> rows(sfdg).size() == 2);
		SetSfdgActivity add = menu(sfdg, R.id.menuAdd, SetSfdgActivity.class);
		type(add, R.id.editTextKhbh, "1-1-101");
		add.findViewById(R.id.editTextKhbh).requestFocus();
		add.findViewById(R.id.editTextEndbs).requestFocus();
		waitFor(() -> text(add, R.id.editTextStartbs).equals("120"));
		// a lone decimal point is no reading: nothing is computed
		type(add, R.id.editTextEndbs, ".");
		add.findViewById(R.id.editTextSl).requestFocus();
		// The quantity stays empty instead of being computed from the start reading.
		assertEquals("", text(add, R.id.editTextSl));

		// the last reading cannot be fetched: the wait closes and the form says so
		restartServer();
		add.findViewById(R.id.editTextKhbh).requestFocus();
		add.findViewById(R.id.editTextEndbs).requestFocus();
		waitForToast("获取上次表数与单价失败，请重试!");
		// The wait dialog is closed on failure, so the form isn't left blocked behind it.
		assertFalse(add.waitDialog.isShowing());
		// nor can the notice be saved: the form says so and stays
		type(add, R.id.editTextEndbs, "130.5");
		add.findViewById(R.id.editTextSl).requestFocus();
		// The quantity still uses the start reading 120 fetched earlier: 130.5 − 120 = 10.50.
		assertEquals("10.50", text(add, R.id.editTextSl));
		click(add, R.id.buttonOk);
		waitForToast("保存失败，请重试!");
		// The form stays open with OK enabled, so the same notice can be sent again.
		assertFalse(add.isFinishing());
		assertTrue(add.findViewById(R.id.buttonOk).isEnabled());
	}

	@Test
	public void storedItemIsRegisteredFoundPickedUpAndAnotherDeleted() throws Exception {
		// z001 sees one seeded stored item.
		StorageActivity storage = openTile(loginWy("P001", "z001", "123"), "物品寄存", StorageActivity.class);
		waitFor(() -> rows(storage).size() == 1);

		store(storage, "中通快递");
		assertEquals(2, rows(storage).size());

		SetStorageFindActivity find = menu(storage, R.id.menuFind, SetStorageFindActivity.class);
		type(find, R.id.editTextCfdw, "中通快递");
		reload(storage, () -> {
			click(find, R.id.buttonOk);
			returnTo(storage, find);
		});
		assertEquals(1, rows(storage).size());
		assertRow(storage, 0, "1-1-101", "寄放人:中通快递", "接收姓名：周一", "物品名称:快递包裹");
		// ybtzwq is the flag of an item still waiting to be picked up.
		assertEquals(R.drawable.ybtzwq, flag(storage, 0));

		// picked up: it shows so, and its dialog offers neither pick-up nor delete any more
		item(storage, 0);
		// The row dialog's positive button picks the item up with no confirm step.
		assertEquals("取  件", button(DialogInterface.BUTTON_POSITIVE).getText().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> flag(storage, 0) == R.drawable.ybtzyq);
		// manqj records who handed the item out, z001's 张三.
		assertEquals("张三", value("select manqj from storage where cfdw='中通快递'"));
		item(storage, 0);
		// A picked-up item's dialog hides both action buttons, so only the negative button is left
		// to close it.
		assertEquals(View.GONE, button(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, button(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		pressDialog(DialogInterface.BUTTON_NEGATIVE);

		// the items not yet picked up: the seeded one, deleted
		SetStorageFindActivity waiting = menu(storage, R.id.menuFind, SetStorageFindActivity.class);
		((RadioButton) waiting.findViewById(R.id.radioQjNo)).setChecked(true);
		reload(storage, () -> {
			click(waiting, R.id.buttonOk);
			returnTo(storage, waiting);
		});
		assertEquals(1, rows(storage).size());
		assertRow(storage, 0, "寄放人:顺丰快递");
		item(storage, 0);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> rows(storage).isEmpty());
		waitFor(() -> count("select count(*) from storage where cfdw='顺丰快递'") == 0);
		// an item stored after the delete gets a number of its own
		store(storage, "韵达快递");
		// Two distinct bh values: the picked-up 中通快递 item and the new one, so the new item doesn't
		// take that number.
		assertEquals(2, count("select count(distinct bh) from storage"));
	}

	@Test
	public void storedItemThatCannotBePickedUpOrDeletedStaysAndAFailedPageKeepsTheShownOne() throws Exception {
		// Ten more waiting items, JF0 to JF9, join the seeded one.
		for (int i = 0; i < 10; i++) {
			update("insert into storage (plotbh, bh, cfdw, jsdw, jsxm, mc, phone, rqzd, manzd, loginbh, manqj)"
					+ " values ('P001', ?, '中通快递', '1-1-101', '周一', '快递包裹', '13600000001', current_date, '张三', 'z001', '')", "JF" + i);
		}
		StorageActivity storage = openTile(loginWy("P001", "z001", "123"), "物品寄存", StorageActivity.class);
		failedPageKeepsTheShownOne(storage, "storage", "物品寄放", 1);
		assertRow(storage, 0, "寄放人:顺丰快递");

		// a pick-up and a delete that the server answers with an error: the user is told, the item stays waiting
		refused("storage", "取件失败，请重试!", () -> {
			item(storage, 0);
			pressDialog(DialogInterface.BUTTON_POSITIVE);
		});
		// The item keeps its waiting flag after the refused pick-up.
		assertEquals(R.drawable.ybtzwq, flag(storage, 0));
		refused("storage", "删除失败，请重试!", () -> {
			item(storage, 0);
			pressDialog(DialogInterface.BUTTON_NEUTRAL);
		});
		assertEquals(1, rows(storage).size());

		// a pick-up and a delete that don't reach the server: the user is told, the item stays waiting
		restartServer();
		item(storage, 0);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitForToast("取件失败，请重试!");
		assertEquals(R.drawable.ybtzwq, flag(storage, 0));
		item(storage, 0);
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		waitForToast("删除失败，请重试!");
		assertEquals(1, rows(storage).size());
	}

	@Test
	public void storedItemThatCannotBeSavedSaysSoAndStaysToBeSavedAgain() throws Exception {
		StorageActivity storage = openTile(loginWy("P001", "z001", "123"), "物品寄存", StorageActivity.class);
		waitFor(() -> rows(storage).size() == 1);
		SetStorageActivity add = menu(storage, R.id.menuAdd, SetStorageActivity.class);
		type(add, R.id.editTextCfdw, "中通快递");
		type(add, R.id.editTextJsdw, "1-1-101");
		type(add, R.id.editTextWzinfo, "快递包裹");
		cannotSend(add, "保存失败，请重试!");
	}

	/**
	 * Registers a parcel for 1-1-101 from the given depositor and waits for the list fetched after
	 * the save.
	 */
	private static void store(StorageActivity storage, String cfdw) {
		SetStorageActivity add = menu(storage, R.id.menuAdd, SetStorageActivity.class);
		type(add, R.id.editTextCfdw, cfdw);
		type(add, R.id.editTextJsdw, "1-1-101");
		type(add, R.id.editTextJsxm, "周一");
		type(add, R.id.editTextWzinfo, "快递包裹");
		type(add, R.id.editTextPhone, "13600000001");
		reload(storage, () -> {
			click(add, R.id.buttonOk);
			confirm("保存成功");
			returnTo(storage, add);
		});
	}

	/** Opens the title bar's popup and the screen behind one of its rows. */
	private static <T extends Activity> T menu(Activity list, int row, Class<T> cls) {
		// The right title button opens a popup; the row id is clicked in that popup's content
		// view, and the screen it starts is returned.
		click(list, R.id.imageButtonRight);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
		return open(list, cls);
	}

	/** Adds 101 staff members to the plot who hold the module: with the seed's, more than a picker's former 100. */
	private void addStaff(String mkbh) throws SQLException {
		// Ids run y1 to y101, and all share the given module code.
		for (int i = 1; i <= 101; i++) {
			update("insert into zgda (plotbh, bh, name) values ('P001', ?, ?)", "y" + i, "员工" + i);
			update("insert into zgqx (plotbh, loginbh, mkbh) values ('P001', ?, ?)", "y" + i, mkbh);
		}
	}

	/** Opens the list's find screen with a table of the stand-in away, so that the lists its pickers fetch from it fail (500). */
	private <T extends Activity> T findWithout(Activity list, Class<T> cls, String table) throws SQLException {
		// The table name is joined into the statement because DDL takes no parameters; the rows
		// stay intact under the _x name.
		update("alter table " + table + " rename to " + table + "_x");
		return menu(list, R.id.menuFind, cls);
	}

	/** Opens a Brow screen from a list row, approves or refuses it in SetSp, and hands the results back. */
	private static <T extends Activity> T decide(Activity list, int index, int radio, String reply) {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) (list instanceof FkdgActivity ? BrowFkdgActivity.class : BrowCgdgActivity.class);
		T brow = open(list, index, cls);
		// The approve button is checked first, so a row the user can't decide fails here rather
		// than on a screen that never opens.
		assertEquals(View.VISIBLE, brow.findViewById(R.id.buttonSp).getVisibility());
		click(brow, R.id.buttonSp);
		SetSpActivity sp = open(brow, SetSpActivity.class);
		((RadioButton) sp.findViewById(radio)).setChecked(true);
		click(sp, R.id.buttonOk);
		confirm(reply);
		// Results go back in order, the approval screen to the detail and then the detail to the
		// list, matching the order the screens were started.
		returnTo(brow, sp);
		returnTo(list, brow);
		return brow;
	}

	private static <T extends Activity> T open(Activity list, int index, Class<T> cls) {
		// Clicking the row starts the detail screen, which the two-argument open then returns.
		item(list, index);
		return open(list, cls);
	}

	private static void item(Activity list, int index) {
		clickRow((XListView) list.findViewById(R.id.listViewZl), index);
	}

	/** Hands a finished screen's result back to the one that started it. */
	private static void returnTo(Activity caller, Activity done) {
		// Handing back a result from a screen that hasn't finished would pass on a result code
		// that isn't final.
		assertTrue(done.isFinishing());
		// receiveResult calls the caller's onActivityResult with the original intent and the done
		// screen's code and data.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Idling the main looper runs whatever the caller posted in reply, such as a new list
		// request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action and waits until the list has been loaded anew. */
	private static void reload(Activity list, Runnable action) {
		// A reload is recognised by a new adapter instance rather than a row count, so a reload
		// that gives the same number of rows still counts.
		ListAdapter before = adapter(list);
		action.run();
		waitFor(() -> adapter(list) != null && adapter(list) != before);
	}

	private static ListAdapter adapter(Activity list) {
		ListAdapter adapter = ((XListView) list.findViewById(R.id.listViewZl)).getAdapter();
		// XListView hands back its adapter wrapped in a HeaderViewListAdapter; unwrapping it keeps
		// getCount and getItem to data rows only.
		return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	/** The texts each row of the list shows. */
	private static List<String> rows(Activity list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = adapter(list);
		// A null adapter, before the first load, gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row view is built fresh with no recycled view, with the list as parent for
			// layout params.
			rows.add(texts(adapter.getView(i, null, (ViewGroup) list.findViewById(R.id.listViewZl))));
		}
		return rows;
	}

	private static String texts(View view) {
		// Buttons are TextViews too, so their captions count; every text is followed by a newline.
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		// Non-text views with no children add nothing, and groups join their children's texts
		// depth first, e.g. "绿化养护\n金额:560.00\n".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	private static void assertRow(Activity list, int index, String... parts) {
		String row = rows(list).get(index);
		for (String part : parts) {
			// Each part is a substring match, so it can be any fragment of a row; the failure
			// message shows the whole row.
			assertTrue(row + " lacks " + part, row.contains(part));
		}
	}

	/** The icon bound to a row. */
	private static int logo(Activity list, int index) {
		// The row item is a map whose "logo" entry holds the drawable id; called before the first
		// load, the null adapter makes this throw.
		return (Integer) ((Map<?, ?>) adapter(list).getItem(index)).get("logo");
	}

	private static int flag(Activity list, int index) {
		// Stored items keep their state icon under "flag" instead of "logo".
		return (Integer) ((Map<?, ?>) adapter(list).getItem(index)).get("flag");
	}

	private static android.widget.Button button(int which) {
		// Reads the button from whatever dialog was shown last.
		return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
	}

	/** Waits for the reply dialog (a new one, as an earlier one may have said the same) and presses its OK. */
	private static void confirm(String message) {
		// The latest dialog has to be showing and carry this exact message, so an earlier
		// dismissed dialog with the same text doesn't count.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(dialogMessage()));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Picks a name in the picker dialog (shown once its list has come) and confirms it. */
	private static void pick(String name) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Waiting until the items contain the name skips a picker built from an earlier or
			// failed list.
			return dialog != null && dialog.isShowing() && shadowOf(dialog).getItems() != null
					&& Arrays.asList(shadowOf(dialog).getItems()).contains(name);
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item is chosen by its index in the shown items, and the positive button then
		// confirms it.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(name));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}
}
