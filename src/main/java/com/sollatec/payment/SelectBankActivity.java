/*
 * A fragment that fetches the deposit bank accounts and shows them in a list. Once the host
 * activity is created, it finds the busy indicator and the list in the activity's view tree,
 * attaches a SelectBankListAdapter and calls loadData. loadData posts a signed timestamp through
 * myPostHttp. On a response_code of 200, fill turns the response_bank array into BankEntity
 * objects, which are handed to the adapter. Failures hide the indicator and show a dialog.
 */
package com.sollatec.payment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sollatec.entity.BankEntity;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBankActivity extends Fragment {

	/**
	 * Request fields: loadData fills them, and the task empties them after a response or a
	 * cancellation.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	List<BankEntity> bankList = null;
	ListView listView = null;
	SelectBankListAdapter bankAdapter = null;
	ProgressBar progressBar;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		return inflater.inflate(R.layout.select_bank_layout, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up through the activity in onActivityCreated, when the view inflated in
		// onCreateView is already attached. Both views must exist before loadData starts the task
		// that uses them.
		progressBar = (ProgressBar)getActivity().findViewById(R.id.busy_BusyIndicator);
		
		listView = (ListView)getActivity().findViewById(R.id.bank_list);
		bankAdapter = new SelectBankListAdapter(getActivity());
		listView.setAdapter(bankAdapter);
		
		loadData();
	}
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Builds a new list on every call, replacing the previous one. The opt getters return 0 or an
	 * empty string for missing keys, so an entry without bank_logo gets an empty image value.
	 */
	private void fill (JSONArray array) {
		bankList = new ArrayList<BankEntity>();
		
		for(int i=0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			
			int idn = obj.optInt("idn");
			String bank_name =  obj.optString("bank_name");
			String bank_logo =  obj.optString("bank_logo");
			String account_name =  obj.optString("account_name");
			String account_num =  obj.optString("account_num");
			
			BankEntity bank = new BankEntity();
			bank.setId(idn);
			bank.setBankName(bank_name);
			bank.setBankImage(bank_logo);
			bank.setAccountName(account_name);
			bank.setAccountNumber(account_num);
			
			bankList.add(bank);
		}
		
		// The list becomes visible only here, once data has been converted.
		listView.setVisibility(View.VISIBLE);
	}
	
	
	private void loadData() {
		if(Constant.connectionAvailable(getActivity())) {
			// The timestamp is the only signed field. The same string is sent in the form so the
			// service can recompute the hash.
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// request signature: timestamp followed by the shared salt
			String encrypt_md5 = Constant.MD5(connection_time + "YOUR_SIGNING_SALT");

			
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
			
			httpPost("http://service.example/handle_apps/handle_deposit_bank.ashx");
		}
		else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}

	
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}


	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private int code;
		private String msg;
		private JSONArray data;
		
		/**
		 * Does nothing; the busy indicator is hidden later, in onPostExecute or onCancelled.
		 */
		protected void onPreExecute() {
			
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				final HttpPost httppost = new HttpPost(urls[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
				}		
				
				// Cleared here only when the request completed; onCancelled clears the list when
				// it failed.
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
			progressBar.setVisibility(View.GONE);
			nameValuePairs.clear();
			// getResources throws once the fragment is detached, so the dialog is shown only while
			// the fragment still has an activity.
			if (getActivity() != null) {
				Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
			}
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (getActivity() == null) {
				return; // the fragment left its activity (turned or replaced) while the request ran
			}
			progressBar.setVisibility(View.GONE);
						
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);	
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					// The code is the service's status from the JSON body. On 200 the adapter gets
					// the new list and is told to redraw.
					if (code == 200) {
						data = jsonObj.getJSONArray("response_bank");
						fill(data);
						
						bankAdapter.setData(bankList);
						bankAdapter.notifyDataSetChanged();
					}
					else {
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					// A malformed body is only logged, and the list stays as it was.
					e.printStackTrace();
				}
			}
		}
	}	
}
