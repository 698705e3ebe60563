/*
 * Shows the member's game username, game password and a scrolling notice, and starts the separate
 * game app. Once the activity exists, getMarquee reads the stored member id and fills the shared
 * nameValuePairs list with the id, a timestamp and an MD5 over both plus a fixed suffix. It then
 * starts myPostHttp, which posts that list off the main thread and clears it. On a 200
 * response_code, myPostHttp hands the response_data and response_username arrays to setMarquee.
 * The play button opens the game app if it is installed, or otherwise a dialog that offers its
 * download.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Fragment {
    /**
     * Form fields for the next request. getMarquee fills this list before httpPost, and it is
     * emptied after each finished or cancelled request so that fields never pile up across calls.
     */
    private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    private Button btnPlay;
    private MarqueeText textMarquee;
    private TextView textGameUsername, textGamePassword;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Static, so it keeps the last member id read by getMarquee after this fragment is gone. It
     * holds 0 when the preferences hold no id.
     */
    static int userIdn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.game_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This first preferences handle is replaced in getMarquee by the file that LoginActivity
        // writes, which is the one the member id is read from.
        sharedPreferences = getActivity().getSharedPreferences("scr888", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        textGameUsername = (TextView) getActivity().findViewById(R.id.text_game_username);
        textGamePassword = (TextView) getActivity().findViewById(R.id.text_game_password);
        textMarquee = (MarqueeText) getActivity().findViewById(R.id.text_marquee);
        btnPlay = (Button) getActivity().findViewById(R.id.btn_play1);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package manager returns null when no app with that package is installed, and
                // that is what sends the user to the download dialog instead.
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("org.cocos2dx.scr888ma");
                if (launchIntent != null) {
                    getActivity().startActivity(launchIntent);
                } else {
                    updateVersionDialog("Please download the app and install");
                }
            }
        });

        getMarquee();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Only the button opens the download. The button starts an ACTION_VIEW intent on the fixed apk
     * address, so the browser or another app that handles web addresses fetches the file.
     */
    private void updateVersionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = "http://m.gamehost.example/apk/CasinoGame.apk";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Points sharedPreferences and editor at the login screen's preferences file, so the request
     * carries the member id that saveUserInfo stored there.
     */
    private void getMarquee() {
        sharedPreferences = getActivity().getSharedPreferences("scr888dotwin", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        userIdn = sharedPreferences.getInt("user_idn", 0);
        if (Constant.connectionAvailable(getActivity())) {
            String member = String.valueOf(userIdn);
            // Built from the device clock in its default time zone. The same string is both sent
            // and hashed, so both values must come from this one variable.
            String connection_time =
                    new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
            // The hash input is the id text directly followed by the timestamp and the suffix,
            // with no separators. For example, member 42 hashes "42", then the timestamp, then the
            // suffix.
            String encrypt_md5 = Constant.MD5(member + connection_time + "YOUR_MD5_SALT");
            nameValuePairs.add(new BasicNameValuePair("member", member));
            nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
            nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
            // Returns at once. The reply reaches setMarquee later, on the main thread, through
            // myPostHttp.onPostExecute.
            httpPost("http://kiosk.memberhost.example/handle_apps/handle_marquee_records.ashx");
        } else {
            // When offline, only a dialog is shown and no request is made, so the labels keep
            // their layout text.
            Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
        }
    }

    /**
     * Only the first element of each array is used. optString returns an empty string for a
     * missing key, so a reply without a username still sets the label, with a blank value.
     */
    private void setMarquee(JSONArray arrayMarquee, JSONArray arrayUser) throws JSONException {
        // an empty list reads as an empty item
        JSONObject obj = arrayMarquee.length() > 0 ? arrayMarquee.optJSONObject(0) : new JSONObject();
        JSONObject objUser = arrayUser.length() > 0 ? arrayUser.optJSONObject(0) : new JSONObject();
        String username = objUser.optString("member_username");
        String password = objUser.optString("member_password");
        String marqueeWord = obj.optString("marquee_str");

        textGameUsername.setText("Game Username : " + username);
        textGamePassword.setText("Game Password : " + password);
        // Called before the new text is applied, so the notice always starts from its reset state
        // for each reply.
        textMarquee.startFromZero();
        textMarquee.setText(marqueeWord);
        textMarquee.setVisibility(View.VISIBLE);
    }

    private void httpPost(String url) {
        new myPostHttp().execute(url);
    }

    /**
     * Runs one POST for the fragment. The progress dialog is shown before the request and
     * dismissed in either onPostExecute or onCancelled.
     */
    private class myPostHttp extends AsyncTask<String, Void, Void> {
        private final HttpClient httpclient = new DefaultHttpClient();
        /**
         * Created with the task, while getActivity is still attached, because the task is built in
         * onActivityCreated.
         */
        private ProgressDialog pd = new ProgressDialog(getActivity());
        private String result, msg;
        private int code;
        private JSONArray array, arrayUser;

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
                // Encodes the shared list as it is at send time, so every field must be added
                // before execute.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity resEntity = response.getEntity();
                    result = EntityUtils.toString(resEntity);
                    // The response carries the game password, so its body is not logged
                    Log.d("Response: ", "> received");
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
                }
                // Clears the list after any HTTP status. An exception skips this line, and
                // onCancelled clears the list instead.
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
            // Empties the fields left by the failed request so the next getMarquee call starts
            // from an empty list.
            nameValuePairs.clear();
        }

        @Override
        protected void onPostExecute(Void args) {
            if (getActivity() == null) {
                return; // the fragment left its activity (turned or replaced) while the request ran
            }
            pd.dismiss();
            // result stays null when the HTTP status was not 200. In that case only the progress
            // dialog goes away and the labels are left unchanged.
            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // response_code lives in the JSON body and is separate from the HTTP status.
                    // Any value other than 200 is ignored without a message.
                    code = jsonObj.getInt("response_code");
                    msg = jsonObj.getString("response_msg");
                    if (code == 200) {
                        array = jsonObj.getJSONArray("response_data");
                        arrayUser = jsonObj.getJSONArray("response_username");
                        setMarquee(array, arrayUser);
                    }
                } catch (JSONException e) {
                    // A missing key or a malformed body only prints the stack trace, and the
                    // screen stays as it was.
                    e.printStackTrace();
                }
            }
        }
    }
}
