/*
 * Covers the news screens against the stub server. It tests the news list opened from home:
 * paging, pull-to-refresh, and the failure and offline views. It also covers the news detail with
 * its mixed text, image and emoji content, the image viewer for remote and local pictures, and the
 * product detail opened from a recommendation card. newsList and pull are the shared helpers, and
 * pull makes the drag that the RefreshView turns into a refresh.
 */
package com.ld.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.standard.activity.common.ImageActivity;
import com.ld.standard.activity.news.NewsDetailActivity;
import com.ld.standard.activity.news.NewsListActivity;
import com.ld.standard.activity.news.ProductDetailActivity;
import com.ld.standard.activity.test.TestSkinUitrasonicActivity;
import com.ld.standard.activity.test.TestWORecommandActivity;
import com.ld.standard.util.DateUtil;
import com.ld.standard.util.WSApplication;
import com.ld.standard.view.ImgTxtView;
import com.ld.standard.view.RefreshView;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** News list, news detail, image viewer, product detail. */
public class NewsTest extends AppTestBase {

	/**
	 * Discards the welcome start of a first home before opening the list, so next(home) returns
	 * the list screen.
	 */
	private NewsListActivity newsList() throws Exception {
		TestSkinUitrasonicActivity home = Robolectric.buildActivity(TestSkinUitrasonicActivity.class).setup().get();
		shadowOf(home).getNextStartedActivity();
		click(home, R.id.info_btn_face);
		return next(home);
	}

	/**
	 * Down at y 10, move to y 600 after 50 ms, lift after 100 ms: a 590-pixel downward drag that
	 * starts a refresh.
	 */
	private static void pull(RefreshView list) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	@Test
	public void newsListPagesRefreshesLoadsMoreAndOpensARow() throws Exception {
		NewsListActivity news = newsList();
		RefreshView list = (RefreshView) news.findViewById(R.id.pull_lv);
		// The first page gives an adapter count of 22, with more pages left.
		waitFor(() -> list.getAdapter().getCount() == 22);
		assertTrue(list.hasMore());

		// The indicator shows the refreshing text at once and hides when the reload ends; the
		// count is again 22, so refresh replaces rows instead of appending them.
		pull(list);
		TextView indicator = (TextView) list.findViewById(R.id.head_tv_title);
		assertEquals("正在刷新…", indicator.getText().toString());
		waitFor(() -> indicator.getVisibility() == android.view.View.GONE);
		assertEquals(22, list.getAdapter().getCount());
		// The next page brings the count to 24 and ends paging.
		list.loadMore();
		waitFor(() -> list.getAdapter().getCount() == 24);
		assertFalse(list.hasMore());

		// Position 1 opens news 1.
		list.performItemClick(null, 1, 0);
		NewsDetailActivity detail = next(news);
		assertEquals(1, detail.getIntent().getLongExtra("newsId", 0));
	}

	@Test
	public void refreshWhileLoadingOnlyClosesTheIndicator() throws Exception {
		NewsListActivity news = newsList();
		RefreshView list = (RefreshView) news.findViewById(R.id.pull_lv);
		waitFor(() -> list.getAdapter().getCount() == 22);
		// A pull while the next page is loading hides the indicator at once instead of refreshing;
		// the count reaches 24 and stays there.
		list.loadMore();
		pull(list);
		TextView indicator = (TextView) list.findViewById(R.id.head_tv_title);
		assertEquals(android.view.View.GONE, indicator.getVisibility());
		waitFor(() -> list.getAdapter().getCount() == 24);
		settle();
		assertEquals(24, list.getAdapter().getCount());
	}

	@Test
	public void aFailedRefreshClosesTheIndicatorAndAnOfflineStartShowsTheOfflineView() throws Exception {
		NewsListActivity news = newsList();
		RefreshView list = (RefreshView) news.findViewById(R.id.pull_lv);
		waitFor(() -> list.getAdapter().getCount() == 22);
		// With the news content removed the refresh fails, yet the indicator still closes and the
		// general error view appears.
		server.content.remove("news");
		pull(list);
		TextView indicator = (TextView) list.findViewById(R.id.head_tv_title);
		waitFor(() -> indicator.getVisibility() == android.view.View.GONE);
		assertEquals(android.view.View.VISIBLE, loadingState(news, "OTHER_EXCEPTION").getVisibility());

		// Built while offline, the list shows the no-network view.
		offline();
		NewsListActivity offline = Robolectric.buildActivity(NewsListActivity.class).setup().get();
		assertEquals(android.view.View.VISIBLE, loadingState(offline, "INTERNET_OFF").getVisibility());
	}

	@Test
	public void newsDetailLoadsANewIntentsNewsAndLongContentImagesAsTheyComeNear() throws Exception {
		ActivityController<NewsDetailActivity> controller = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("newsId", 2L)).setup();
		NewsDetailActivity detail = controller.get();
		waitFor(() -> text(detail, R.id.title_tv).equals("控油小知识（2）"));
		// A new intent on the running screen loads the new id's news in place.
		controller.newIntent(new Intent().putExtra("newsId", 3L));
		waitFor(() -> text(detail, R.id.title_tv).equals("防晒小知识（3）"));

		ImgTxtView content = (ImgTxtView) detail.findViewById(R.id.content_tv);
		// Image markup with a source URL and a 640 × 480 size, repeated after six short paragraphs
		// to make a long article.
		String image = "[media t=\"img\" s=\"" + server.url() + "images/news.png\" w=\"640\" h=\"480\"/]";
		StringBuilder longNews = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			longNews.append("第").append(i).append("段").append(image);
		}
		content.setContent(longNews.toString());
		idle(0);
		// After one idle pass the long article's first image carries 1 under the R.string.Image
		// tag; the short article's single image is checked by its loaded drawable instead.
		assertEquals(1, content.getChildAt(1).getTag(R.string.Image));
		content.setContent("短文" + image);
		ImageView shortImage = (ImageView) content.getChildAt(1);
		waitFor(() -> shortImage.getDrawable() != null);
	}

	@Test
	public void newsDetailShowsTitleDateTextImagesAndEmojiAndAnImageOpensTheViewer() throws Exception {
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("newsId", 2L)).setup().get();
		waitFor(() -> text(detail, R.id.title_tv).equals("控油小知识（2）"));
		// The stub's base time in seconds plus two days, matching id 2, times 1000 for
		// milliseconds, formatted by DateUtil.
		assertEquals(DateUtil.getYMDStr((1765000000L + 2 * 86400) * 1000), text(detail, R.id.time_tv));
		ImgTxtView content = (ImgTxtView) detail.findViewById(R.id.content_tv);
		// The content splits into text, image, text, and the emoji in the first paragraph becomes
		// one ImageSpan.
		assertEquals(3, content.getChildCount());
		TextView first = (TextView) content.getChildAt(0);
		assertEquals("控油是日常护肤的重要一环😀。", first.getText().toString());
		assertEquals(1, ((Spanned) first.getText()).getSpans(0, first.length(), ImageSpan.class).length);
		assertEquals("坚持正确的方法，肌肤会更健康。", ((TextView) content.getChildAt(2)).getText().toString());

		ImageView image = (ImageView) content.getChildAt(1);
		idle(0);
		// After layout the image's right edge sits on the content's right padding edge.
		assertEquals(content.getWidth() - content.getPaddingRight(), image.getRight());
		image.performClick();
		ImageActivity viewer = next(detail);
		assertEquals(server.url() + "images/news.png", viewer.getIntent().getStringExtra("url"));
	}

	@Test
	public void imageViewerShowsARemoteImageAndSavesItToTheGallery() throws Exception {
		// The viewer loads the 64-pixel-wide remote picture; the right button and the confirm
		// dialog save it, and the gallery gets one non-empty entry.
		HostMediaStore gallery = hostMediaStore();
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class,
				new Intent().putExtra("url", server.url() + "images/news.png")).setup().get();
		waitFor(() -> bitmapWidth(viewer, R.id.custom_iv) == 64);
		click(viewer, R.id.right);
		touch(dialog().findViewById(R.id.dialog_done));
		waitFor(() -> "保存成功".equals(toast()));
		assertEquals(1, gallery.saved.size());
		assertTrue(gallery.saved.get(0).length() > 0);
	}

	@Test
	public void imageViewerReadsALocalNameFromTheTempFolder() throws Exception {
		// A bare file name is read from the temp folder, so the picture is copied there first; it
		// shows without waiting, and a tap closes the viewer.
		Files.copy(new File("stubs/server/images/product_oil.png").toPath(),
				new File(WSApplication.getTempDataPath() + "local.png").toPath());
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("url", "local.png")).setup().get();
		assertEquals(64, bitmapWidth(viewer, R.id.custom_iv));
		click(viewer, R.id.custom_iv);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void productCardOpensProductDetail() throws Exception {
		// One series holding one product, passed as the list string the recommendation screen
		// reads.
		String series = "[{\"suitname\":\"补水保湿系列\",\"list\":[{\"id\":1,\"title\":\"保湿精华水\",\"faceimg\":\"product_water.png\"}]}]";
		TestWORecommandActivity recommend = Robolectric.buildActivity(TestWORecommandActivity.class,
				new Intent().putExtra("listString", series)).setup().get();
		// The first card opens the product detail, which loads title, price, profile text and
		// picture from the server.
		click(recommend, R.id.rll1);
		ProductDetailActivity product = next(recommend);
		waitFor(() -> text(product, R.id.title_tv).equals("保湿精华水"));
		assertEquals("价格：128元", text(product, R.id.price_tv));
		ImgTxtView profile = (ImgTxtView) product.findViewById(R.id.content_tv);
		assertEquals("深层补水\n适合干燥肌肤", ((TextView) profile.getChildAt(0)).getText().toString());
		waitFor(() -> bitmapWidth(product, R.id.image) > 0);
	}
}
