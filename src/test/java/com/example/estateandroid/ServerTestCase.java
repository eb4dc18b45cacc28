package com.example.estateandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import estate.stub.StubServer;

/** Runs each test against a new stand-in server, which the logins reach through the estate.server property. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		System.setProperty("estate.server", server.url());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Starts the stand-in anew on another port: the screens keep the old address, so their requests fail. */
	protected void restartServer() throws Exception {
		server.stop();
		server = StubServer.start();
	}

	/** Runs the main looper, where the worker threads post, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next Activity that the given one starts of that class, waited for; those of other classes are passed over. */
	protected static Intent nextStarted(Activity from, Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			while ((next = shadowOf(from).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The message of the newest alert dialog shown, waited for when given text is expected. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Clicks the list's footer ("more"), which asks its listener for the next page. */
	protected static void loadMore(XListView list) {
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	/** Drags a finger down over a list at its top, which pulls it to refresh. */
	protected static void pullDown(XListView list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Asks for page 2 of a list of two pages (listViewZl, titled "<title>     1/2页") while its table is away, so that the
	 * stand-in answers 500: the ten shown rows stay and the footer comes to rest; with the table back, the next try shows
	 * page 2 with that many rows.
	 */
	protected void failedPageKeepsTheShownOne(Activity screen, String table, String title, int onPage2) throws SQLException {
		XListView list = (XListView) screen.findViewById(R.id.listViewZl);
		waitFor(() -> text(screen, R.id.textTitle).equals(title + "     1/2页"));
		assertEquals(10, records(list).size());
		update("alter table " + table + " rename to " + table + "_x");
		ShadowToast.reset();
		loadMore(list);
		waitForToast("获取数据失败，请重试!");
		assertEquals(10, records(list).size());
		assertEquals("查看更多", text(screen, R.id.xlistview_footer_hint_textview));
		update("alter table " + table + "_x rename to " + table);
		loadMore(list);
		waitFor(() -> text(screen, R.id.textTitle).equals(title + "     2/2页"));
		assertEquals(onPage2, records(list).size());
	}

	/** Runs an action on a record while its table is away, so that the stand-in answers it with an error (500): the screen says so. */
	protected void refused(String table, String failure, Runnable action) throws SQLException {
		update("alter table " + table + " rename to " + table + "_x");
		ShadowToast.reset();
		action.run();
		waitForToast(failure);
		update("alter table " + table + "_x rename to " + table);
	}

	/**
	 * Confirms the delete of a list's first row with its dialog's button and taps the second row before the reply comes
	 * (its dialog closed): the first row leaves the list, the second stays.
	 */
	protected static void deleteRemovesTheAskedRow(ListView list, int deleteButton) {
		int shown = records(list).size();
		Object kept = records(list).get(1).get("id");
		clickRow(list, 0);
		pressDialog(deleteButton);
		clickRow(list, 1);
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> records(list).size() == shown - 1);
		assertEquals(kept, records(list).get(0).get("id"));
	}

	/** Presses OK with the stand-in restarted elsewhere (the form keeps the old address): the form says so and stays, OK enabled to send again. */
	protected void cannotSend(Activity form, String failure) throws Exception {
		restartServer();
		click(form, R.id.buttonOk);
		waitForToast(failure);
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.buttonOk).isEnabled());
	}

	/** Taps a picker's button until the screen says that its list failed (its table away), puts the table back and taps again. */
	protected void tapAfterFailure(Activity screen, int button, String table, String failure) throws SQLException {
		click(screen, button);
		waitForToast(failure);
		update("alter table " + table + "_x rename to " + table);
		click(screen, button);
	}

	/** Presses a button of the newest alert dialog and runs what it posts. */
	protected static void pressDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitForDialog(String message) {
		waitFor(() -> message.equals(dialogMessage()));
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens LoginWyActivity with a staff user's plot, code and password typed in. */
	protected static LoginWyActivity staffLogin(String plotbh, String bh, String key) {
		LoginWyActivity login = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		type(login, R.id.editTextPlotBh, plotbh);
		type(login, R.id.editTextBh, bh);
		type(login, R.id.editTextKey, key);
		return login;
	}

	/** Logs a staff user of a plot in through LoginWyActivity and opens the main screen it starts. */
	protected static MainWyActivity loginWy(String plotbh, String bh, String key) {
		LoginWyActivity login = staffLogin(plotbh, bh, key);
		click(login, R.id.buttonLoginOk);
		Intent main = nextStarted(login, MainWyActivity.class);
		return Robolectric.buildActivity(MainWyActivity.class, main).setup().get();
	}

	/** Starts a screen with the intent that the given one started for it. */
	protected static <T extends Activity> T open(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, nextStarted(from, cls)).setup().get();
	}

	/** The tile buttons of a grid screen (layoutMain: rows of cells, each a Button above its TextView label), row by row. */
	protected static List<Button> tiles(Activity screen) {
		List<Button> buttons = new ArrayList<>();
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.layoutMain);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				LinearLayout cell = (LinearLayout) row.getChildAt(j);
				if (cell.getChildCount() > 0) {
					buttons.add((Button) cell.getChildAt(0));
				}
			}
		}
		return buttons;
	}

	protected static String label(Button tile) {
		return ((TextView) ((ViewGroup) tile.getParent()).getChildAt(1)).getText().toString();
	}

	/** Waits for the tile with that label on MainWyActivity's grid, clicks it and gives the intent it starts for that screen. */
	protected static Intent clickTile(Activity main, String label, Class<? extends Activity> cls) {
		Button[] tile = new Button[1];
		waitFor(() -> (tile[0] = tiles(main).stream().filter(b -> label.equals(label(b))).findFirst().orElse(null)) != null);
		tile[0].performClick();
		return nextStarted(main, cls);
	}

	/** Clicks the tile with that label on MainWyActivity's grid and opens the screen it starts. */
	protected static <T extends Activity> T openTile(Activity main, String label, Class<T> cls) {
		return Robolectric.buildActivity(cls, clickTile(main, label, cls)).setup().get();
	}

	/** The records behind a list's data rows: its adapter's items, without the header and footer that XListView adds. */
	@SuppressWarnings("unchecked")
	protected static List<Map<String, Object>> records(ListView list) {
		List<Map<String, Object>> rows = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((Map<String, Object>) adapter.getItem(i));
		}
		return rows;
	}

	/** Clicks a data row of a list (0 is the first, after any header). */
	protected static void clickRow(ListView list, int index) {
		list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
	}

	private PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = server.db().prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/** Runs a statement with its ? parameters on the stand-in's database. */
	protected void update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			ps.executeUpdate();
		}
	}

	/** The first column of the first row that the query finds in the stand-in's database; there must be one. */
	protected String value(String sql, Object... args) {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			assertTrue(sql, rs.next());
			return rs.getString(1);
		} catch (SQLException e) {
			throw new AssertionError(e);
		}
	}

	protected int count(String sql) {
		return Integer.parseInt(value(sql));
	}
}
