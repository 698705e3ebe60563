/*
 * A fragment that shows contact numbers and the app version. Once its activity is ready, it posts
 * a fixed website id, then fills the call and WeChat fields from the reply's entries according to
 * each entry's type. Tapping the call number opens the dialer with that number, stripped of dashes
 * and spaces. The request runs in an AsyncTask that shares the parameter list with loadData and
 * clears it after sending, or in onCancelled when sending throws.
 */
package com.sollatec.payment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends Fragment {
	private TextView textCall;
	private TextView textWechat;
	private TextView textVersion;
	/**
	 * Filled by loadData and read on the background thread by myPostHttp.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_us_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The views are found through the activity, which works only after the fragment's layout
		// has been attached.
		textCall = (TextView) getActivity().findViewById(R.id.text_call_num);
		textWechat = (TextView) getActivity().findViewById(R.id.text_wechat_num);
		textVersion = (TextView) getActivity().findViewById(R.id.text_version);
		
		loadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	private void loadData() {
		if (Constant.connectionAvailable(getActivity())) {
			String website_id = "1";
			nameValuePairs.add(new BasicNameValuePair("website_id", website_id));
			// The fixed id "1" is the only parameter sent.
			httpPost("http://kiosk.example/handle_apps/handle_contact_record.ashx");
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Type 1 entries set the call number and type 2 entries set the WeChat field; other types are
	 * ignored. Both types read the "wechat_phone" key, and a later entry of the same type
	 * overwrites an earlier one.
	 */
	private void setData(JSONArray array) throws JSONException {
		String phoneNum = "";
		
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			int type = obj.optInt("type_insert");
			
			if (type == 1) {
				phoneNum = obj.optString("wechat_phone");
				textCall.setText(phoneNum);
			} else if (type == 2) {
				String wechatNum = obj.optString("wechat_phone");
				textWechat.setText(wechatNum);
			}
			
		}
		// Only the dial string is cleaned; the displayed text keeps its formatting. For example,
		// "03-1234 5678" dials as "0312345678". With no type 1 entry, the string stays empty and
		// the dialer opens with no number.
		phoneNum = phoneNum.replace("-", "");
		phoneNum = phoneNum.replace(" ", "");
		
		// If the version lookup fails, the error is only logged and the field keeps its layout
		// text.
		try {
			textVersion.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A final copy is needed so the anonymous listener can capture the number.
		final String num = phoneNum;
		textCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// ACTION_DIAL only opens the dialer with the number filled in, so no call
				// permission is needed.
				getActivity().startActivity(intent);
			}
		});
		
	}
	
	private String getVersionName() throws Exception {
		PackageManager packageManager = getActivity().getPackageManager();
		// Throws NameNotFoundException if the package is not found, which the caller's catch block
		// absorbs.
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		return "Version: " + packInfo.versionName;
	}
	
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}
	
	/**
	 * Each instance runs once, so httpPost creates a new one per request. Its dialog is built on
	 * the UI thread at construction.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private String result;
		private int code;
		private String msg;
		private String phoneNumber;
		private String wechatID;
		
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
				int status = response.getStatusLine().getStatusCode();
				
				// Any status other than 200 leaves result null, so onPostExecute only dismisses
				// the dialog.
				if (status == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
				}
				nameValuePairs.clear();
			} catch (ClientProtocolException e) {
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			}
			httpclient.getConnectionManager().shutdown();
			return null;
		}
		
		// A failed request is cancelled, so onPostExecute never runs
		@Override
		protected void onCancelled() {
			if (getActivity() == null) {
				return; // the fragment left its activity (turned or replaced) while the request ran
			}
			pd.dismiss();
			// The list is cleared here because the thrown exception skipped the clear in
			// doInBackground.
			nameValuePairs.clear();
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			if (getActivity() == null) {
				return; // the fragment left its activity (turned or replaced) while the request ran
			}
			pd.dismiss();
			
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) {
						// setData runs on the UI thread here, which the view updates require.
						JSONArray array = jsonObj.getJSONArray("response_data");
						setData(array);
					} else {
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing key or malformed reply shows the generic server-error dialog.
					Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_server_error));
				}
			}
		}
	}
	
}
