/*
 * End-to-end tests of the signed-in screens against the PaymentBackend: the drawer menu and each
 * section, the game and sports launchers, cash in from the bank list through the deposit form,
 * cash out, and the profile. drawer() signs in member 1 and builds a fresh DrawerActivity.
 * choose() taps a menu entry the way a user would, then idles the main looper so the fragment
 * transaction runs. Most tests first repeat a step with backend.down set, to check that a failed
 * request closes its progress dialog or shows the no-internet message, and then do it for real.
 */
package com.sollatec.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.PaymentBackend;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class DrawerJobsTest extends AppTestBase {

	/**
	 * Member 1 must be signed in before the activity starts; setup runs create, start and resume
	 * and makes the activity visible.
	 */
	static DrawerActivity drawer() {
		loggedIn(1, PASSWORD);
		return Robolectric.buildActivity(DrawerActivity.class).setup().get();
	}

	static void choose(DrawerActivity a, int position) {
		ListView menu = (ListView) a.findViewById(R.id.left_drawer);
		// performItemClick goes through the list's click listener, so this takes the same path as
		// a tap.
		menu.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		PreLoginJobsTest.click(a, id);
	}

	@Test
	public void eachSectionShowsItsFragment() {
		DrawerActivity a = drawer();
		View menu = a.findViewById(R.id.left_drawer);
		// The menu starts gone because selectItem(0) hides it at creation, so the first home press
		// shows it and the second hides it.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(View.VISIBLE, menu.getVisibility());
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(View.GONE, menu.getVisibility());
		Class<?>[] sections = { GameActivity.class, GameSportActivity.class, SelectBankActivity.class,
				CashOutActivity.class, MyProfileActivity.class, ContactUsActivity.class };
		// One view unique to each section's layout, in menu order; finding it inside the shown
		// fragment's own view proves the right layout was inflated.
		int[] views = { R.id.text_marquee, R.id.btn_play1, R.id.bank_list, R.id.spinner_select_bank,
				R.id.btn_logout, R.id.text_call_num };
		for (int i = 0; i < sections.length; i++) {
			choose(a, i);
			Fragment shown = a.getFragmentManager().findFragmentById(R.id.content_frame);
			assertTrue(sections[i].isInstance(shown));
			assertNotNull(shown.getView().findViewById(views[i]));
		}
	}

	@Test
	public void gameShowsTheAccountScrollsTheMarqueeAndPlays() {
		// A drawer built while the backend is down must still close its progress dialog.
		whileDown(() -> drawer(), AppTestBase::noProgress);
		DrawerActivity a = drawer();
		PaymentBackend.Member member = backend.members.get(1);
		waitFor(() -> text(a, R.id.text_game_username).equals("Game Username : " + member.gameUsername));
		assertEquals("Game Password : " + member.gamePassword, text(a, R.id.text_game_password));
		MarqueeText marquee = (MarqueeText) a.findViewById(R.id.text_marquee);
		assertTrue(marquee.getText().toString().startsWith("Deposits are credited"));
		// 400 ms of looper time allows up to 20 of MarqueeText's 20 ms steps at 2 px each, enough
		// for the offset to move past 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(marquee.getScrollX() > 0);

		// With no game installed, play asks for a download, and OK then starts a view intent for
		// the APK.
		click(a, R.id.btn_play1);
		assertEquals("Please download the app and install", waitForMessage());
		PreLoginJobsTest.pressOk();
		Intent download = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://m.gamehost.example/apk/CasinoGame.apk", download.getDataString());

		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		ComponentName game = new ComponentName("org.cocos2dx.scr888ma", "org.cocos2dx.scr888ma.Main");
		// Registering a launcher activity for the game's package in the shadow package manager
		// makes the game look installed, so the next play starts that component.
		pm.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(game, launcher);
		click(a, R.id.btn_play1);
		assertEquals(game, waitForStarted().getComponent());

		// With the marquee list emptied, a new drawer must still fill in the account.
		backend.marquees.clear();
		DrawerActivity b = drawer();
		waitFor(() -> text(b, R.id.text_game_username).equals("Game Username : " + member.gameUsername));
	}

	@Test
	public void sportsPlayOpensTheSite() {
		DrawerActivity a = drawer();
		choose(a, 1);
		click(a, R.id.btn_play1);
		Intent site = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://4g.sportshost.example/", site.getDataString());
	}

	/** Cash In: taps a row of the bank list and gives the intent that it starts. */
	static Intent chooseBank(int row) {
		DrawerActivity a = drawer();
		choose(a, 2);
		ListView list = (ListView) a.findViewById(R.id.bank_list);
		// The backend lists two banks; populateItems lays out the child rows so that getChildAt
		// can reach them.
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		assertEquals("Maybank", ((TextView) list.getChildAt(0).findViewById(R.id.text_bank_name)).getText().toString());
		list.getChildAt(row).performClick();
		return waitForStarted();
	}

	@Test
	public void cashInListsBanksAndOpensTheChosenOne() {
		DrawerActivity a = drawer();
		// With the backend down, the bank section shows the no-internet dialog and hides its busy
		// indicator.
		whileDown(() -> choose(a, 2), () -> alert() != null);
		assertEquals(string(R.string.dialog_no_internet_access), waitForMessage());
		assertEquals(View.GONE, a.findViewById(R.id.busy_BusyIndicator).getVisibility());

		Intent deposit = chooseBank(1);
		assertEquals(BankCashInActivity.class.getName(), deposit.getComponent().getClassName());
		// Row 1 is the second bank, whose id 2 travels as the idn extra together with its display
		// fields.
		assertEquals(2, deposit.getIntExtra("idn", 0));
		assertEquals("CIMB Bank", deposit.getStringExtra("bank_name"));
		assertEquals("Sollatec Payment Sdn Bhd", deposit.getStringExtra("bank_account_name"));
		assertEquals("8000-9876-5432", deposit.getStringExtra("bank_account_number"));
		assertEquals("http://kiosk.payment.example/images/bank_logo.png", deposit.getStringExtra("bank_image"));
	}

	/** The device's media store, with one picture: id 7. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; the single row points at that file.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// The row has two values, so the query must name exactly two columns or
			// MatrixCursor.addRow throws; any id but 7 gets an empty cursor.
			if (args[0].equals("7")) cursor.addRow(new Object[] { path, "bank.receipt.png" });
			return cursor;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static BankCashInActivity depositForm() {
		BankCashInActivity d = Robolectric.buildActivity(BankCashInActivity.class, chooseBank(0)).setup().get();
		ImageView logo = (ImageView) d.findViewById(R.id.image_bank);
		Spinner channels = (Spinner) d.findViewById(R.id.spinner_deposit_channel);
		// The form is ready only once the bank logo has loaded and the channel spinner holds its 4
		// entries.
		waitFor(() -> logo.getDrawable() != null && channels.getCount() == 4);
		return d;
	}

	@Test
	public void depositSendsThePictureAndIsRecorded() throws Exception {
		Intent bank = chooseBank(0);
		// Opening the form while the backend is down must still close the progress dialog.
		whileDown(() -> Robolectric.buildActivity(BankCashInActivity.class, bank).setup(), AppTestBase::noProgress);
		BankCashInActivity d = depositForm();
		assertEquals("Maybank", text(d, R.id.text_bank_name));
		assertEquals("5140-1234-5678", text(d, R.id.text_account_number));
		assertEquals("RM30 ~ RM99999", ((TextView) d.findViewById(R.id.input_total_deposits)).getHint().toString());

		click(d, R.id.btn_select_time);
		// Accepting the picker's default fills the field as month/day/year with a 12-hour time and
		// AM or PM.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(d, R.id.input_date_time).matches("\\d\\d/\\d\\d/\\d{4} \\d{1,2}:\\d\\d [AP]M"));

		// Unmounted storage makes the camera choice, item 1, show the no-storage dialog instead of
		// starting the camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(d, R.id.btn_upload_pictures);
		shadowOf(alert()).clickOnItem(1);
		assertEquals(string(R.string.dialog_no_storage), waitForMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(d, R.id.btn_upload_pictures);
		shadowOf(alert()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// 300 zero bytes written to the camera's output file become the picture whose size the
		// backend records.
		Files.write(photo.toPath(), new byte[300]);
		shadowOf(d).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

		type(d, R.id.input_total_deposits, "100");
		((Spinner) d.findViewById(R.id.spinner_deposit_channel)).setSelection(1);
		// The first submit fails against a down backend and the second goes through; spinner
		// position 1 is recorded as channel 4, with a 300-byte jpg pending approval.
		whileDown(() -> click(d, R.id.btn_submit), AppTestBase::noProgress);
		click(d, R.id.btn_submit);
		assertEquals("Deposit of RM100 received and pending approval.", waitForMessage());
		PaymentBackend.Deposit recorded = backend.deposits.get(0);
		assertEquals(300, recorded.pictureSize);
		assertEquals("jpg", recorded.pictureType);
		assertEquals(4, recorded.channel);
		assertEquals("pending", recorded.status);

		// 10 is under the RM30 minimum shown in the hint, so the form refuses it before sending.
		type(d, R.id.input_total_deposits, "10");
		click(d, R.id.btn_submit);
		assertEquals(string(R.string.dialog_invalid_deposits), waitForMessage());

		File scan = File.createTempFile("scan", ".png");
		Files.write(scan.toPath(), new byte[200]);
		MediaStoreProvider.path = scan.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		click(d, R.id.btn_upload_pictures);
		shadowOf(alert()).clickOnItem(0);
		Intent gallery = shadowOf(d).getNextStartedActivityForResult().intent;
		String documents = "content://com.android.providers.%s.documents/document/%s";
		// A document from the downloads provider gives a picture name starting with IMG_. The
		// media document's id ends in 7, matching the one row MediaStoreProvider returns, so the
		// next deposit carries the 200-byte png.
		shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(String.format(documents, "downloads", "42"))));
		assertEquals("IMG_", text(d, R.id.input_upload_pictures).substring(0, 4));
		shadowOf(d).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(String.format(documents, "media", "image%3A7"))));
		type(d, R.id.input_total_deposits, "100");
		click(d, R.id.btn_submit);
		waitFor(() -> backend.deposits.size() == 2);
		assertEquals(200, backend.deposits.get(1).pictureSize);
		assertEquals("png", backend.deposits.get(1).pictureType);
	}

	/**
	 * Opens the cash-out section, waits until the section has filled the name field, and types a
	 * valid account number; the amount and the bank are left to the caller.
	 */
	static DrawerActivity cashOutForm() {
		DrawerActivity a = drawer();
		choose(a, 3);
		waitFor(() -> text(a, R.id.input_enter_NRIC).equals("Ali Tan"));
		type(a, R.id.input_enter_bank_account, "1234567890");
		return a;
	}

	@Test
	public void cashOutWithdrawsWithinThePoints() {
		DrawerActivity a = cashOutForm();
		Spinner banks = (Spinner) a.findViewById(R.id.spinner_select_bank);
		// A prompt entry at position 0, plus the backend's two banks.
		assertEquals(3, banks.getCount());
		assertEquals(string(R.string.text_select_bank), banks.getItemAtPosition(0));
		assertEquals("Maybank", banks.getItemAtPosition(1));

		type(a, R.id.input_total_cash_out, "100");
		click(a, R.id.btn_submit);
		assertEquals(string(R.string.dialog_select_bank_name), waitForMessage());

		banks.setSelection(1);
		click(a, R.id.btn_submit);
		// 400 is left after withdrawing 100, so the member had 500 points, and the backend stores
		// the new balance.
		assertEquals("Withdrawal of RM100 recorded. Your balance is RM400.00.", waitForMessage());
		assertEquals(400, backend.members.get(1).points, 0);

		alert().dismiss();
		type(a, R.id.input_total_cash_out, "450");
		// 450 exceeds the 400 left, so the request is refused and no second withdrawal is
		// recorded.
		click(a, R.id.btn_submit);
		assertEquals("Not enough points: your balance is RM400.00.", waitForMessage());
		assertEquals(1, backend.withdrawals.size());
		// A name outside ASCII passes the form's check and reaches the backend unchanged.
		type(a, R.id.input_enter_NRIC, "陈大文");
		type(a, R.id.input_total_cash_out, "50");
		click(a, R.id.btn_submit);
		waitFor(() -> backend.withdrawals.size() == 2);
		assertEquals("陈大文", backend.withdrawals.get(1).name);

		DrawerActivity b = drawer();
		// When the bank list fails to load, submit can only ask for a bank.
		whileDown(() -> choose(b, 3), AppTestBase::noProgress);
		click(b, R.id.btn_submit);
		assertEquals(string(R.string.dialog_select_bank_name), waitForMessage());

		// Holding the backend's lock keeps the cash-out requests waiting while the activity is
		// recreated; once the lock is released, the recreated screen must still get its name field
		// filled.
		ActivityController<DrawerActivity> turned = Robolectric.buildActivity(DrawerActivity.class).setup();
		synchronized (backend) { // the stand-in answers nothing while the test holds it
			choose(turned.get(), 3);
			turned.recreate();
		}
		waitFor(() -> text(turned.get(), R.id.input_enter_NRIC).equals("Ali Tan"));
	}

	@Test
	public void profileShowsTheMemberAndAsksBeforeLogout() {
		DrawerActivity a = drawer();
		// The first visit to the profile runs with the backend down; the second loads the member's
		// phone, username, game password and email.
		whileDown(() -> choose(a, 4), AppTestBase::noProgress);
		choose(a, 4);
		waitFor(() -> text(a, R.id.input_phone_number).equals(PHONE));
		assertEquals("pay0001", text(a, R.id.input_12win_username));
		assertEquals(backend.members.get(1).gamePassword, text(a, R.id.input_user_password));
		assertEquals("ali@example.com", text(a, R.id.input_email));

		click(a, R.id.btn_logout);
		AlertDialog ask = alert();
		assertEquals(string(R.string.dialog_logout), shadowOf(ask).getMessage().toString());
		assertEquals(string(R.string.dialog_yes), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Choosing No only closes the dialog: the screen stays open with its fields as they were.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(a.isFinishing());
		assertEquals(PHONE, text(a, R.id.input_phone_number));
	}
}
