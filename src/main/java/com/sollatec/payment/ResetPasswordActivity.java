/*
 * Lets a member set a new password and submits it, signed, to the password-change service. The
 * member id arrives as the intent extra idn. onClickSubmit builds the signature, runs isInputTrue,
 * fills the shared nameValuePairs list and starts myPostHttp, which posts the list off the main
 * thread and clears it. A response_code of 200 opens a dialog whose Ok button leads to
 * LoginActivity. Other codes show the service's message, and the up button and back key return to
 * MainActivity.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class ResetPasswordActivity extends Activity {

	EditText inputNewPassword, inputConfirmNewPassword;
	Button btnSubmit;
	/**
	 * Holds the fields for one POST. Only onClickSubmit adds to it, and the task empties it after
	 * a response or on cancellation.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	int user_idn;
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			changeActivity(MainActivity.class);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);

		// Defaults to 0 when the starting intent has no idn extra; that 0 is then sent and signed
		// as the member.
		user_idn = getIntent().getIntExtra("idn", 0); 
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		inputNewPassword = (EditText)findViewById(R.id.input_new_password);
		inputConfirmNewPassword = (EditText)findViewById(R.id.input_confirm_new_password);
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onClickSubmit();
			}
		});
	}
	
	
	private void onClickSubmit() {
		if(Constant.connectionAvailable(ResetPasswordActivity.this)) {
			String member = String.valueOf(user_idn);
			String new_password = inputNewPassword.getText().toString();
			String confirm_password = inputConfirmNewPassword.getText().toString();
			// The same string goes into both the hash and the form so the service can recompute
			// the signature. It uses the default locale and time zone.
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// request signature: all fields followed by the shared salt
			String encrypt_md5 = Constant.MD5(member + new_password + confirm_password + connection_time + "YOUR_SIGNING_SALT");
			
			// Unlike registration, the signature is computed before validation, so it is simply
			// discarded when a check fails.
			if(isInputTrue(new_password, confirm_password)) {
				// The hash joins member, new, confirm and time in the same order these fields are
				// added here.
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("new", new_password));
				nameValuePairs.add(new BasicNameValuePair("confirm", confirm_password));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				
				httpPost("http://service.example/handle_apps/handle_fp_change.ashx");
			}
		}
		else {
			Constant.createDialog(ResetPasswordActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}	
	}
	
	
	/**
	 * Stops at the first failing check. The first is a password that is empty after trimming. The
	 * second is a trimmed length outside 6 to 10: abcde (5) fails and abcdef (6) passes. The last
	 * is an exact match of the untrimmed strings.
	 */
	private boolean isInputTrue(String inputPass, String inputConPass) {
		if(inputPass.trim().length() == 0) {
			Constant.createDialog(ResetPasswordActivity.this, getResources().getString(R.string.dialog_enter_password));
			return false;
		}

		if(inputPass.trim().length() <= 5 || inputPass.trim().length() >= 11) {
			Constant.createDialog(ResetPasswordActivity.this, getResources().getString(R.string.dialog_password_format_wrong));
			return false;
		}
		
		if(!inputPass.equals(inputConPass)) {
			Constant.createDialog(ResetPasswordActivity.this, getResources().getString(R.string.dialog_password_no_match));
			return false;
		}
		
		return true;
	}
	
	
	private static boolean isNumeric(String value) {
		int sz = value.length();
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
		// Back, like the up arrow, goes to MainActivity rather than to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(MainActivity.class);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Starts the target and finishes this activity, so this screen does not stay on the back
	 * stack.
	 */
	private void changeActivity(Class<?> targetActivity) {
		Intent i = new Intent(ResetPasswordActivity.this, targetActivity);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}
	
	
	/**
	 * Shown only after a successful change. Pressing Ok closes it and moves to LoginActivity,
	 * finishing this screen.
	 */
	private void createChangeDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message);
	    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int id) 
	        {
	        	dialog.dismiss();
	        	changeActivity(LoginActivity.class);
	        }
	    });
	    builder.create().show();
	}
	
	
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}


	/**
	 * A one-shot POST task; httpPost creates a fresh instance for every submission because an
	 * AsyncTask runs only once.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd;
		private int code;
		private String msg;

		public myPostHttp() {
			pd = new ProgressDialog(ResetPasswordActivity.this);
		}

		protected void onPreExecute() {
			pd.setMessage("Loading...");
			// Not cancelable with back, so it stays until onPostExecute or onCancelled dismisses
			// it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {

				final HttpPost httppost = new HttpPost(urls[0]);
				// No charset is given, so the entity uses the library's default encoding rather
				// than the UTF-8 used during registration.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				// Any non-200 status leaves result null, and onPostExecute then only closes the
				// dialog.
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
				}		
				
				nameValuePairs.clear();
			} catch (ClientProtocolException e) {
				// Cancelling sends the outcome to onCancelled, which does the cleanup this path
				// skips.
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
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					// The 200 tested here is the service's code inside the JSON body, not the HTTP
					// status.
					if(code == 200) {						
						createChangeDialog(getResources().getString(R.string.dialog_password_change));
					}
					else {
						Constant.createDialog(ResetPasswordActivity.this, msg);
					}
				} catch (JSONException e) {
					// A body that is not the expected JSON is only logged, and no dialog appears.
					e.printStackTrace();
				}
			}
		}
	}
}
