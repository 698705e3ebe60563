/*
 * Signs a member in, either from a typed phone number and password or, when the stored is_login
 * flag is 1, from the phone and password saved by an earlier sign-in. Both paths fill the shared
 * nameValuePairs list with the credentials, the local IP, a device type, a timestamp and an MD5
 * over all of them, then run myPostHttp, which posts the list and clears it. A 200 response_code
 * saves the returned profile through saveUserInfo and moves to DrawerActivity. Any other code, or
 * a reply that cannot be read, opens createIsLoginDialog, which for an automatic sign-in wipes
 * stored data and recreates the screen as the manual form.
 */
package com.sollatec.payment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class LoginActivity extends Activity {
    /**
     * Request fields shared by onClickLogin, autoLogin and myPostHttp. They are added just before
     * each request and cleared when it ends or is cancelled.
     */
    private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    private EditText inputPhone, inputPassword;
    private Button btnLogin;
    private TextView textForgotPassword;
    /**
     * Set on a press and reset on release, so only a release that follows a press on the link can
     * open the forgot-password screen.
     */
    private Boolean clickForgotBtn;
    /**
     * Read once in onCreate. The value 1 selects the automatic path, and it also decides later
     * whether the typed password is saved and whether a failed reply logs the member out.
     */
    private int isLogin;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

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

        // Show the up button in the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        sharedPreferences = getSharedPreferences("scr888dotwin", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        isLogin = sharedPreferences.getInt("is_login", 0);
        // The two layouts have different views, so inputPhone, inputPassword and the listeners
        // exist only on the manual path.
        if (isLogin == 1) {
            setContentView(R.layout.auto_login_layout);
            autoLogin();
        } else {
            setContentView(R.layout.login_layout);
            inputPhone = (EditText) findViewById(R.id.input_phone_number);
            inputPassword = (EditText) findViewById(R.id.input_password);
            btnLogin = (Button) findViewById(R.id.btn_login);
            textForgotPassword = (TextView) findViewById(R.id.text_forgot_password);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickLogin();
                }
            });
            textForgotPassword.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return onTouchForgotPassword(v, event);
                }
            });
        }
    }

    /**
     * Nothing is sent unless a connection is reported and isInputTrue accepts both fields. A
     * rejected input leaves the list empty.
     */
    private void onClickLogin() {
        if (Constant.connectionAvailable(this)) {
            String phone_num = inputPhone.getText().toString();
            String password = inputPassword.getText().toString();
            if (isInputTrue(phone_num, password)) {
                String ip_address = Constant.getLocalIpAddress();
                String device_type = "2";
                String connection_time =
                        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
                // The hash covers every sent value in the same order they are added below, run
                // together without separators and followed by a fixed suffix.
                String encrypt_md5 = Constant.MD5(phone_num + password + ip_address + device_type + connection_time + "YOUR_MD5_SALT");
                nameValuePairs.add(new BasicNameValuePair("phone", phone_num));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
                nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
                nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
                nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
                httpPost("http://kiosk.memberhost.example/handle_apps/handle_member_login.ashx");
            }
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
        }
    }

    /**
     * Uses the phone and password stored by saveUserInfo. A missing entry falls back to a single
     * space, which the server then rejects, and that leads to the logout dialog.
     */
    private void autoLogin() {
        if (Constant.connectionAvailable(this)) {
            String phone_num = sharedPreferences.getString("phone_num", " ");
            String password = sharedPreferences.getString("password", " ");
            String ip_address = Constant.getLocalIpAddress();
            String device_type = "2";
            String connection_time =
                    new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
            String encrypt_md5 = Constant.MD5(phone_num + password + ip_address + device_type + connection_time + "YOUR_MD5_SALT");
            nameValuePairs.add(new BasicNameValuePair("phone", phone_num));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
            nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
            nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
            nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
            httpPost("http://kiosk.memberhost.example/handle_apps/handle_member_login.ashx");
        } else {
            Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
        }
    }

    /**
     * Checks run in order and show only the first problem found. After trimming, the phone number
     * must be 10 to 13 characters and all digits. For example, 012345678 (9 digits) shows the
     * invalid-phone dialog, while 0123456789 passes.
     */
    private boolean isInputTrue(String inputPhone, String inputPass) {
        boolean bool = false;
        if (inputPhone.trim().length() == 0) {
            Constant.createDialog(this, getResources().getString(R.string.dialog_enter_phone));
        } else if (inputPass.trim().length() == 0) {
            Constant.createDialog(this, getResources().getString(R.string.dialog_enter_password));
        } else if (inputPhone.trim().length() <= 9 || inputPhone.trim().length() >= 14
                || !isNumeric(inputPhone)) {
            Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_phone));
        } else {
            bool = true;
        }
        return bool;
    }

    /**
     * Scans from the last character down and stops at the first non-digit. An empty string returns
     * true, which is why isInputTrue checks for emptiness first.
     */
    private static boolean isNumeric(String str) {
        int sz = str.length();
        for (int i = sz; --i >= 0; ) {
            char chr = str.charAt(i);
            if (chr < '0' || chr > '9')
                return false;
        }
        return true;
    }

    /**
     * Gives the text link button-like feedback. A press or drag turns it gray, and a release
     * clears it. The forgot-password screen opens only when the release lands inside the view's
     * bounds; for example, with a width of 200, a release at x = 210 does nothing.
     */
    private boolean onTouchForgotPassword(View v, MotionEvent event) {
        boolean bool = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickForgotBtn = true;
            textForgotPassword.setBackgroundColor(Color.GRAY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (clickForgotBtn && x >= 0 && x <= textForgotPassword.getWidth()
                    && y >= 0 && y <= textForgotPassword.getHeight()) {
                onClickForgotPassword();
            }
            clickForgotBtn = false;
            textForgotPassword.setBackgroundColor(Color.TRANSPARENT);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            textForgotPassword.setBackgroundColor(Color.GRAY);
        } else {
            // Actions not handled here return false, so the event is reported as not consumed.
            bool = false;
        }
        return bool;
    }

    private void onClickForgotPassword() {
        changeActivity(ForgotPasswordActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool;
        // Back always goes to MainActivity and replaces this screen. Other keys return false
        // without reaching the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            changeActivity(MainActivity.class);
            bool = true;
        } else {
            bool = false;
        }
        return bool;
    }

    /**
     * Needs the keys idn, user_name, user_phone, user_email and member_point. A missing one throws
     * before commit, so nothing is saved, and onPostExecute shows the server-error dialog.
     */
    private void saveUserInfo(JSONObject data) throws JSONException {
        editor.putInt("is_login", 1);
        editor.putInt("user_idn", data.getInt("idn"));
        editor.putString("username", data.getString("user_name"));
        editor.putString("phone_num", data.getString("user_phone"));
        // On the automatic path the password fields were never created, so the stored password is
        // kept as it is.
        if (isLogin == 0) {
            editor.putString("password", inputPassword.getText().toString());
        }
        editor.putString("user_email", data.getString("user_email"));
        // Stored as text with two decimals; for example, 12.5 is stored as "12.50".
        editor.putString("member_point", String.format("%.2f", data.getDouble("member_point")));
        editor.commit();
    }

    /**
     * Finishes this activity after starting the target, so Back does not come back to the login
     * screen.
     */
    private void changeActivity(Class<?> targetActivity) {
        Intent i = new Intent(LoginActivity.this, targetActivity);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void createIsLoginDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a failed automatic sign-in resets anything. A failed manual attempt just
                // closes the dialog so the user can retry.
                if (isLogin == 1) {
                    logoutUser();
                    editor.clear();
                    editor.putInt("is_login", 0);
                    // The clear is applied at commit, so the rewritten preferences hold only
                    // is_login = 0. recreate then runs onCreate again, which picks the manual
                    // form.
                    editor.commit();
                    recreate();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the app's database files and preference files from its data directory, removing the
     * saved credentials and profile.
     */
    private void logoutUser() {
        deleteFilesByDirectory(new File(getApplicationInfo().dataDir + "/databases"));
        deleteFilesByDirectory(new File(getApplicationInfo().dataDir + "/shared_prefs"));
    }

    private void httpPost(String url) {
        new myPostHttp().execute(url);
    }

    /**
     * Deletes only the entries directly inside the directory, and it does nothing if the path is
     * missing or is not a directory.
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }

    /**
     * Runs one login POST. Exactly one of onPostExecute or onCancelled dismisses the progress
     * dialog and ends the attempt.
     */
    private class myPostHttp extends AsyncTask<String, Void, Void> {
        private final HttpClient httpclient = new DefaultHttpClient();
        private ProgressDialog pd = new ProgressDialog(LoginActivity.this);
        private String result, msg;
        private JSONObject data;
        private int code;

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
                    Log.d("Response: ", "> " + result);
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
                }
                // Reached for any HTTP status. An exception skips it, and the list is then cleared
                // in onCancelled.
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
            pd.dismiss();
            nameValuePairs.clear();
        }

        @Override
        protected void onPostExecute(Void args) {
            pd.dismiss();
            // A non-200 HTTP status leaves result null, so the user sees only the dialog close and
            // no message.
            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    code = jsonObj.getInt("response_code");
                    msg = jsonObj.getString("response_msg");
                    // Only the first element of response_data is saved. Its values are stored
                    // before the switch to DrawerActivity, so the next screen reads the new
                    // profile.
                    if (code == 200) {
                        data = jsonObj.getJSONArray("response_data").getJSONObject(0);
                        saveUserInfo(data);
                        changeActivity(DrawerActivity.class);
                    } else {
                        createIsLoginDialog(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed is treated like a rejected sign-in, so on the
                    // automatic path it also logs the member out.
                    createIsLoginDialog(getResources().getString(R.string.dialog_server_error));
                }
            }
        }
    }
}
