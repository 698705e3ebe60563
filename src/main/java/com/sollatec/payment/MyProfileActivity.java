/*
 * Shows the logged-in member's profile in a fragment and offers logout. After the host activity is
 * created, the fragment finds its fields through the activity, wires the logout button and calls
 * loadData. loadData reads the stored user id and, when a connection is available, posts the
 * member id, a timestamp and an MD5 signature on a background task. A 200 response fills the
 * username and password fields from response_username and the email and phone fields from
 * response_data. Logout asks for confirmation, deletes the files in the app's databases and
 * shared_prefs directories, then ends the process.
 */
package com.sollatec.payment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class MyProfileActivity extends Fragment {
	
	EditText inputPhone, input12WinUsername, inputScr888Password, inputEmail;
	Button btnLogout;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Static, so its value is shared by every instance of this fragment. It is loaded from
	 * preferences, and 0 is used when no id is stored.
	 */
	static int userIdn;
	private String appVersion;
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are looked up later in onActivityCreated, which needs this inflated view to
		// already be attached to the activity.
		return inflater.inflate(R.layout.my_profile_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These lookups go through the activity's whole view hierarchy, not just this fragment's
		// view, so the ids must be unique in the activity.
		inputPhone = (EditText) getActivity().findViewById(R.id.input_phone_number);
		input12WinUsername = (EditText) getActivity().findViewById(R.id.input_12win_username);
		inputScr888Password = (EditText) getActivity().findViewById(R.id.input_user_password);
		inputEmail = (EditText) getActivity().findViewById(R.id.input_email);
		btnLogout = (Button) getActivity().findViewById(R.id.btn_logout);
		
		btnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickLogout();
			}
		});
		loadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	private void onClickLogout() {
		createLogoutDialog(getResources().getString(R.string.dialog_logout));
	}
	
	/**
	 * Only direct children of each directory are deleted. A subdirectory that is not empty stays,
	 * because File.delete removes a directory only when it is empty.
	 */
	private void logoutUser() {
		deleteFilesByDirectory(new File(getActivity().getApplicationInfo().dataDir + "/databases"));
		deleteFilesByDirectory(new File(getActivity().getApplicationInfo().dataDir + "/shared_prefs"));
	}
	
	private static void deleteFilesByDirectory(File directory) {		
	    if (directory != null && directory.exists() && directory.isDirectory()) {
	        for (File item : directory.listFiles()) {
	        	item.delete();
	        }
	    }
	}
	
	private void loadData() {
		sharedPreferences = getActivity().getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		userIdn = sharedPreferences.getInt("user_idn", 0);
		
		// When offline, a dialog is shown and no request is made.
		if (Constant.connectionAvailable(getActivity())) {
			String member = String.valueOf(userIdn);
			// Month/day/year with 24-hour time. It is built once so the same string is both sent
			// and hashed.
			String connectionTime = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss").format(new Date(System
					.currentTimeMillis()));
			// request signature: MD5 of member id, timestamp and shared salt
			String encryptMd5 = Constant.MD5(member + connectionTime
					+ "SECRET_SALT_PLACEHOLDER");
			// Each pair must carry exactly the member and connectionTime strings used in the hash
			// above. For member 42, the hashed input is "42", then the timestamp, then the salt,
			// in that order.
			nameValuePairs.add(new BasicNameValuePair(
					"member", member));
			nameValuePairs.add(new BasicNameValuePair(
					"connection_time", connectionTime));
			nameValuePairs.add(new BasicNameValuePair(
					"encrypt_md5", encryptMd5));
			httpPost("http://kiosk.payment.example/handle_apps/handle_member_detail.ashx");
		} else {
			Constant.createDialog(getActivity(),
					getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * getString throws JSONException on a missing key. Fields set before the failing key keep
	 * their new text, and the exception is handled in onPostExecute.
	 */
	private void setData(JSONObject data, JSONObject dataUser) throws JSONException {
		input12WinUsername.setText(dataUser.getString("member_username"));
		inputScr888Password.setText(dataUser.getString("member_password"));
		inputEmail.setText(data.getString("user_email"));
		inputPhone.setText(data.getString("user_phone"));
	}

	/**
	 * No only closes the dialog. Yes wipes the stored files and calls System.exit(0), which ends
	 * the process at once without running the normal finish path.
	 */
	private void createLogoutDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton(getResources().getString(R.string.dialog_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(getResources().getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								logoutUser();
								System.exit(0);
							}
						});
		builder.create().show();
	}

	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}

	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		/**
		 * Built with getActivity() when the task is created, so the fragment must be attached when
		 * httpPost is called.
		 */
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private int code;
		private String msg;
		private JSONObject data, dataUser;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				HttpPost httppost = new HttpPost(urls[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					result = EntityUtils.toString(resEntity);
					// body holds the member password, so only its size is logged
					Log.d("Response: ", "> " + result.length() + " chars");
				} else {
					Log.e("ServiceHandler",
							"Couldn't get any data from the url" + statusCode);
				}
				// On an exception this line is skipped, and onCancelled clears the list instead.
				nameValuePairs.clear();
			} catch (ClientProtocolException e) {
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			}
			return null;

		}

		// A failed request is cancelled, so onPostExecute never runs
		@Override
		protected void onCancelled() {
			if (getActivity() == null) {
				return; // the fragment left its activity (turned or replaced) while the request ran
			}
			pd.dismiss();
			nameValuePairs.clear();
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (getActivity() == null) {
				return; // the fragment left its activity (turned or replaced) while the request ran
			}
			pd.dismiss();
			// A non-200 status leaves result null, so the dialog is dismissed and nothing else is
			// shown.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					if (code == 200) {
						// Only the first element of each array is used. An empty array throws
						// JSONException and leaves the fields empty.
						data = jsonObj.getJSONArray("response_data").getJSONObject(0);
						dataUser = jsonObj.getJSONArray("response_username").getJSONObject(0);
						setData(data, dataUser);
					} else {
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
