package com.example.estateandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Logs a staff user of a plot in through LoginWyActivity and opens the main screen it starts. */
	protected static MainWyActivity loginWy(String plotbh, String bh, String key) {
		LoginWyActivity login = Robolectric.buildActivity(LoginWyActivity.class).setup().get();
		type(login, R.id.editTextPlotBh, plotbh);
		type(login, R.id.editTextBh, bh);
		type(login, R.id.editTextKey, key);
		click(login, R.id.buttonLoginOk);
		Intent main = nextStarted(login, MainWyActivity.class);
		return Robolectric.buildActivity(MainWyActivity.class, main).setup().get();
	}

	/** Starts a screen with the intent that the given one started for it. */
	protected static <T extends Activity> T open(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, nextStarted(from, cls)).setup().get();
	}
}
