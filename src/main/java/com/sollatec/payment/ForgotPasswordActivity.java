/*
 * Password-recovery screen: a phone number is checked locally, signed with the current time and
 * posted as a form on a background task. A response code of 200 opens ResetPasswordActivity with
 * the member's idn; any other code shows the server's message. The form pairs live in the
 * activity's nameValuePairs list, which is filled on the main thread just before the task starts
 * and emptied once its request ends, whether it succeeds or fails. Home and Back both return to
 * LoginActivity.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {

	EditText inputPhone;
	Button btnSubmit;
	/**
	 * Filled by onClickSubmit and cleared by the task, so each request carries only the three
	 * pairs from its own submit.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			changeActivity(LoginActivity.class);
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_layout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		inputPhone = (EditText)findViewById(R.id.input_phone_number);
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onClickSubmit();
			}
		});
	}


	private void onClickSubmit() {
		if(Constant.connectionAvailable(ForgotPasswordActivity.this)) {
			String phone_num = inputPhone.getText().toString();

			if(isInputTrue(phone_num)) {
				// Month/day/year and a 24-hour time to the second, from the device clock; the same
				// string is both sent and hashed, so the two always agree.
				String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
				// request signature: all fields followed by the shared salt
				String encrypt_md5 = Constant.MD5(phone_num + connection_time + "YOUR_SIGNING_SALT");

				nameValuePairs.add(new BasicNameValuePair("phone", phone_num));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));

				httpPost("http://service.example/handle_apps/handle_fp_check.ashx");
			}
		}
		else {
			Constant.createDialog(ForgotPasswordActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}
	}


	private boolean isInputTrue(String inputPhone) {
		if(inputPhone.trim().length() == 0) {
			Constant.createDialog(ForgotPasswordActivity.this, getResources().getString(R.string.dialog_enter_phone));
			return false;
		}

		// A blank entry has already got the enter-phone dialog; here the trimmed length must be 10
		// to 13 and every character a digit. 12345 has length 5 and fails; 0123456789 passes. The
		// digit check reads the untrimmed text, so a leading space fails even when the trimmed
		// length fits.
		if(inputPhone.trim().length() <= 9 || inputPhone.trim().length() >= 14 || !isNumeric(inputPhone)) {
			Constant.createDialog(ForgotPasswordActivity.this, getResources().getString(R.string.dialog_invalid_phone));
			return false;
		}

		return true;
	}


	private static boolean isNumeric(String value) {
		int sz = value.length();
		// Accepts only ASCII 0 to 9; an empty string passes, but isInputTrue turns that case away
		// first.
		for (int i = sz; --i >= 0;)
		{
			char c = value.charAt(i);
			if (c < '0' || c > '9')
			{
				return false;
			}
		}
		return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(LoginActivity.class);
			return true;
		}
		return false;
	}


	private void changeActivity(Class<?> targetActivity) {
		Intent i = new Intent(ForgotPasswordActivity.this, targetActivity);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}


	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}


	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd;
		private int code;
		private String msg;

		public myPostHttp() {
			pd = new ProgressDialog(ForgotPasswordActivity.this);
		}

		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {

				final HttpPost httppost = new HttpPost(urls[0]);
				// The list is encoded when the request is built, so the pairs must already be in
				// place when execute is called.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				// Only a 200 status keeps the body; any other status leaves result null, and
				// onPostExecute then just dismisses the dialog.
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
				}

				nameValuePairs.clear();
			} catch (ClientProtocolException e) {
				// Cancelling skips the clear that follows the request, so onCancelled clears the
				// pairs instead.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			}
			return null;
		}

		// A failed request is cancelled, so onPostExecute never runs
		@Override
		protected void onCancelled() {
			pd.dismiss();
			nameValuePairs.clear();
		}

		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			// The body must be JSON with response_code and response_msg; for 200, the idn is taken
			// from the first element of response_data. A JSONException leaves the screen as it
			// was, with no dialog.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");

					if(code == 200) {
						Intent i = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
						i.putExtra("idn", jsonObj.getJSONArray("response_data").getJSONObject(0).getInt("idn"));
						startActivity(i);
						finish();
					}
					else {
						Constant.createDialog(ForgotPasswordActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
