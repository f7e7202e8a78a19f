/*
 * Checks what the home screen does at start and while running. It opens the welcome screen only
 * the first time. It shows an update dialog when the stub server offers a newer version. It
 * uploads the location once a user is logged in, until the server accepts it. It turns a push
 * click into a news detail screen, either at once or on the next home. Each test changes the stub
 * server's content or device state before building home.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import com.ld.standard.activity.common.WelcomeActivity;
import com.ld.standard.activity.news.NewsDetailActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.util.WSApplication;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Start and welcome, version update, location upload, push click. */
public class HomeTest extends AppTestBase {

	/**
	 * Each call creates and sets up a new home activity, so calling it twice in a test shows what
	 * a later start does.
	 */
	private TestSkinUitrasonicActivity home() {
		return Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
	}

	@Test
	public void firstHomeOnlyOpensWelcomeWithServerTextThatClosesItself() throws Exception {
		// The welcome text comes from the server and the screen finishes itself by 1.5 seconds; a
		// second home opens nothing.
		WelcomeActivity welcome = next(home());
		waitFor(() -> text(welcome, R.id.bottom_tv).equals("测一测，更懂你的肌肤"));
		idle(1500);
		assertTrue(welcome.isFinishing());

		assertNull(shadowOf(home()).getNextStartedActivity());
	}

	private Dialog updateDialog(TestSkinUitrasonicActivity home) {
		// Runs idle(5000) before waiting for any dialog to exist, then returns it through
		// dialog().
		idle(5000);
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		return dialog();
	}

	@Test
	public void optionalUpdateAsksAgainOffWifiThenDownloadsAndDeletesAForeignApk() throws Exception {
		// A file placed in the temp folder beforehand must be gone afterwards along with the
		// download, leaving the folder empty.
		File temp = new File(WSApplication.getTempDataPath());
		File marker = new File(temp, "old.tmp");
		assertTrue(marker.createNewFile());
		TestSkinUitrasonicActivity home = home();
		Dialog update = updateDialog(home);
		assertEquals("版本更新", text(update, R.id.title_tv));
		assertTrue(text(update, R.id.content_tv).contains("新增肤质测试"));
		touch(update.findViewById(R.id.dialog_done));

		// Confirming the update raises a second dialog because the device is not on wifi;
		// confirming that one starts the download.
		Dialog wifi = dialog();
		assertEquals("当前在非WIFI网络下,是否继续下载?", text(wifi, R.id.content_tv));
		touch(wifi.findViewById(R.id.dialog_done));
		waitFor(() -> !marker.exists() && temp.list().length == 0);
		settle();
		assertEquals(0, temp.list().length);
		// No view intent may be started, so the downloaded file is not opened.
		Intent started = shadowOf(home).getNextStartedActivity();
		assertTrue(started == null || !Intent.ACTION_VIEW.equals(started.getAction()));
	}

	@Test
	public void forcedUpdateHasNoCancelAndBackOnlyReminds() throws Exception {
		// forceUpdate 1 removes the cancel button and keeps the dialog open on back, showing a
		// reminder toast instead.
		server.content.getJSONObject("version").put("forceUpdate", 1);
		Dialog update = updateDialog(home());
		assertNull(update.findViewById(R.id.dialog_cancel));
		assertEquals("确定", ((android.widget.Button) update.findViewById(R.id.dialog_done)).getText().toString());
		update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(update.isShowing());
		assertEquals("请更新版本", toast());
	}

	@Test
	public void noDialogWhenTheServerHasNoNewerVersion() throws Exception {
		// A version number of 1 offers nothing newer, so even after idle(5000) no dialog has
		// appeared.
		server.content.getJSONObject("version").put("appVersionNum", 1);
		home();
		idle(5000);
		settle();
		assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	/**
	 * Overload for dialogs that reads the text of a TextView found by id.
	 */
	private static String text(Dialog dialog, int id) {
		return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void locationIsUploadedAgainUntilTheServerAcceptsIt() throws Exception {
		// A GPS fix is made available before home starts, but nothing is uploaded while no user is
		// logged in.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		ActivityController<TestSkinUitrasonicActivity> home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup();
		idle(1000);
		assertEquals(0, server.locations.size());

		String userId = loggedIn("13800000001").getInt("userId") + "";
		// Cycling home through stop and restart after login triggers the upload with the user id,
		// type 1 and the fix's latitude.
		home.pause().stop().restart().start().resume();
		waitFor(() -> server.locations.size() == 1);
		settle();
		assertEquals(userId, server.locations.get(0).getString("uid"));
		assertEquals("1", server.locations.get(0).getString("type"));
		assertEquals("31.23", server.locations.get(0).getString("latitude"));

		// A second cycle after the server accepted the location uploads nothing more, even after
		// idle(6000).
		home.pause().stop().restart().start().resume();
		idle(6000);
		assertEquals(1, server.locations.size());
	}

	/**
	 * Sends the push library's click broadcast with the given custom content to this package, then
	 * idles briefly.
	 */
	private void click(String customContent) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_CLICK)
				.setPackage("com.ld.standard").putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent));
		idle(100);
	}

	@Test
	public void pushClickOpensNewsDetailFromTheRunningHome() throws Exception {
		TestSkinUitrasonicActivity home = home();
		// Discards the welcome start that a first home makes, so next(home) returns the screen the
		// push opens.
		shadowOf(home).getNextStartedActivity();
		click("{\"key1\": 3}");
		NewsDetailActivity detail = next(home);
		waitFor(() -> text(detail, R.id.title_tv).equals("防晒小知识（3）"));
	}

	@Test
	public void pushClickWithoutHomeIsKeptForTheNextHome() throws Exception {
		// The push arrives before any home exists; the next home opens the kept news id 4, and a
		// further home opens nothing.
		click("{\"key1\": 4}");
		TestSkinUitrasonicActivity home = home();
		NewsDetailActivity detail = next(home);
		assertEquals(4, detail.getIntent().getLongExtra("newsId", 0));
		waitFor(() -> text(detail, R.id.title_tv).equals("换季护肤小知识（4）"));
		assertNull(shadowOf(home()).getNextStartedActivity());
	}
}
