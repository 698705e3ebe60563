/*
 * Collects a new member's details, checks them locally and posts them as a signed form to the
 * registration service. onClickRegister reads the fields and runs isInputTrue. It then fills the
 * shared nameValuePairs list and starts myPostHttp, which posts that list off the main thread and
 * then clears it. On a JSON response_code of 200 the returned member is stored in the private
 * preferences and the task is replaced with DrawerActivity. Validation failures, service messages
 * and unreadable replies are shown through Constant.createDialog. The up button and the back key
 * both lead to MainActivity.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	/**
	 * Opened in onCreate on the named preferences file; saveUserInfo writes the login state
	 * through it after a successful registration.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;
	/**
	 * Holds the form fields for the next POST. Only onClickRegister fills it, and myPostHttp
	 * empties it after a response or on cancellation, so it must be empty before a new submission
	 * adds to it.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	EditText inputFullname, inputPhone, inputPassword, inputConfirmPassword, inputEmail;
	Button btnRegister;
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow, enabled in onCreate, is handled like the back key: it
		// restarts MainActivity instead of popping the back stack.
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
		setContentView(R.layout.register_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		sharedPreferences = getSharedPreferences("scr888dotwin",MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		inputFullname = (EditText)findViewById(R.id.input_fullname);
		inputPhone = (EditText)findViewById(R.id.input_phone_number);
		inputPassword = (EditText)findViewById(R.id.input_password);
		inputConfirmPassword = (EditText)findViewById(R.id.input_confirm_password);
		inputEmail = (EditText)findViewById(R.id.input_email);
	
		btnRegister = (Button)findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickRegister();
			}
		});
	}
	
	
	private void onClickRegister() {

		// Without a connection nothing is read or validated; only the no-internet dialog appears.
		if(Constant.connectionAvailable(RegisterActivity.this)) {
			String fullname = inputFullname.getText().toString();
			String phone_num = inputPhone.getText().toString();
			String password = inputPassword.getText().toString();
			String confirm_password = inputConfirmPassword.getText().toString();
			String useremail = getUserEmail();
			
			if(isInputTrue(fullname, phone_num, password, confirm_password, useremail)) {
				String ip_address = Constant.getLocalIpAddress();
				// Sent as a fixed value and also folded into the signature, so changing it here
				// changes both.
				String device_type = "2";
				// Formatted once and used for both the form field and the hash, so the service can
				// recompute the same signature. The pattern uses the device's default locale and
				// time zone.
				String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
				// request signature: all fields followed by the shared salt
				String encrypt_md5 = Constant.MD5(fullname + phone_num + useremail + password + confirm_password + ip_address + device_type + connection_time + "YOUR_SIGNING_SALT");
				
				// The form fields are added in a different order from the signature, which puts
				// email before password. The receiver must therefore concatenate in signature
				// order, not in field order.
				nameValuePairs.add(new BasicNameValuePair("fullname", fullname));
				nameValuePairs.add(new BasicNameValuePair("phone", phone_num));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("confirm", confirm_password));
				nameValuePairs.add(new BasicNameValuePair("email", useremail));
				nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
				nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				nameValuePairs.add(new BasicNameValuePair("website", "1"));
				
				// Returns at once: the request runs in the AsyncTask and its result is handled in
				// onPostExecute on the main thread.
				httpPost("http://service.example/handle_apps/handle_member_registers.ashx");
			}
		}
		else {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}	
	}
	

	/**
	 * Checks run in a fixed order and stop at the first failure, so only that failure's dialog is
	 * shown. The first checks form an else-if chain: empty name, empty phone, empty password, and
	 * then the email format only when an email was typed. A blank email is therefore accepted.
	 */
	private boolean isInputTrue(String inputFullname, String inputPhone, String inputPass, String inputConPass, String inputEmail) {
		if(inputFullname.trim().length() == 0) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_enter_NRIC));
			return false;
		}
		
		else if(inputPhone.trim().length() == 0) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_enter_phone));
			return false;
		}
		
		else if(inputPass.trim().length() == 0) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_enter_password));
			return false;
		}
		
		else if(inputEmail.trim().length() > 0) {
			if(!isEmail(inputEmail)) {
				Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_email));
				return false;
			}
		}
		
		// Rejects a name that contains any of the punctuation listed in isNoExString; for example,
		// a name ending in a dot fails.
		if(!isNoExString(inputFullname)) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_NRIC));
			return false;
		}

		// The trimmed phone must be 10 to 13 characters long: 012345678 (9 characters) fails and
		// 0123456789 (10) passes. isNumeric sees the untrimmed text, so a leading or trailing
		// space also fails here.
		if(inputPhone.trim().length() <= 9 || inputPhone.trim().length() >= 14 || !isNumeric(inputPhone)) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_phone));
			return false;
		}
		
		// The trimmed password length must be 6 to 10. The match check below compares the
		// untrimmed strings exactly.
		if(inputPass.trim().length() <= 5 || inputPass.trim().length() >= 11) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_password_format_wrong));
			return false;
		}
		
		if(!inputPass.equals(inputConPass)) {
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_password_no_match));
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Scans from the last character down and returns false at the first character outside ASCII
	 * 0-9. An empty string has nothing to reject and returns true.
	 */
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

	
	public boolean isEmail(String email) 
	{ 
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"; 
		Pattern pattern = Pattern.compile(regex); 
		Matcher matcher = pattern.matcher(email); 
		return matcher.matches();
	}
	
	
	/**
	 * find() looks for any single character from the class, ASCII or full-width punctuation,
	 * anywhere in the string. The method returns true only when none is present.
	 */
	private boolean isNoExString(String str) {
		String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"; 
		Pattern pattern = Pattern.compile(limitEx); 
		Matcher matcher = pattern.matcher(str); 
		return !matcher.find();
	}
	
	
	private boolean isNoBlank(String input) {
		for(int i=0; i<input.length(); i++) {
			char c = input.charAt(i);
			if(c == ' ' || c == '\t' || c == '\r' || c == '\n')
				return false;
		}
		return true;
	}
	
	
	private boolean isChinese(char c) { 
		return c >= 0x4E00 &&  c <= 0x29FA5;  
	}
	
	
	private boolean containsChinese(String s) { 
		for (int i = 0 ; i < s.length() ; i++)
			if (isChinese(s.charAt(i))) 
				return true; 
		return false;  
	}  
	
	
	/**
	 * The back key goes to MainActivity through changeActivity instead of using the default
	 * back-stack handling. Other keys return false without reaching the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(MainActivity.class);
			return true;
		}
		return false;
	}
	
	
	private String getUserEmail() {
		if(inputEmail.getText().toString().equals("") && inputEmail.getText() == null)
			return "";
		else
			return inputEmail.getText().toString();
	}
	

	/**
	 * Marks the user as logged in and stores the id, phone, email and points from the reply. The
	 * password comes from the input field, not from the response. getInt and getString throw if a
	 * key is missing, and onPostExecute reports that as a server error. Points are formatted to
	 * two decimals with the default locale, so 12.5 becomes 12.50. commit() writes synchronously
	 * before the activity switch.
	 */
	private void saveUserInfo(JSONObject data) throws JSONException {
		editor.putInt("is_login", 1);
		editor.putInt("user_idn", data.getInt("idn"));
		editor.putString("phone_num", data.getString("user_phone"));
		editor.putString("password", inputPassword.getText().toString());
		editor.putString("user_email", data.getString("user_email"));
		editor.putString("member_point", String.format("%.2f", data.getDouble("member_point")));
		editor.commit();
	}
	
	
	private void changeActivity(Class<?> targetActivity) {
		Intent i = new Intent(RegisterActivity.this, targetActivity);
		// NEW_TASK together with CLEAR_TASK removes every activity in the current task, so the
		// target becomes the only one and back cannot return here. finish() then ends this
		// instance.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}
	
	
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}


	/**
	 * Runs one POST of nameValuePairs. An AsyncTask executes only once, so httpPost creates a
	 * fresh instance for each submission.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd;
		private JSONObject data;
		private int code;
		private String msg;

		/**
		 * The dialog is built in the constructor, which httpPost calls on the main thread, before
		 * onPreExecute shows it.
		 */
		public myPostHttp() {
			pd = new ProgressDialog(RegisterActivity.this);
		}

		protected void onPreExecute() {
			pd.setMessage("Loading...");
			// Not cancelable, so back cannot dismiss it while the request is running;
			// onPostExecute or onCancelled dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {

				final HttpPost httppost = new HttpPost(urls[0]);
				// Encodes the fields as UTF-8 so that non-ASCII names reach the service intact.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				// Only HTTP 200 fills result. Any other status leaves it null, so onPostExecute
				// just closes the dialog without a message.
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
				}		
				
				nameValuePairs.clear();
			} catch (ClientProtocolException e) {
				// cancel(true) sends the outcome to onCancelled, which dismisses the dialog and
				// clears the list that the success path would have cleared.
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
					// response_code is the service's own status inside the JSON body, separate
					// from the HTTP status already checked.
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if(code == 200) {
						// Only the first element of response_data is taken as the new member's
						// record.
						data = jsonObj.getJSONArray("response_data").getJSONObject(0);
						saveUserInfo(data);
						changeActivity(DrawerActivity.class);	
					}
					else {
						Constant.createDialog(RegisterActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_server_error));
				}
			}
		}
	}
}
