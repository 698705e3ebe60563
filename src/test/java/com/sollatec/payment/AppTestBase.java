/*
 * The tests run under Robolectric against a PaymentBackend started afresh before each test. The
 * static helpers poll the main looper, read the newest dialog or started intent, store sign-in
 * preferences, and type or read view text by id.
 */
package com.sollatec.payment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.PaymentBackend;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/* Starts the backend stand-in with its starting data and gives the tests a way to wait on the app's AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Ten digits, the shortest number the phone checks accept.
	 */
	static final String PHONE = "0123456789";
	static final String PASSWORD = "secret1";
	PaymentBackend backend;

	@Before
	public void startBackend() throws Exception {
		backend = PaymentBackend.start();
	}

	static void waitFor(BooleanSupplier condition) {
		// Checks once before any sleep, then runs up to 1000 rounds of a 10 ms sleep and a
		// main-looper idle, about 10 s in all; the idle runs what background tasks post back, such
		// as onPostExecute.
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 1000 && !met; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			met = condition.getAsBoolean();
		}
		assertTrue("timed out", met);
	}

	/** Runs the action while the stand-in drops every connection, as a failed network does, until the outcome shows. */
	void whileDown(Runnable action, BooleanSupplier outcome) {
		backend.down = true;
		action.run();
		waitFor(outcome);
		backend.down = false;
	}

	static boolean noProgress() {
		Dialog d = ShadowDialog.getLatestDialog();
		// True once no progress dialog is showing, which is how the tests tell that a request has
		// ended.
		return !(d instanceof ProgressDialog) || !d.isShowing();
	}

	/** The message of the newest dialog that is not a progress dialog, once it shows. */
	static String waitForMessage() {
		waitFor(() -> alert() != null);
		return shadowOf(alert()).getMessage().toString();
	}

	static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it must be excluded explicitly.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	static Intent waitForStarted() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes what it returns, so each call yields the next start; the
		// array lets the lambda hand the intent out.
		waitFor(() -> (next[0] = app.getNextStartedActivity()) != null);
		return next[0];
	}

	static void loggedIn(int idn, String password) {
		// commit writes synchronously, so the values exist before an activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE).edit()
				.putInt("is_login", 1).putInt("user_idn", idn).putString("phone_num", PHONE)
				.putString("password", password).commit();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
