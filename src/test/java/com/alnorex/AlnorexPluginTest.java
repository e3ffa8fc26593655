/*
 * Robolectric tests that drive AlnorexPlugin through a throwaway activity set as
 * UnityPlayer.currentActivity, then read back what the plugin produced. That covers the Intents
 * the WeChat stub starts toward the package com.tencent.mm, the activity started for the web view,
 * cookies, and the lines the UnityPlayer stub logs under "Unity". setUp registers the WeChat app
 * id before each test. sentToWechat takes the next started Intent, checks its package and that id,
 * and returns null when nothing was started. The share tests then read the extras the stub copied
 * from the request.
 */
package com.alnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlnorexPluginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity game;
	private AlnorexPlugin plugin;

	@Before
	public void setUp()
	{
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// reachesUnity expects getActivity to return this activity, so the field has to be set
		// before the plugin is touched; it is static and is overwritten by every setUp.
		UnityPlayer.currentActivity = game;
		plugin = AlnorexPlugin.instance();
		// The WeChat stub copies the registered id into each Intent as "appid", which is what
		// sentToWechat checks.
		plugin.RegisterWeixinApi("wx-app");
	}

	private Intent sentToWechat()
	{
		// getNextStartedActivity consumes the Intent, and null means nothing was started since the
		// last call; the empty-text and missing-file cases rely on that.
		Intent intent = shadowOf(game).getNextStartedActivity();
		if (intent != null)
		{
			assertEquals("com.tencent.mm", intent.getPackage());
			assertEquals("wx-app", intent.getStringExtra("appid"));
		}
		return intent;
	}

	@Test
	public void reachesUnity()
	{
		assertSame(game, plugin.getActivity());

		plugin.UnitySendMessage("Game", "OnShared", "ok");

		// The UnityPlayer stub logs gameObject.methodName(message), so this string is the whole
		// message as the game would receive it.
		assertEquals("Game.OnShared(ok)", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void sharesTextAndSkipsEmptyText()
	{
		plugin.ShareToWechat(0, "title", "hello", null, null, 1);

		Intent intent = sentToWechat();
		assertEquals("text", intent.getStringExtra("mediaType"));
		assertEquals("hello", intent.getStringExtra("media"));
		assertEquals("hello", intent.getStringExtra("description"));
		assertEquals(1, intent.getIntExtra("scene", -1));
		// The transaction is expected to be the media type followed by digits, here "text" and
		// then a number.
		assertTrue(intent.getStringExtra("transaction").matches("text\\d+"));

		// Empty text is expected to send nothing, so no Intent reaches the shadow.
		plugin.ShareToWechat(0, "title", "", null, null, 1);
		assertNull(sentToWechat());
	}

	@Test
	public void sharesImagesWithThumbnailOnlyForLocalFiles() throws Exception
	{
		// The source is 300x200, yet the thumbnail checked below is 150x150, so it is not the
		// image scaled by one factor, which would give 150x100.
		File png = folder.newFile("shot.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		plugin.ShareToWechat(1, null, null, null, png.getPath(), 0);
		Intent local = sentToWechat();
		assertEquals(png.getPath(), local.getStringExtra("media"));
		byte[] thumb = local.getByteArrayExtra("thumbData");
		Bitmap thumbBmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		assertEquals(150, thumbBmp.getWidth());
		assertEquals(150, thumbBmp.getHeight());

		// A path to a file that was never created is expected to send nothing.
		plugin.ShareToWechat(1, null, null, null, new File(folder.getRoot(), "missing.png").getPath(), 0);
		assertNull(sentToWechat());

		// A URL passed as the image goes out unchanged as the media, with no thumbnail bytes.
		plugin.ShareToWechat(1, null, null, null, "http://example.com/a.png", 0);
		Intent remote = sentToWechat();
		assertEquals("http://example.com/a.png", remote.getStringExtra("media"));
		assertNull(remote.getByteArrayExtra("thumbData"));
	}

	@Test
	public void sharesMusicVideoAndWebpageByImageUrl()
	{
		// Types 2, 3 and 4 map to music, video and webpage in that order. The media must equal the
		// fifth argument, so the fourth is expected to be ignored for these types.
		String[] mediaTypes = { "music", "video", "webpage" };
		for (int type = 2; type <= 4; type++)
		{
			plugin.ShareToWechat(type, "Title", "Text", "http://ignored", "http://example.com/m" + type, 2);

			Intent intent = sentToWechat();
			assertEquals(mediaTypes[type - 2], intent.getStringExtra("mediaType"));
			assertEquals("http://example.com/m" + type, intent.getStringExtra("media"));
			assertEquals("Title", intent.getStringExtra("title"));
			assertEquals("Text", intent.getStringExtra("description"));
		}
	}

	@Test
	public void sharesLink()
	{
		plugin.ShareToWechat2("Title", "Text", "http://example.com/page", 1);

		Intent intent = sentToWechat();
		assertEquals("webpage", intent.getStringExtra("mediaType"));
		assertEquals("http://example.com/page", intent.getStringExtra("media"));
		assertEquals("Title", intent.getStringExtra("title"));
		// Unlike ShareToWechat, the transaction here is expected to be digits only, with no type
		// prefix.
		assertTrue(intent.getStringExtra("transaction").matches("\\d+"));
	}

	@Test
	public void opensWebPage()
	{
		plugin.StartWebView(1, "http://example.com/login");

		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// Building the activity from the started Intent runs onCreate, which loads the "url" extra
		// into the WebView that becomes the content view.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(page).getContentView();
		assertEquals("http://example.com/login", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void logoutClearsCookies()
	{
		CookieManager.getInstance().setCookie("http://example.com", "session=1");

		plugin.Logout(1);

		// Logout is expected to clear the cookies the CookieManager holds for the site.
		assertNull(CookieManager.getInstance().getCookie("http://example.com"));
	}
}
