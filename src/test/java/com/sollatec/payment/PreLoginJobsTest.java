package com.sollatec.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PreLoginJobsTest extends AppTestBase {

	static MainActivity menu() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.btn_login) != null);
		return a;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressOk() {
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login form, as after a logout. */
	static LoginActivity login(String phone, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE).edit().clear().commit();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.input_phone_number, phone);
		type(a, R.id.input_password, password);
		click(a, R.id.btn_login);
		return a;
	}

	@Test
	public void launchChecksTheVersion() {
		menu();
		backend.setLatestVersion("9.9");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitForMessage().contains("9.9"));
		pressOk();
		Intent store = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));

		whileDown(() -> Robolectric.buildActivity(MainActivity.class).setup(), () -> alert() != null);
		assertEquals(string(R.string.dialog_no_internet_access), waitForMessage());
		assertTrue(noProgress());
	}

	@Test
	public void mainMenuOpensScreensAndBackTwiceExits() {
		int[] buttons = { R.id.btn_login, R.id.btn_register, R.id.btn_contact_us };
		Class<?>[] screens = { LoginActivity.class, RegisterActivity.class, ContactUsInMainActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(menu(), buttons[i]);
			assertEquals(screens[i].getName(), waitForStarted().getComponent().getClassName());
		}
		MainActivity a = menu();
		long t = SystemClock.uptimeMillis();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertEquals(string(R.string.text_exit), ShadowToast.getTextOfLatestToast());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t + 2000, t + 2000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(t + 3000, t + 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginSavesTheMemberAndOpensTheDrawer() {
		login(PHONE, PASSWORD);
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE);
		assertEquals(1, prefs.getInt("is_login", 0));
		assertEquals(1, prefs.getInt("user_idn", 0));

		login(PHONE, "wrong1");
		assertEquals("Wrong phone number or password.", waitForMessage());

		ShadowDialog.reset();
		login("", PASSWORD);
		assertEquals(string(R.string.dialog_enter_phone), waitForMessage());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		LoginActivity[] retry = new LoginActivity[1];
		whileDown(() -> retry[0] = login(PHONE, PASSWORD), AppTestBase::noProgress);
		click(retry[0], R.id.btn_login);
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());
	}

	@Test
	public void autoLoginUsesTheSavedMember() {
		loggedIn(1, PASSWORD);
		autoLogin();
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());

		loggedIn(1, "wrong1");
		ActivityController<LoginActivity> login = autoLogin();
		waitForMessage();
		pressOk();
		assertNotNull(login.get().findViewById(R.id.input_phone_number));
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE).getInt("is_login", 1));
	}

	/** MainActivity, after its version check, hands a saved login to LoginActivity. */
	static ActivityController<LoginActivity> autoLogin() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = waitForStarted();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup();
	}

	@Test
	public void forgotPasswordSetsANewOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		android.view.View forgot = login.findViewById(R.id.text_forgot_password);
		forgot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		forgot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ForgotPasswordActivity f = start(ForgotPasswordActivity.class, waitForStarted());
		type(f, R.id.input_phone_number, PHONE);
		whileDown(() -> click(f, R.id.btn_submit), AppTestBase::noProgress);
		click(f, R.id.btn_submit);
		Intent reset = waitForStarted();
		assertEquals(1, reset.getIntExtra("idn", 0));
		ResetPasswordActivity r = start(ResetPasswordActivity.class, reset);
		type(r, R.id.input_new_password, "newpass1");
		type(r, R.id.input_confirm_new_password, "newpass1");
		whileDown(() -> click(r, R.id.btn_submit), AppTestBase::noProgress);
		click(r, R.id.btn_submit);
		assertEquals(string(R.string.dialog_password_change), waitForMessage());
		pressOk();
		assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());

		login(PHONE, PASSWORD);
		assertEquals("Wrong phone number or password.", waitForMessage());
		login(PHONE, "newpass1");
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());
	}

	static RegisterActivity register(String name, String phone, String password) {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.input_fullname, name);
		type(a, R.id.input_phone_number, phone);
		type(a, R.id.input_password, password);
		type(a, R.id.input_confirm_password, password);
		type(a, R.id.input_email, "siti@example.com");
		click(a, R.id.btn_register);
		return a;
	}

	@Test
	public void registerCreatesAMemberWhoCanLogIn() {
		register("Siti Aminah", "0198765432", "pass123");
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());
		login("0198765432", "pass123");
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());

		register("Ali Again", PHONE, "pass123");
		assertEquals("This phone number is already registered.", waitForMessage());
		register("Short Pass", "0191111111", "abcde");
		assertEquals(string(R.string.dialog_password_format_wrong), waitForMessage());

		RegisterActivity[] retry = new RegisterActivity[1];
		whileDown(() -> retry[0] = register("李小龙", "0191234567", "pass123"), AppTestBase::noProgress);
		click(retry[0], R.id.btn_register);
		assertEquals(DrawerActivity.class.getName(), waitForStarted().getComponent().getClassName());
		assertEquals("李小龙", backend.members.get(3).fullname);
	}

	@Test
	public void contactUsShowsNumbersAndDials() {
		click(menu(), R.id.btn_contact_us);
		ContactUsInMainActivity a = start(ContactUsInMainActivity.class, waitForStarted());
		waitFor(() -> text(a, R.id.text_call_num).length() > 0);
		assertEquals("payment_help", text(a, R.id.text_wechat_num));
		assertEquals("Version: 1.0", text(a, R.id.text_version));
		click(a, R.id.text_call_num);
		Intent dial = waitForStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+60123456789", dial.getDataString());
	}
}
