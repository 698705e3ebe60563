/*
 * A fragment that lets a user request a withdrawal to a bank account. When its activity is ready,
 * it reads the stored user id and posts it with a timestamp and an MD5 signature to load the
 * minimum withdrawal, the member's name and the bank list, then fills the form from the reply. On
 * submit it signs the typed fields, validates them locally, and posts them as a withdrawal record,
 * showing the server's message in a dialog. Every request uses one shared parameter list: the
 * caller fills it and the background task clears it after sending.
 */
package com.sollatec.payment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashOutActivity extends Fragment {
	/**
	 * Shared POST parameters. Callers append to it just before starting a task. The task clears it
	 * after the request, or in onCancelled when the request throws, so the next request starts
	 * empty.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	private EditText inputNRIC;
	private EditText inputBankAccount;
	private EditText inputTotalCashOut;
	private Spinner spinnerSelectBank;
	private Button btnSubmit;
	/**
	 * Holds the bundled bank name resource, shown until setBank replaces it with the server's
	 * list.
	 */
	private ArrayAdapter<?> adapter;
	private ArrayAdapter<?> adapter2;
	/**
	 * bankNames and bankID are parallel arrays indexed by spinner position. Index 0 is the "select
	 * bank" prompt with id 0. Both stay null until the bank list loads.
	 */
	private String[] bankNames;
	private Integer[] bankID;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Minimum amount taken from the server reply; it stays 0 until a successful load. isInputTrue
	 * rejects amounts below it.
	 */
	private int minWithdrawals;
	/**
	 * Read from preferences in setData, with 0 when no user is stored. It is sent as "member" in
	 * both requests.
	 */
	static int userIdn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bank_cash_out, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The views are found through the activity, so the fragment's layout must already be
		// attached; onActivityCreated runs after onCreateView has been inserted.
		inputNRIC = (EditText) getActivity().findViewById(R.id.input_enter_NRIC);
		inputBankAccount = (EditText) getActivity().findViewById(R.id.input_enter_bank_account);
		inputTotalCashOut = (EditText) getActivity().findViewById(R.id.input_total_cash_out);
		
		spinnerSelectBank = (Spinner) getActivity().findViewById(R.id.spinner_select_bank);
		
		btnSubmit = (Button) getActivity().findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSubmit();
			}
		});
		
		// Starts the load request and sets up the spinner with the bundled list while the reply is
		// pending.
		setData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	private void setData() {
		sharedPreferences = getActivity().getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		// Defaults to 0 when the key is absent.
		userIdn = sharedPreferences.getInt("user_idn", 0);
		
		// Asynchronous: the request returns at once. setBank later overwrites the adapter set just
		// below.
		getPlatform();
		
		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.bank_name, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSelectBank.setAdapter(adapter);
		spinnerSelectBank.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinnerSelectBank.setVisibility(View.VISIBLE);
	}
	
	private void getPlatform() {
		if (Constant.connectionAvailable(getActivity())) {
			String member = String.valueOf(userIdn);
			// Month/day/year with 24-hour time. The same string goes into both the digest and the
			// form.
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// The digest covers the member id, the timestamp and a fixed suffix, joined with no
			// separators. For user 42 the hashed text is "42", then the timestamp, then the
			// suffix, so the order of the pieces determines the result.
			String encrypt_md5 = Constant.MD5(member + connection_time + "MD5_SALT_PLACEHOLDER");
			
			nameValuePairs.add(new BasicNameValuePair("member", member));
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
			
			httpPost("http://kiosk.example/handle_apps/handle_withdrawals_data.ashx");
		} else {
			// When offline, no request is sent. The spinner keeps the bundled list and
			// minWithdrawals stays 0.
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
		
	}
	
	private void setPlatform(JSONArray arrayMember, JSONArray arrayBank, JSONArray arrayPlatform) throws JSONException {
		// minWithdrawals was assigned just before this call, so a reply of 50 gives the hint "RM50
		// ~ RM99999".
		inputTotalCashOut.setHint("RM" + minWithdrawals + " ~ RM99999");
		setMember(arrayMember);
		setBank(arrayBank);
	}
	
	private void setMember(JSONArray arrayMember) throws JSONException {
		// Only the first member object is read. Its name pre-fills the NRIC field, and a blank
		// name leaves whatever the user typed.
		String fullname = arrayMember.optJSONObject(0).optString("user_fullname");
		
		if (fullname.trim().length() > 0) {
			inputNRIC.setText(fullname);
		}
	}
	
	private void setBank(JSONArray arrayBank) throws JSONException {
		ArrayList<String> stringArrayList = new ArrayList<String>();
		ArrayList<Integer> integerArrayList = new ArrayList<Integer>();
		
		// The prompt takes position 0 with id 0, which isInputTrue treats as "no bank chosen".
		// This keeps the spinner position equal to the bankID index.
		stringArrayList.add(getResources().getString(R.string.text_select_bank));
		integerArrayList.add(0);
		
		for (int i = 0; i < arrayBank.length(); i++) {
			JSONObject obj = arrayBank.optJSONObject(i);
			
			// optString and optInt yield "" and 0 for missing keys, so a bank entry without an id
			// is indistinguishable from the prompt and is rejected at submit.
			stringArrayList.add(obj.optString("bank_name"));
			integerArrayList.add(obj.optInt("idn"));
		}
		bankNames = stringArrayList.toArray(new String[stringArrayList.size()]);
		bankID = integerArrayList.toArray(new Integer[integerArrayList.size()]);
		
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, bankNames);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerSelectBank.setAdapter(adapter);
		// The listener's callbacks are empty; the selection is read directly in onClickSubmit.
		spinnerSelectBank.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinnerSelectBank.setVisibility(View.VISIBLE);
		
	}
	
	private void onClickSubmit() {
		if (Constant.connectionAvailable(getActivity())) {
			String member = String.valueOf(userIdn);
			String bank = bankID == null ? "0" : bankID[spinnerSelectBank.getSelectedItemPosition()].toString(); // no bank list yet: none is chosen
			// The amount is sent exactly as typed, so the signed text and the posted value are the
			// same string.
			String amount = inputTotalCashOut.getText().toString();
			String platform = "1";
			String fullname = inputNRIC.getText().toString();
			String account = inputBankAccount.getText().toString();
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// The digest is built over member, bank, amount, platform, name, account and timestamp
			// in exactly that order, followed by the suffix. Any change to a field after this line
			// would no longer match what was signed.
			String encrypt_md5 = Constant.MD5(member + bank + amount + platform + fullname + account + connection_time + "MD5_SALT_PLACEHOLDER");
			
			// Validation runs before anything is appended, so a rejected form leaves the shared
			// list empty.
			if (isInputTrue(bank, amount, platform, fullname, account)) {
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("bank", bank));
				nameValuePairs.add(new BasicNameValuePair("amount", amount));
				nameValuePairs.add(new BasicNameValuePair("platform", platform));
				nameValuePairs.add(new BasicNameValuePair("name", fullname));
				nameValuePairs.add(new BasicNameValuePair("account", account));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				httpPost2("http://kiosk.example/handle_apps/handle_withdrawals_record.ashx");
			}
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Checks run in a fixed order. Only the first failure shows its dialog and returns false. The
	 * emptiness checks come first because isNumeric accepts an empty string.
	 */
	private boolean isInputTrue(String bank, String amount, String platform, String fullname, String account) {
		if (bank.equals("0")) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_select_bank_name));
			return false;
		} else if (amount.trim().length() == 0) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_enter_cash_out));
			return false;
		} else if (fullname.trim().length() == 0) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_enter_NRIC));
			return false;
		} else if (account.trim().length() == 0) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_enter_bank_account));
			return false;
		} else if (!isNumeric(amount) || amount.trim().length() >= 6) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_amount));
			return false;
		} else {
			// Leading zeros are accepted: "00500" parses to 500, which is then compared against
			// minWithdrawals.
			int cash = Integer.parseInt(amount);
			if (cash < minWithdrawals || cash > 99999) {
				Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_amount));
				return false;
			} else if (!isNoExString(fullname)) {
				Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_NRIC));
				return false;
			} else if (!isNumeric(account)) {
				Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_bank_account));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Scans from the last character down and accepts only codes 48 to 57 ('0' to '9'). An empty
	 * string returns true, and non-ASCII digits are rejected.
	 */
	private static boolean isNumeric(String str) {
		for (int i = str.length(); --i >= 0;) {
			int chr = str.charAt(i);
			if (chr < 48 || chr > 57) {
				return false;
			}
		}
		return true;
	}
	
	private boolean isNoExString(String str) {
		String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern pattern = Pattern.compile(limitEx);
		Matcher m = pattern.matcher(str);
		// find() searches anywhere in the string, so a single forbidden character fails the whole
		// name.
		return !m.find();
	}
	
	private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * A new task is created on every call because an AsyncTask instance can execute only once.
	 */
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}
	
	private void httpPost2(String url) {
		new myPostHttp2().execute(url);
	}
	
	private void httpPost3(String url) {
		new myPostHttp3().execute(url);
	}
	
	/**
	 * Loads the form data. Its progress dialog is created when the task is constructed, which
	 * happens on the UI thread in httpPost.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private String result;
		private int code;
		private String msg;
		private JSONArray arrayMember;
		private JSONArray arrayBank;
		private JSONArray arrayPlatform;
		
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
				// No charset argument is passed here, unlike the submit task, which requests
				// UTF-8.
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
			// This runs on both the success and the failure path, because the catch blocks do not
			// rethrow.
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
					// getInt and getString throw when a key is missing. The catch block below
					// turns that into the server-error dialog.
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) {
						// Assigned before setPlatform so the hint reflects the new minimum.
						minWithdrawals = jsonObj.getInt("response_withdrawals");
						arrayMember = jsonObj.getJSONArray("response_mb");
						arrayBank = jsonObj.getJSONArray("response_bank");
						arrayPlatform = jsonObj.getJSONArray("response_platform");
						setPlatform(arrayMember, arrayBank, arrayPlatform);
					} else {
						// For a non-200 code, only the server's message is shown, and the form
						// keeps the bundled bank list.
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_server_error));
				}
			}
		}
	}
	
	/**
	 * Posts the withdrawal record built in onClickSubmit.
	 */
	private class myPostHttp2 extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private String result;
		private JSONObject data;
		private int code;
		private String msg;
		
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
				// UTF-8 encoding lets non-ASCII names and accounts be sent as UTF-8 percent
				// escapes.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				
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
						// Both branches show the server's message. The form fields are left filled
						// after a success.
						Constant.createDialog(getActivity(), msg);
					} else {
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					// A malformed reply is only logged here, whereas the load task shows a dialog.
					e.printStackTrace();
				}
			}
		}
	}
	
	private class myPostHttp3 extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(getActivity());
		private String result;
		private int code;
		private String msg;
		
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
					
					// The server's message is shown whatever response_code holds.
					Constant.createDialog(getActivity(), msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
