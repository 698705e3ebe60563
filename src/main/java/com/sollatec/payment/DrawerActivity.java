/*
 * Signed-in shell: the home arrow shows or hides a menu of section titles. selectItem runs on a
 * tap or on first creation; it swaps the matching fragment into the content frame, sets the title
 * and hides the menu. Its position indexes both the fragment choice and the title array.
 */
package com.sollatec.payment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DrawerActivity extends Activity {

	private ListView drawerList;
	private String[] sectionTitles;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			drawerList.setVisibility(drawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		sectionTitles = getResources().getStringArray(R.array.drawer_sections);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sectionTitles));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		// Only on first creation; a recreated activity gets its fragment back from the fragment
		// manager.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	private void selectItem(int position) {
		Fragment fragment;
		// Positions follow the drawer_sections order; any other value, 0 included, opens the game
		// section.
		switch (position) {
		case 1:
			fragment = new GameSportActivity();
			break;
		case 2:
			fragment = new SelectBankActivity();
			break;
		case 3:
			fragment = new CashOutActivity();
			break;
		case 4:
			fragment = new MyProfileActivity();
			break;
		case 5:
			fragment = new ContactUsActivity();
			break;
		default:
			fragment = new GameActivity();
			break;
		}
		// the sections look their views up in the whole activity, so the shown one leaves before the next comes
		FragmentManager fragmentManager = getFragmentManager();
		Fragment shown = fragmentManager.findFragmentById(R.id.content_frame);
		if (shown != null) {
			fragmentManager.beginTransaction().remove(shown).commit();
			// Runs the removal now rather than on a later pass of the main loop, so the old views
			// are gone before the replace is queued.
			fragmentManager.executePendingTransactions();
		}
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		drawerList.setItemChecked(position, true);
		// position must lie inside sectionTitles, or this throws.
		setTitle(sectionTitles[position]);
		drawerList.setVisibility(View.GONE);
	}
}
