/*
 * Hosts the contact section fragment on its own screen, outside the drawer, and sends both the
 * action bar's home arrow and the Back key to MainActivity as a fresh start while closing this
 * screen.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

public class ContactUsInMainActivity extends Activity {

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
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on first creation; after a recreate the fragment manager restores the fragment
		// itself, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ContactUsActivity()).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(MainActivity.class);
			return true;
		}
		return false;
	}

	private void changeActivity(Class<?> targetActivity) {
		Intent i = new Intent(ContactUsInMainActivity.this, targetActivity);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}
}
