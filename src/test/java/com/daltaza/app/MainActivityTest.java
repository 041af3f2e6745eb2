package com.daltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String LOCAL = "file:///android_asset/site/index.html";
  private static final String REMOTE = "http://localhost:8080/";

  private static WebView webView(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static boolean logged(String text) {
    return ShadowLog.getLogsForTag("DaltaZa").stream().anyMatch(l -> l.msg.contains(text));
  }

  @Test
  public void launchShowsBundledPageThenTriesConfiguredUrl() throws Exception {
    WebView wv = webView(Start.launch().get());
    WebSettings s = wv.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    assertTrue(s.getUserAgentString().endsWith(" DaltaZaApp/1.0"));
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
    idle(1499);
    assertEquals(LOCAL, shadowOf(wv).getLastLoadedUrl());
    idle(1);
    assertEquals(REMOTE, shadowOf(wv).getLastLoadedUrl());
  }

  @Test
  public void launchHidesSystemBarsUntilSwiped() throws Exception {
    WindowInsetsController c = Start.launch().get().getWindow().getInsetsController();
    assertFalse(logged("fullscreen setup failed"));
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
    assertEquals(0, c.getSystemBarsAppearance()
        & (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS));
  }

  @Test
  public void consoleMessageIsLoggedWithSourceAndLine() throws Exception {
    WebView wv = webView(Start.launch().get());
    assertTrue(shadowOf(wv).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
        "hello", "file:///android_asset/site/app.js", 7, ConsoleMessage.MessageLevel.LOG)));
    assertTrue(logged("JS[LOG] hello (file:///android_asset/site/app.js:7)"));
  }

  @Test
  public void downloadWithoutDownloadManagerIsReportedAsFailed() throws Exception {
    Activity a = Start.launch().get();
    ((ShadowContextImpl) Shadow.extract(a.getBaseContext()))
        .removeSystemService(Context.DOWNLOAD_SERVICE);
    shadowOf(webView(a)).getDownloadListener().onDownloadStart(
        "https://example.test/notes.pdf", "ua", null, "application/pdf", 10);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败："));
  }
}
