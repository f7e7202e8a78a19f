/*
 * Covers test persons: the list with the user first and paging, choosing the current person,
 * adding one with a photo, the checks on each field, detail and edit, and delete. home logs in and
 * stores uid. addPerson uses uid to create persons directly through the stub server, and
 * personList and detail open the screens on top of home. The class runs under Robolectric's native
 * graphics mode.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.activity.test.person.PersonCreateActivity;
import com.ld.standard.activity.test.person.PersonDetailActivity;
import com.ld.standard.activity.test.person.PersonListActivity;
import com.ld.standard.activity.test.person.PersonSelectListActivity;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.view.RefreshView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Test persons and the current person; add; detail, edit and delete. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PersonTest extends AppTestBase {
	/**
	 * Set by home() from the login answer; addPerson and the delete checks read it.
	 */
	private int uid;

	/**
	 * Creates a person through the server API with age 30 and sex 0 and returns the new record id
	 * rid.
	 */
	private int addPerson(String name) throws Exception {
		return post("person/add", "uid", uid + "", "nickname", name, "age", "30", "sex", "0", "remark", "")
				.getJSONObject("datas").getInt("rid");
	}

	private PersonListActivity personList(ActivityController<TestSkinUitrasonicActivity> home) throws Exception {
		// Discards the welcome start of a first home before opening the list from the header
		// picture.
		shadowOf(home.get()).getNextStartedActivity();
		click(home.get(), R.id.header_iv);
		return next(home.get());
	}

	private ActivityController<TestSkinUitrasonicActivity> home() throws Exception {
		// Logs in and records the user id before building home, so home starts with a logged-in
		// user.
		uid = loggedIn("13800000010").getInt("userId");
		return Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup();
	}

	@Test
	public void listShowsMeFirstThenPagesAndARowBecomesTheCurrentPerson() throws Exception {
		ActivityController<TestSkinUitrasonicActivity> home = home();
		// Before any choice, home shows the user as the current person.
		assertEquals("我", text(home.get(), R.id.title_tv));
		// 21 added persons plus the user need a second page; the adapter count goes from 23 to 24.
		for (int i = 1; i <= 21; i++) {
			addPerson("测试人" + i);
		}
		PersonListActivity list = personList(home);
		RefreshView rows = (RefreshView) list.findViewById(R.id.pull_lv);
		waitFor(() -> rows.getAdapter().getCount() == 23);
		// Position 1 holds the user and position 2 the first added person.
		assertEquals("我", ((JSONObject) rows.getAdapter().getItem(1)).optString("nickname"));
		assertTrue(rows.hasMore());
		rows.loadMore();
		waitFor(() -> rows.getAdapter().getCount() == 24);
		assertFalse(rows.hasMore());

		JSONObject second = (JSONObject) rows.getAdapter().getItem(2);
		// Clicking a row closes the list and stores its rid as the current person; home shows that
		// name after resuming.
		rows.performItemClick(null, 2, 0);
		assertTrue(list.isFinishing());
		assertEquals(second.getInt("rid") + "", PreferencesUtil.getUserPreferences("selectedTestPersonID"));
		home.pause().resume();
		assertEquals("测试人1", text(home.get(), R.id.title_tv));
	}

	/** Plays the gallery and crop apps: picks a picture and writes the crop where asked. */
	private static void choosePhoto(Activity screen) throws Exception {
		// Opens the chooser, takes the gallery option and answers the pick request with a stub
		// picture's file URI before playPictureApp handles the rest.
		click(screen, R.id.image);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.topic_takephoto_select).getVisibility());
		click(screen, R.id.selectphoto_btn);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File("stubs/server/images/product_care.png").getAbsoluteFile())));
		playPictureApp(screen, "stubs/server/images/product_care.png");
	}

	private PersonCreateActivity addScreen() throws Exception {
		// Opens the add screen from the list's right button.
		PersonListActivity list = personList(home());
		click(list, R.id.right);
		return next(list);
	}

	@Test
	public void addPersonSendsTheFieldsAndThePhoto() throws Exception {
		// Registers the media store that the photo step uses.
		hostMediaStore();
		PersonCreateActivity create = addScreen();
		type(create, R.id.name_et, "妈妈");
		type(create, R.id.age_et, "52");
		// The typed sex 女 reaches the server as 0.
		type(create, R.id.sex_et, "女");
		type(create, R.id.note_et, "干性皮肤");
		choosePhoto(create);
		// Once a photo is chosen the placeholder icon is hidden.
		assertEquals(View.INVISIBLE, create.findViewById(R.id.title_iv).getVisibility());
		click(create, R.id.next_btn);
		waitFor(create::isFinishing);
		assertEquals("添加成功", toast());
		JSONObject person = server.persons.values().iterator().next();
		assertEquals("妈妈", person.getString("nickname"));
		assertEquals(52, person.getInt("age"));
		assertEquals(0, person.getInt("sex"));
		assertEquals("干性皮肤", person.getString("remark"));
		// The uploaded header image matches the picked picture byte for byte.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/images/product_care.png").toPath()),
				server.images.get(person.getString("headerimg"))));
	}

	@Test
	public void addPersonRefusesEmptyFieldsABadSexAndNoPhoto() throws Exception {
		PersonCreateActivity create = addScreen();
		// Checks run in the order name, age, sex, photo, and each click shows the toast for the
		// first failing one.
		click(create, R.id.next_btn);
		assertEquals("测试人名字不能为空", toast());
		type(create, R.id.name_et, "爸爸");
		click(create, R.id.next_btn);
		assertEquals("测试人年龄不能为空", toast());
		type(create, R.id.age_et, "55");
		// Only 男 or 女 are accepted, so 男性 is refused.
		type(create, R.id.sex_et, "男性");
		click(create, R.id.next_btn);
		assertEquals("测试人性别需输入男或女", toast());
		type(create, R.id.sex_et, "男");
		click(create, R.id.next_btn);
		assertEquals("请添加头像", toast());
		// With storage mounted the camera path is offered, but a cancelled camera result adds no
		// photo.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hostMediaStore();
		click(create, R.id.image);
		click(create, R.id.takephoto_btn);
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// Clears earlier toasts so the next assertion sees the toast from this click.
		ShadowToast.reset();
		click(create, R.id.next_btn);
		assertEquals("请添加头像", toast());
		idle(300);
		// None of the refused attempts reached the server.
		assertTrue(server.persons.isEmpty());
	}

	@Test
	public void personListsSurviveAListTheServerRefusesAndShowTheOfflineView() throws Exception {
		// An unknown user id of 999 stands behind a list the server refuses; the select screen
		// still lists the user, with a count of 3.
		PreferencesUtil.saveUserPreferences("userId", "999");
		PersonSelectListActivity select = Robolectric.buildActivity(PersonSelectListActivity.class).setup().get();
		RefreshView rows = (RefreshView) select.findViewById(R.id.pull_lv);
		waitFor(() -> rows.getAdapter().getCount() == 3);
		assertEquals("我", ((JSONObject) rows.getAdapter().getItem(1)).optString("nickname"));

		offline();
		// Built while offline, the list shows the no-network view.
		PersonListActivity list = Robolectric.buildActivity(PersonListActivity.class).setup().get();
		assertEquals(View.VISIBLE, loadingState(list, "INTERNET_OFF").getVisibility());
	}

	/**
	 * Waits for an adapter count of 4, builds the row view at the given position and presses its
	 * flag button; position 1 is the user and 2 the added person.
	 */
	private PersonDetailActivity detail(PersonListActivity list, int row) throws Exception {
		RefreshView rows = (RefreshView) list.findViewById(R.id.pull_lv);
		waitFor(() -> rows.getAdapter().getCount() == 4);
		rows.getAdapter().getView(row, null, rows).findViewById(R.id.flag_btn).performClick();
		return next(list);
	}

	@Test
	public void detailShowsThePersonAndEditSavesIt() throws Exception {
		ActivityController<TestSkinUitrasonicActivity> home = home();
		int rid = addPerson("姐姐");
		PersonDetailActivity detail = detail(personList(home), 2);
		waitFor(() -> text(detail, R.id.name_et).equals("姐姐"));
		// Age 30 and sex 0 from addPerson show as 30 and 女, and the name cannot be edited here.
		assertEquals("30", text(detail, R.id.age_et));
		assertEquals("女", text(detail, R.id.sex_et));
		assertFalse(detail.findViewById(R.id.name_et).isEnabled());

		click(detail, R.id.right);
		PersonCreateActivity edit = next(detail);
		waitFor(() -> text(edit, R.id.name_et).equals("姐姐"));
		type(edit, R.id.name_et, "大姐");
		click(edit, R.id.next_btn);
		waitFor(edit::isFinishing);
		assertEquals("大姐", server.persons.get(rid).getString("nickname"));
		// Handing result code 1 back to the detail makes it reload and show the new name.
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, 1, null);
		waitFor(() -> text(detail, R.id.name_et).equals("大姐"));
	}

	@Test
	public void deletingTheCurrentPersonMakesMeCurrentAndTheUserCannotBeDeleted() throws Exception {
		ActivityController<TestSkinUitrasonicActivity> home = home();
		int rid = addPerson("弟弟");
		// Makes the added person the current one before deleting it.
		PreferencesUtil.saveUserPreferences("selectedTestPersonID", rid + "");
		PreferencesUtil.saveUserPreferences("selectedTestPersonName", "弟弟");
		PersonListActivity list = personList(home);
		PersonDetailActivity detail = detail(list, 2);
		click(detail, R.id.right);
		PersonCreateActivity edit = next(detail);
		click(edit, R.id.del_btn);
		// Delete asks for confirmation first.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.del_tv).getVisibility());
		click(edit, R.id.dialog_done);
		waitFor(edit::isFinishing);
		assertFalse(server.persons.containsKey(rid));
		// Deleting the current person makes the user current again, both by id and by name.
		assertEquals(uid + "", PreferencesUtil.getUserPreferences("selectedTestPersonID"));
		assertEquals("我", PreferencesUtil.getUserPreferences("selectedTestPersonName"));

		// The user's own record refuses deletion with a toast, and the edit screen stays open.
		PersonDetailActivity me = detail(list, 1);
		click(me, R.id.right);
		PersonCreateActivity editMe = next(me);
		click(editMe, R.id.del_btn);
		click(editMe, R.id.dialog_done);
		assertEquals("登录人不可删除", toast());
		assertFalse(editMe.isFinishing());
	}
}
