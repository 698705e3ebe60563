/*
 * Checks the installed app version with a server before showing anything, then either continues to
 * the login screen or shows the start screen. onCreate reads a stored login flag and fills the
 * shared nameValuePairs list with the version name and fixed device and website fields. A
 * background task posts that list behind a progress dialog that cannot be dismissed. A JSON
 * response_code of 200 calls runActivity; any other code shows the server message in an update
 * dialog. Leaving the screen needs two back presses within 1500 ms.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

	Button btnLogin, btnRegister, btnContact;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Read once in onCreate. Only the value 1 sends the user straight to LoginActivity; 0 (also
	 * the default when the key is absent) or any other value shows the start screen.
	 */
	private int isLogin;
	private String appVersion;
	/**
	 * Down time of the last back press that showed the exit toast; 0 means no press has been
	 * recorded yet.
	 */
	private long downtime;
	/**
	 * Form fields for the next POST. checkVersion fills the list and doInBackground reads it, and
	 * it is cleared after a response or on cancel so a later request does not resend old pairs.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sharedPreferences = getSharedPreferences("scr888dotwin", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		isLogin = sharedPreferences.getInt("is_login", 0);
		
		// No layout is set here. setContentView runs only inside runActivity after a 200 response,
		// so until then only the progress dialog is visible.
		checkVersion();
		
	}
	
	/**
	 * Reached only from onPostExecute when the server answers with code 200.
	 */
	private void runActivity() {
		if (isLogin == 1) {
			// changeActivity finishes this activity, so activity_main is never inflated on this
			// path.
			changeActivity(LoginActivity.class);
		} else {
			setContentView(R.layout.activity_main);
			
			btnLogin = (Button) findViewById(R.id.btn_login);
			btnRegister = (Button) findViewById(R.id.btn_register);
			btnContact = (Button) findViewById(R.id.btn_contact_us);

			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickLogin();
				}
			});
			
			btnRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickRegister();
				}
			});
			
			btnContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeActivity(ContactUsInMainActivity.class);
				}
			});
			
		}
	}
	
	private String getVersionName() throws Exception {
	    // get app version
	    PackageManager pm = getPackageManager();
	    PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);

	    return pInfo.versionName;
	}

	/**
	 * If the version name cannot be read, the exception is printed and no request is sent, so
	 * runActivity is never called.
	 */
	private void checkVersion() {
        try {
        	appVersion = getVersionName();
    		String appDevice = "2";
    		nameValuePairs.add(new BasicNameValuePair("version", appVersion));
    		nameValuePairs.add(new BasicNameValuePair("device", appDevice));
    		nameValuePairs.add(new BasicNameValuePair("website", "1"));
    		// The POST runs on an AsyncTask, so this returns before any response arrives.
    		httpPost("http://kiosk.payment.example/handle_apps/handle_check_version.ashx");
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	private void onClickLogin() {
		changeActivity(LoginActivity.class);
	}
	
	private void onClickRegister() {
		changeActivity(RegisterActivity.class);
	}
	
	/**
	 * NEW_TASK together with CLEAR_TASK removes the existing back stack so the target becomes the
	 * task's root. finish() also ends this activity, so back cannot return here.
	 */
	private void changeActivity(Class<?> targetActivity) {
		Intent i = new Intent(MainActivity.this, targetActivity);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
	
	private void updateVersionDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// Not cancelable, so only Ok closes it. Ok opens the store page through ACTION_VIEW and
		// then finishes this activity.
		builder.setCancelable(false);
		builder.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// open the app's Play Store page
						String url = "https://play.google.com/store/apps/details?id=com.scr888dotwin.payment";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					    dialog.dismiss();
					    finish();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Example: a first back press at down time 10000 stores 10000, shows the toast and consumes
	 * the key. A second press at 11200 gives a diff of 1200, which is at most 1500, so the
	 * activity finishes. A second press at 12000 gives a diff of 2000, so 12000 is stored and the
	 * window restarts. Other keys return false and get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean statement = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(downtime==0){
				downtime = event.getDownTime();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_exit), 1500).show();
				statement = true;
			} else {
				long diff = event.getDownTime() - downtime;
				if (diff <= 1500){
					finish();
					statement = true;
				} else {
		 			downtime = event.getDownTime();
	    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_exit), 1500).show();
	    			statement = true;
				}
			}
		}
		return statement;
	}
	
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}

	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd = new ProgressDialog(MainActivity.this);
		private int code;
		private String msg;
		private JSONObject array;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage("Check Version...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				HttpPost httppost = new HttpPost(urls[0]);
				// Encodes the shared list as an application/x-www-form-urlencoded body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity);
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler",
							"Couldn't get any data from the url" + statusCode);
				}
				
				// Cleared on both the 200 path and the non-200 path. On an exception this line is
				// skipped, and onCancelled clears the list instead.
				nameValuePairs.clear();
			} catch (ClientProtocolException e) {
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once this
				// method returns.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			}
			// Runs after success and after either catch, because the catch blocks do not return.
			httpclient.getConnectionManager().shutdown();
			return null;

		}

		// A failed request is cancelled, so onPostExecute never runs
		@Override
		protected void onCancelled() {
			pd.dismiss();
			nameValuePairs.clear();
			Constant.createDialog(MainActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}

		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			// result stays null when the status was not 200, and that case falls to the
			// server-error dialog.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					// Any code other than 200 is treated as a version rejection, and the server's
					// response_msg becomes the dialog text.
					if (code == 200) {
						runActivity();
					} else {
						updateVersionDialog(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createDialog(MainActivity.this, getResources().getString(R.string.dialog_server_error));
				}
			} else {
				Constant.createDialog(MainActivity.this, getResources().getString(R.string.dialog_server_error));
			}
		}
	}
}
