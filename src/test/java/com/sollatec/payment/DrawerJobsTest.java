package com.sollatec.payment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DrawerJobsTest extends AppTestBase {

	DrawerActivity drawer() {
		loggedIn(1, PASSWORD);
		return Robolectric.buildActivity(DrawerActivity.class).setup().get();
	}

	void choose(DrawerActivity a, int position) {
		ListView menu = (ListView) a.findViewById(R.id.left_drawer);
		menu.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachSectionShowsItsFragment() {
		DrawerActivity a = drawer();
		Class<?>[] sections = { GameActivity.class, GameSportActivity.class, SelectBankActivity.class,
				CashOutActivity.class, MyProfileActivity.class, ContactUsActivity.class };
		int[] views = { R.id.text_marquee, R.id.btn_play1, R.id.bank_list, R.id.spinner_select_bank,
				R.id.btn_logout, R.id.text_call_num };
		for (int i = 0; i < sections.length; i++) {
			choose(a, i);
			Fragment shown = a.getFragmentManager().findFragmentById(R.id.content_frame);
			assertTrue(sections[i].isInstance(shown));
			assertNotNull(shown.getView().findViewById(views[i]));
		}
	}
}
