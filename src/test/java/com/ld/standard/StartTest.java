package com.ld.standard;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ld.standard.activity.common.WelcomeActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: start and welcome. */
public class StartTest extends AppTestBase {

	@Test
	public void firstHomeOpensWelcomeWithServerTextThatClosesItself() throws Exception {
		TestSkinUitrasonicActivity home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		WelcomeActivity welcome = next(home);
		waitFor(() -> text(welcome, R.id.bottom_tv).equals("测一测，更懂你的肌肤"));
		idle(1500);
		assertTrue(welcome.isFinishing());

		TestSkinUitrasonicActivity second = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
	}
}
