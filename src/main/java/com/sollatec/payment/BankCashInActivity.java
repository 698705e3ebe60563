/*
 * Records a bank deposit. It shows the bank passed in through Intent extras, downloads the bank's
 * image, and asks the server for the allowed deposit channels and the minimum amount. The user
 * then enters an amount, a channel, a payment time and a proof picture from the gallery or camera,
 * and the screen posts a signed form. Two AsyncTask classes send the requests; both read the
 * shared nameValuePairs list, which getChannel or onClickSubmit fills just before execute and
 * which is cleared after each request. The channel response must arrive before a submit can pass,
 * since it fills channelID and minDeposit. Picture choice goes through startActivityForResult, and
 * imagePath, imageName and filePath carry state from the launch to onActivityResult and on to
 * onClickSubmit.
 */
package com.sollatec.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCashInActivity extends Activity {
	
	private ImageView imageBank;
	private TextView textBankName;
	private TextView textAccountName;
	private TextView textAccountNumber;
	private EditText inputTotalDeposits;
	private EditText inputUploadPictures;
	private EditText inputDateTime;
	private Spinner spinnerDepositChannel;
	private Button btnSubmit;
	private Button btnSelectTime;
	private Button btnSelectPicture;
	
	//Api Variable
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	//private var form data
	private int bank_idn;
	private String bank_image;
	private String bank_name;
	private String bank_account_name;
	private String bank_account_number;
	private String[] depositChannel;
	/**
	 * Static, so every instance of this screen shares one value; setData reads it from
	 * preferences, with 0 when none is stored.
	 */
	static int userIdn;
	/**
	 * Stays 0 until the channel response sets it; isInputTrue checks amounts against it.
	 */
	private int minDeposit;
	
	//shared preference
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
	
	/**
	 * Last date and time confirmed in the picker dialog; the month is zero-based as DatePicker
	 * returns it and the hour runs from 0 to 23.
	 */
	private int cashInYear, cashInMonth, cashInDay, cashInHour, cashInMinute;
	private String cashInSymbol;
	/**
	 * channelNames and channelID are parallel: index i of both belongs to spinner position i, and
	 * position 0 is the placeholder with id 0.
	 */
	private String[] channelNames;//spinner list array String
	private Integer[] channelID;
	
	
	//camera or gallery pictures
	private final int NONE = 0;
	private final int GALLERY_MODE = 1;
	private final int CAMERA_MODE = 2;
	/**
	 * Holds the last mode chosen in the picture dialog and is also passed as the request code, so
	 * onActivityResult tells gallery from camera by comparing requestCode with GALLERY_MODE and
	 * CAMERA_MODE.
	 */
	private int SELECT_PICTURE = NONE;
	/**
	 * getTempImage sets imagePath and imageName before the camera starts, and onActivityResult
	 * reads them back once the camera returns.
	 */
	private String imagePath;
	/**
	 * Path of the picture to upload; it stays null until a picture is chosen, and while null the
	 * encoding in onClickSubmit fails and sends no image data.
	 */
	private String filePath;
	private String imageName;
	
	private ArrayAdapter adapter;
	private ArrayAdapter adapter2;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// The action-bar up arrow enabled in onCreate closes this screen the same way Back does.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_cash_in);
		
		//get value from previous intent
		Intent intent = getIntent();
		
		// 0 when the caller supplied no idn extra; this value is sent as the bank field on submit.
		bank_idn = intent.getIntExtra("idn", 0);
		bank_image = intent.getStringExtra("bank_image");
		bank_name = intent.getStringExtra("bank_name");
		bank_account_name = intent.getStringExtra("bank_account_name");
		bank_account_number = intent.getStringExtra("bank_account_number");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		imageBank = (ImageView)findViewById(R.id.image_bank);
		textBankName = (TextView)findViewById(R.id.text_bank_name);
		textAccountName = (TextView)findViewById(R.id.text_account_name);
		textAccountNumber = (TextView)findViewById(R.id.text_account_number);
		inputTotalDeposits = (EditText)findViewById(R.id.input_total_deposits);
		spinnerDepositChannel = (Spinner)findViewById(R.id.spinner_deposit_channel);
		inputUploadPictures = (EditText)findViewById(R.id.input_upload_pictures);
		inputDateTime = (EditText)findViewById(R.id.input_date_time);
		depositChannel = getResources().getStringArray(R.array.deposit_channel);
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSelectTime = (Button)findViewById(R.id.btn_select_time);
		btnSelectPicture = (Button)findViewById(R.id.btn_upload_pictures);
		
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSubmit();
			}
		});
		
		btnSelectTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSelectTime();
			}	
		});
		
		btnSelectPicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSelectPictureDialog();
			}
		});
		
		// Called last so that every view found above exists before setData fills them and starts
		// the downloads.
		setData();
	}
	
	/*Handles the picture picked from the gallery or taken with the camera*/
    @SuppressLint("NewApi")
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // A cancelled picker or camera leaves filePath and the file-name field unchanged.
        if(resultCode == RESULT_OK) { 
            if(requestCode == GALLERY_MODE) { 
                
                // Before KitKat the picker returns a media content URI that can be queried
                // directly for the file path and display name.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                	String[] projection = new String[]{ 
                			MediaStore.Images.Media.DATA, 
                			MediaStore.Images.Media.DISPLAY_NAME, 
                      
                	};
                  
                	Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null); 
                	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
                	int column_display_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME); 
                	cursor.moveToFirst(); 
                  
                	filePath = cursor.getString(column_index); 
                	inputUploadPictures.setText(cursor.getString(column_display_name)); 
                	cursor.close(); 
                }
                else
                {
                	// From KitKat on, openGallery uses ACTION_OPEN_DOCUMENT, whose URI names a
                	// document, so its id is looked up in the media store instead; for example the
                	// document id image:42 gives the media id 42.
                	String wholeID = DocumentsContract.getDocumentId(data.getData());

                	// Split at colon, use second item in the array; an id with no colon names no media item
                	String id = wholeID.contains(":") ? wholeID.split(":")[1] : "";

                	String[] column = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };     

                	// where id is equal to             
                	String sel = MediaStore.Images.Media._ID + " = ?";

                	Cursor cursor = getContentResolver().
                			query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);

                	int columnIndex = cursor.getColumnIndex(column[0]);
                	int columnDisplay = cursor.getColumnIndex(column[1]);    

                	// If no media row matches the id, nothing is set, so any earlier choice stays
                	// in place.
                	if (cursor.moveToFirst()) {
                		filePath = cursor.getString(columnIndex);
                		inputUploadPictures.setText(cursor.getString(columnDisplay));
                	}

                	cursor.close();
                }
            } 
            else if(requestCode == CAMERA_MODE) 
            {
            	// The camera wrote into the file passed as EXTRA_OUTPUT, so its path and name come
            	// from the fields set by getTempImage, not from data.
            	filePath = imagePath;
            	inputUploadPictures.setText(imageName);
            } 
        } 
        super.onActivityResult(requestCode, resultCode, data); 
    } 
	
	private String encodeBase64File(String path) throws Exception
	{
		File file = new File(path);
		FileInputStream inputFile = new FileInputStream(file);
		// Reads the whole file into one array sized to its length, so memory use grows with the
		// picture size.
		byte[] buffer = new byte[(int) file.length()];
		inputFile.read(buffer);
		inputFile.close();
		// URL_SAFE alone does not set NO_WRAP, so the output contains line breaks, which
		// onClickSubmit strips before sending.
		return Base64.encodeToString(buffer, Base64.URL_SAFE);
	}
	
	private void setData()
	{
		// Runs as a background task; the image view becomes visible only when the download
		// finishes.
		new DownImage(imageBank).execute(bank_image);
		
		// Starts the channel request, which fills the spinner and minDeposit asynchronously; until
		// it returns, a submit finds no channel list.
		getChannel();	
		sharedPreferences = getSharedPreferences("scr888dotwin", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		userIdn = sharedPreferences.getInt("user_idn", 0);
		
		textBankName.setText(bank_name);
		textAccountName.setText(bank_account_name);
		textAccountNumber.setText(bank_account_number);
	}
	
	private void getChannel()
	{
		if(Constant.connectionAvailable(this)) //检查有无来自3G or WiFi
		{
			// This timestamp is sent together with its MD5 signature, which is taken over the
			// timestamp plus a fixed salt.
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
									.format(new Date(System.currentTimeMillis()));
			String encrypt_md5 = Constant.MD5(connection_time + "YOUR_MD5_SALT"); //ConnectionTime
			
			nameValuePairs.add(new BasicNameValuePair("connection_time",connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5",encrypt_md5));
			
			httpPost("http://kiosk.payment.example/handle_apps/handle_deposit_data.ashx");
		}
		else
		{
			// With no connection no request is made, so channelID stays null and any later submit
			// is rejected for having no channel.
			Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
		}	
	}
	
	/**
	 * Fetches the channel list; it reads its form fields from nameValuePairs, so the caller must
	 * fill them before execute.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void>
    { 
    	private final HttpClient httpclient = new DefaultHttpClient();
    	private String result;
		/**
		 * Not cancelable, so the user waits until onPostExecute or onCancelled dismisses it.
		 */
		private ProgressDialog pd = new ProgressDialog(BankCashInActivity.this);
		private JSONArray array;
		private int code;
        private String msg;
	  
    	@Override
		protected void onPreExecute()
    	{
    		pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
	    }

    	@Override
		protected Void doInBackground(String... urls)
    	{
    		try
    		{
    			HttpPost httppost = new HttpPost(urls[0]);
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			HttpResponse response = httpclient.execute(httppost);
    			int status = response.getStatusLine().getStatusCode();
			  
    			// Only a 200 status stores a body; any other status leaves result null, and
    			// onPostExecute then shows nothing.
    			if (status == HttpStatus.SC_OK)
    			{
    				HttpEntity entity = response.getEntity();

    				result = EntityUtils.toString(entity);

    				Log.d("Response: ", "> " + result);

    			}
    			else
    			{
    				Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
    			}
    			nameValuePairs.clear();
    		}
    		catch (ClientProtocolException e)
    		{
    			cancel(true);
    		}
    		catch (IOException e)
    		{
    			cancel(true);
    		}
    		return null;
    	}

    	// A failed request is cancelled, so onPostExecute never runs
    	@Override
		protected void onCancelled()
    	{
    		pd.dismiss();
    		// Needed because the exception skips the clear inside the try, which would otherwise
    		// leave this request's fields in the shared list.
    		nameValuePairs.clear();
    	}

    	@Override
		protected void onPostExecute(Void unused)
    	{
    		pd.dismiss();
		  
    		if (result != null)
    		{
    			try {
    				JSONObject jsonObj = new JSONObject(result);
					
    				code = jsonObj.getInt("response_code");
    				msg = jsonObj.getString("response_msg");
					
    				// response_code in the JSON body is separate from the HTTP status; only 200
    				// carries the minimum deposit and the channel array.
    				if(code == 200)
					{
						minDeposit = jsonObj.getInt("response_deposit");
						array = jsonObj.getJSONArray("response_channel");
						setChannel(array);
					}
					else
					{
						Constant.createDialog(BankCashInActivity.this, msg);
					}
    				
    			}
    			catch (JSONException e)
    			{
    				// A malformed body is only logged, which leaves the spinner without channels.
    				e.printStackTrace();
    			}
    			
    				
    		}
    	}
    }
	
	private void setChannel(JSONArray arrayChannel) throws JSONException
	{
		// The upper bound shown here matches the 99999 limit in isInputTrue, so change both
		// together.
		inputTotalDeposits.setHint("RM" + minDeposit + " ~ " + "RM99999");
		
		ArrayList<String> stringArrayList = new ArrayList<String>();
		ArrayList<Integer> integerArrayList = new ArrayList<Integer>();
		
		// Position 0 is a placeholder with id 0; leaving it selected sends deposit 0, which
		// isInputTrue rejects.
		stringArrayList.add(getResources().getString(R.string.text_select_bank));
		integerArrayList.add(0);
		
		for(int i = 0 ; i < arrayChannel.length() ; i++)
		{
			// optString and optInt give an empty name or id 0 when a key is missing, so a channel
			// without an idn is rejected like the placeholder.
			JSONObject obj = arrayChannel.optJSONObject(i);
			
			stringArrayList.add(obj.optString("channel_name"));
			integerArrayList.add(obj.optInt("idn"));
		}
		
		channelNames = stringArrayList.toArray(new String[stringArrayList.size()]);
		channelID = integerArrayList.toArray(new Integer[integerArrayList.size()]);
		
		ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channelNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDepositChannel.setAdapter(adapter);
		// The listener does nothing; onClickSubmit reads the selection from the spinner position.
		spinnerDepositChannel.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinnerDepositChannel.setVisibility(View.VISIBLE);		
	}
	
	private void onClickSubmit()
	{
		if(Constant.connectionAvailable(this))
		{
			//get data
			String base64 = "";
			
			try
			{
				// With no picture chosen filePath is null, so new File throws and the generic
				// catch leaves base64 empty; the image fields below are then also skipped, because
				// the file-name field is empty too.
				base64 = encodeBase64File(filePath);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The display name shown in the field, such as photo.jpg; its extension becomes btype
			// below.
			String btype = inputUploadPictures.getText().toString(); //File Name and Type
			String member = String.valueOf(userIdn); //User Idn
			String bank = String.valueOf(bank_idn); //Bank Idn
			String amount = inputTotalDeposits.getText().toString(); //Deposit Amount
			String deposit = channelID == null ? "0" : String.valueOf(channelID[spinnerDepositChannel.getSelectedItemPosition()]); //Deposit Channel id; no list yet: none is chosen
			String platform = "1";
			String payment_date = inputDateTime.getText().toString(); //Timings and Date
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
										.format(new Date(System.currentTimeMillis())); //Time Now
		
			// MD5 over member, bank, amount, deposit, platform, payment_date and connection_time,
			// joined in this order with no separators, plus a fixed salt; changing the order or
			// any of these fields changes the digest.
			String encrypt_md5 = Constant.MD5(member + bank + amount + deposit + platform + //Signature
							payment_date + connection_time + "YOUR_MD5_SALT");
			
			//checking before submit it to the web server
			if(isInputTrue(amount, platform, deposit, payment_date, btype))
			{
				// Splits on literal dots: photo.jpg gives jpg, a.b.png gives png, and a name with
				// no dot gives an empty type.
				String[] split = btype.split("\\."); //split the file name from its extension
				if(btype.trim().length() > 0)
				{
					nameValuePairs.add(new BasicNameValuePair("btype", split.length > 1 ? split[split.length - 1] : ""));
					// Strips the line breaks that the Base64 encoder inserts.
					nameValuePairs.add(new BasicNameValuePair("base64", base64.replace("\n", "")));
				}
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("bank", bank));
				nameValuePairs.add(new BasicNameValuePair("deposit", deposit));
				nameValuePairs.add(new BasicNameValuePair("amount", amount));
				nameValuePairs.add(new BasicNameValuePair("platform", platform));
				nameValuePairs.add(new BasicNameValuePair("payment_date", payment_date));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
			
		
				// myPostHttp2 posts the list as UTF-8 and shows the server's message.
				httpPost2("http://kiosk.payment.example/handle_apps/handle_deposit_record.ashx");
			}
		}
		else
		{
			Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
		}	
	}
	
	/**
	 * Checks the fields in a fixed order and shows one dialog for the first failure; it returns
	 * true only when every check passes.
	 */
	private boolean isInputTrue(String amount, String platform, String deposit, String paymentDate, String imageName)
	{
		boolean passed = false;
		
		if(amount.trim().length() == 0)
		{
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_amount));
		}
		else if(paymentDate.trim().length() == 0)
		{
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_transaction_time));
		}
		else if(deposit.equals("0"))
		{
			Constant.createDialog(this, getResources().getString(R.string.dialog_select_deposit_type));
		}
		else
		{
			// Digits only and at most five characters keep the value within 0 to 99999, so
			// parseInt cannot overflow; for example 150 with minDeposit 50 passes, 100000 fails on
			// length, and 12.5 or -5 fail as non-numeric.
			if(BankCashInActivity.isNumeric(amount) && amount.trim().length() < 6)
			{
				int cash = Integer.parseInt(amount);
				// While minDeposit is still 0, only the upper bound applies.
				if(cash < minDeposit || cash > 99999)
				{
					Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_deposits));
				}
				else
				{
					passed = true;
				}
			}
			else
			{
				Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_deposits));
			}	
		}	
		return passed;
	}
	
	private static boolean isNumeric(String str)
	{ 
		// Scans from the end; 48 to 57 are the ASCII codes of the digits 0 to 9, so any sign,
		// space or dot fails. An empty string returns true, so callers must rule it out first, as
		// isInputTrue does.
		for (int i = str.length(); --i>=0;)
		{ 
			int chr = str.charAt(i); 
			if (chr < 48 || chr > 57) 
				return false; 
		} 
		return true; 
	}
	
	private void onClickSelectPictureDialog()
	{
		new AlertDialog.Builder(this)
						.setTitle("Select Picture")
						.setSingleChoiceItems(new String[]{"Gallery", "Camera"}, 0,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// The mode is stored before launching because it becomes
										// the request code.
										if(which == 0)
										{
											SELECT_PICTURE = GALLERY_MODE;
											openGallery();
										}
										else if(which == 1)
										{
											SELECT_PICTURE = CAMERA_MODE;
											openCamera();
										}	
										dialog.dismiss();
									}
								})
						.setNegativeButton("Cancel",null)
						.show();
	}

	private void openGallery()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		
		// On KitKat and later, ACTION_OPEN_DOCUMENT returns a document URI, which is why
		// onActivityResult looks up the document id on that branch.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		else
		{
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		}
		
		startActivityForResult(intent, SELECT_PICTURE);
	}

	private void openCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File image = getTempImage();
		if(image == null) //no external storage to take the picture into
		{
			Constant.createDialog(this, getResources().getString(R.string.dialog_no_storage));
			return;
		}
		Uri uri = Uri.fromFile(image);
		
		// EXTRA_OUTPUT makes the camera write the full picture into this file; onActivityResult
		// then takes its path from imagePath.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, SELECT_PICTURE);
	}

	private File getTempImage()
	{
		File image = null;
		// Returns null unless external storage is mounted.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// This local shadows the field filePath, so preparing a camera target does not change
			// the upload path until the camera returns OK.
			String filePath = Environment.getExternalStorageDirectory().toString();
			
			Date date = new Date(System.currentTimeMillis());
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			
			//NewFolder
			filePath = filePath + File.separator + 
					"scr888dotwin" + File.separator + "pitcure";
			// Named by the current time to the second, and kept in fields rather than returned,
			// because onActivityResult needs the name and path after the camera returns.
			imageName = "IMG_" + sdf.format(date) + ".jpg";
			
			imagePath = filePath + File.separator + imageName;
			
			File folder = new File(filePath);
			
			if(!folder.exists())
				folder.mkdirs();
			
			//NewFile
			image = new File(filePath + File.separator + imageName);
			
			try
			{
				// Creates an empty file for the camera to fill; a failure is only logged, and the
				// File is still returned.
				image.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return image;
	}
	private void httpPost2(String APIname)
	{
		new myPostHttp2().execute(APIname);
	}
	
	 private class myPostHttp2 extends AsyncTask<String, Void, Void>
	    { 
	    	private final HttpClient httpclient = new DefaultHttpClient();
	    	private String result;
			private ProgressDialog pd = new ProgressDialog(BankCashInActivity.this);

			private int code;
	        private String msg;
		  
	    	@Override
			protected void onPreExecute()
	    	{
	    		pd.setMessage("Loading...");
				pd.setCancelable(false);
				pd.show();
		    }

	    	@Override
			protected Void doInBackground(String... urls)
	    	{
	    		try
	    		{
	    			HttpPost httppost = new HttpPost(urls[0]);
	    			// Unlike the channel request, this names UTF-8 explicitly, so non-ASCII field
	    			// values are encoded as UTF-8.
	    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	    			HttpResponse response = httpclient.execute(httppost);
				  
	    			int status = response.getStatusLine().getStatusCode();
	    			if (status == HttpStatus.SC_OK)
	    			{
	    				HttpEntity entity = response.getEntity();
	    				
	    				result = EntityUtils.toString(entity);

	    				Log.d("Response: ", "> " + result);

	    			}
	    			else
	    			{
	    				Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
	    			}
	    			// Clears the submitted fields so that a second submit starts from an empty
	    			// list.
	    			nameValuePairs.clear();
	    		}
	    		catch (ClientProtocolException e)
	    		{
	    			cancel(true);
	    		}
	    		catch (IOException e)
	    		{
	    			cancel(true);
	    		}
	    		return null;
	    	}

	    	// A failed request is cancelled, so onPostExecute never runs
	    	@Override
			protected void onCancelled()
	    	{
	    		pd.dismiss();
	    		nameValuePairs.clear();
	    	}

	    	@Override
			protected void onPostExecute(Void unused)
	    	{
	    		pd.dismiss();
			  
	    		// A non-200 HTTP status gives no dialog at all.
	    		if (result != null)
	    		{
	    			try
	    			{
	    				JSONObject jsonObj = new JSONObject(result);
						
	    				code =  jsonObj.getInt("response_code");
	    				msg = jsonObj.getString("response_msg");
					
	    				// Both codes show the server's response_msg, so only its text tells
	    				// success from failure.
	    				if(code == 200)
						{
							Constant.createDialog(BankCashInActivity.this, msg);
						}
						else
						{
							Constant.createDialog(BankCashInActivity.this, msg);
						}
	    				
	    			}
	    			catch (JSONException e)
	    			{
	    				e.printStackTrace();
	    				// Unlike the channel request, a malformed body here is reported to the
	    				// user.
	    				Constant.createDialog(BankCashInActivity.this, getResources().getString(R.string.dialog_server_error));
	    			}
				  
	    		}
	    	}
	    }
	private void httpPost(String APIname)
	{
		new myPostHttp().execute(APIname);
	}
	private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
	
	/**
	 * Downloads one image from the URL passed to execute, off the main thread.
	 */
	class DownImage extends AsyncTask<String, Bitmap, Bitmap>
	{
	   	private ImageView imageView;
	 
	  	public DownImage(ImageView imageView)
	   	{
	   		this.imageView = imageView;
	   	}
	  
	   	@Override
	   	protected Bitmap doInBackground(String... params)
	   	{
	   		String url = params[0];
		
	   		Bitmap bitmap = null;
	   		try
	   		{
	   			InputStream in = new URL(url).openStream();
	   			// decodeStream returns null for data it cannot decode; that null, like a failed
	   			// download, reaches onPostExecute.
	   			bitmap = BitmapFactory.decodeStream(in);
	   			in.close();
	   		}
	   		catch (MalformedURLException e)
	   		{
	   			e.printStackTrace();
	   		}
	   		catch (IOException e)
	   		{
	   			e.printStackTrace();
	   		}
	   		return bitmap;
	   	}
	  
	    // Once complete, show the downloaded bitmap.
	   	@Override
	   	protected void onPostExecute(Bitmap result)
	   	{
	   		// A null bitmap clears the view, but the view is still made visible.
	   		imageView.setImageBitmap(result);
	   		imageView.setVisibility(View.VISIBLE);
	   	}

	}
	
	private void onClickSelectTime()
	{
		//inflater
		View view = View.inflate(this.getApplicationContext(), R.layout.date_time_picker, null);
		
		DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		TimePicker timePicker = (TimePicker)view.findViewById(R.id.time_picker);
		
		int year, month, day, hour, minute;
		
		// An empty field pre-fills the pickers with the current date and time; otherwise they show
		// the last confirmed choice.
		if(TextUtils.isEmpty(inputDateTime.getText().toString()))
		{
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			year = cashInYear;
			month = cashInMonth;
			day = cashInDay;
		}
		
		// The month is zero-based here, as in Calendar.
		datePicker.init(year, month, day, null);
		
		if(TextUtils.isEmpty(inputDateTime.getText().toString()))
		{
			Calendar c = Calendar.getInstance();
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
		}
		else
		{
			hour = cashInHour;
			minute = cashInMinute;
		}
		
		// The picker shows 12 hours, but getCurrentHour still returns 0 to 23.
		timePicker.setIs24HourView(false);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setView(view);
		builder.setTitle(R.string.dialog_select_time);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				cashInYear = datePicker.getYear();
				cashInMonth = datePicker.getMonth();
				cashInDay = datePicker.getDayOfMonth();
				cashInHour = timePicker.getCurrentHour();
				cashInMinute = timePicker.getCurrentMinute();
				// Builds MM/dd/yyyy h:mm followed by AM or PM; for example month index 2, day 5,
				// hour 0 and minute 7 give 03/05/<year> 12:07 AM. This text is sent as
				// payment_date.
				inputDateTime.setText(getMonth(cashInMonth) + "/" +
									  getDay(cashInDay) + "/" +
									  cashInYear + " " +
									  getHour(cashInHour) + ":" +
									  getMinute(cashInMinute) + " " +
									  getSymbol(cashInHour));
			}
		});
		builder.show();	
	}
	
	private String getMonth(int month)
	{
		String cashInMonth;
		// Converts the zero-based month to 1 to 12 and pads it to two digits: 0 gives 01 and 11
		// gives 12.
		if((month + 1) < 10)
		{
			cashInMonth = "0" + (month + 1);
		}
		else
		{
			cashInMonth = String.valueOf(month + 1);
		}
		return cashInMonth;
	}
	
	private String getDay(int day)
	{
		String cashInDay;
		if(day < 10)
		{
			cashInDay = "0" + day;
		}
		else
		{
			cashInDay = String.valueOf(day);
		}
		return cashInDay;
	}
	
	private String getHour(int hour)
	{
		String cashInHour;
		// Converts 24-hour to 12-hour without padding: 0 gives 12, 9 gives 9, 12 is first mapped
		// to 24 so it gives 12, and 13 gives 1.
		if(hour < 12)
		{
			if(hour == 0)
			{
				hour = 12;
			}
			cashInHour = String.valueOf(hour);
		}
		else
		{
			if(hour == 12)
			{
				hour = 24;
			}
			cashInHour = String.valueOf(hour - 12);
		}
		return cashInHour;
	}
	
	private String getMinute(int minute)
	{
		String cashInMinute;
		if(minute < 10)
		{
			cashInMinute = "0" + minute;
		}
		else
		{
			cashInMinute = String.valueOf(minute);
		}	
		return cashInMinute;
	}
	
	private String getSymbol(int hour)
	{
		// Hours 0 to 11 are AM and 12 to 23 are PM; the result is also stored in cashInSymbol.
		if(hour < 12)
		{
			cashInSymbol = "AM";
		}
		else
		{
			cashInSymbol = "PM";
		}	
		return cashInSymbol;	
	}
	
	 @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		 boolean bool = false;
		 
		 // Back closes the screen and the key is consumed; every other key returns false without
		 // reaching super.
		 if(keyCode == KeyEvent.KEYCODE_BACK)
		 {
			 finish();	
			 bool = true;
		 }
		 
		 return bool;
	 }
	 
	 private void changeActivity(Class<?> targetActivity)
	 {
		Intent i = new Intent(this, targetActivity);  
		// Starts the target with CLEAR_TASK and NO_ANIMATION set, then finishes this screen.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	 }
}
