/*
 * Each case types only the fields it changes, so the other fields keep the values from the case
 * before. Each expected dialog is read straight after the click, because the checks run on the
 * main thread and show their dialog before any request is made. The order of the cases also shows
 * the order in which each form checks its fields.
 */
package com.sollatec.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/* The checks each form makes before it sends anything: one case a branch. */
public class FormRulesTest extends AppTestBase {

	/** Types the fields (id, text, ...), presses the button and expects the dialog with that string. */
	static void expect(int message, Activity a, int button, Object... fields) {
		// fields alternate a view id and its text, so an odd count would read past the end.
		for (int i = 0; i < fields.length; i += 2) {
			type(a, (Integer) fields[i], (String) fields[i + 1]);
		}
		a.findViewById(button).performClick();
		assertEquals(string(message), shadowOf(alert()).getMessage().toString());
		alert().dismiss();
	}

	@Test
	public void loginChecksPhoneAndPassword() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		int phone = R.id.input_phone_number, password = R.id.input_password, login = R.id.btn_login;
		expect(R.string.dialog_enter_password, a, login, phone, PHONE, password, " ");
		// 9 digits is one too few; the next two cases are 14 digits, one too many, and 10
		// characters that include letters.
		expect(R.string.dialog_invalid_phone, a, login, phone, "012345678", password, PASSWORD);
		expect(R.string.dialog_invalid_phone, a, login, phone, "01234567890123");
		expect(R.string.dialog_invalid_phone, a, login, phone, "01234abcde");
		// 13 digits passes every check, so the request goes out and the backend answers.
		type(a, phone, "0123456789012");
		a.findViewById(login).performClick();
		assertEquals("Wrong phone number or password.", waitForMessage());
	}

	@Test
	public void registerChecksEachField() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		int name = R.id.input_fullname, phone = R.id.input_phone_number, password = R.id.input_password;
		int confirm = R.id.input_confirm_password, email = R.id.input_email, register = R.id.btn_register;
		expect(R.string.dialog_enter_NRIC, a, register, name, " ");
		expect(R.string.dialog_enter_phone, a, register, name, "Siti");
		expect(R.string.dialog_enter_password, a, register, phone, "0198765432");
		expect(R.string.dialog_invalid_email, a, register, password, "pass123", email, "siti@");
		// The email is cleared here and the next message is about the name, so an empty email is
		// not rejected.
		expect(R.string.dialog_invalid_NRIC, a, register, email, "", name, "Siti@Home");
		expect(R.string.dialog_invalid_phone, a, register, name, "Siti", phone, "019876543a");
		// 11 characters is too long for a password.
		expect(R.string.dialog_password_format_wrong, a, register, phone, "0198765432", password, "pass1234567");
		expect(R.string.dialog_password_no_match, a, register, password, "pass123", confirm, "pass124");
	}

	@Test
	public void passwordResetChecksTheNewPassword() {
		ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		expect(R.string.dialog_enter_phone, f, R.id.btn_submit, R.id.input_phone_number, "");
		// 5 characters fails the 10-to-13 length rule in ForgotPasswordActivity.isInputTrue.
		expect(R.string.dialog_invalid_phone, f, R.id.btn_submit, R.id.input_phone_number, "12345");

		ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		int password = R.id.input_new_password, confirm = R.id.input_confirm_new_password;
		expect(R.string.dialog_enter_password, r, R.id.btn_submit, password, "");
		expect(R.string.dialog_password_format_wrong, r, R.id.btn_submit, password, "12345678901");
		expect(R.string.dialog_password_no_match, r, R.id.btn_submit, password, "123456", confirm, "654321");
	}

	@Test
	public void cashOutChecksAmountNameAndAccount() {
		DrawerActivity a = DrawerJobsTest.cashOutForm();
		((Spinner) a.findViewById(R.id.spinner_select_bank)).setSelection(1);
		int amount = R.id.input_total_cash_out, name = R.id.input_enter_NRIC, account = R.id.input_enter_bank_account;
		int submit = R.id.btn_submit;
		expect(R.string.dialog_enter_cash_out, a, submit, amount, "");
		expect(R.string.dialog_enter_NRIC, a, submit, amount, "100", name, "");
		expect(R.string.dialog_enter_bank_account, a, submit, name, "Ali Tan", account, "");
		// 1O0 has a letter O, not a zero.
		expect(R.string.dialog_invalid_amount, a, submit, account, "1234567890", amount, "1O0");
		expect(R.string.dialog_invalid_amount, a, submit, amount, "100000");
		// 100000 and 49 fall outside the allowed amounts, while 50 and 100 pass.
		expect(R.string.dialog_invalid_amount, a, submit, amount, "49");
		expect(R.string.dialog_invalid_NRIC, a, submit, amount, "50", name, "Ali#Tan");
		// A hyphen makes the account number invalid, even though its digits alone would do.
		expect(R.string.dialog_invalid_bank_account, a, submit, name, "Ali Tan", account, "1234-5678");
	}

	@Test
	public void depositChecksAmountTimeAndChannel() {
		BankCashInActivity d = DrawerJobsTest.depositForm();
		int amount = R.id.input_total_deposits, time = R.id.input_date_time, submit = R.id.btn_submit;
		expect(R.string.dialog_enter_amount, d, submit, amount, "");
		expect(R.string.dialog_enter_transaction_time, d, submit, amount, "100");
		expect(R.string.dialog_select_deposit_type, d, submit, time, "12/16/2026 10:30 AM");
		((Spinner) d.findViewById(R.id.spinner_deposit_channel)).setSelection(2);
		// 1e2 is refused although it could be read as 100, and 100000 is over the RM99999 maximum.
		expect(R.string.dialog_invalid_deposits, d, submit, amount, "1e2");
		expect(R.string.dialog_invalid_deposits, d, submit, amount, "100000");
	}
}
