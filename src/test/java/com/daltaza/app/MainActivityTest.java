/*
 * Robolectric tests drive the launcher activity through Start.launch() and inspect the single
 * WebView it shows, through Robolectric's WebView shadow, and check its log, toasts and download
 * requests. Start.idle advances the main looper, and the tests use it to time the delayed switch
 * from the bundled page to the configured URL. The Robolectric log and toast records are what most
 * assertions read. The uncaught-exception test replaces the JVM-wide default handler and puts the
 * earlier one back in a finally block, so later tests see the usual default.
 */
package com.daltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

  /**
   * Assertions compare these exact strings with getLastLoadedUrl, so a trailing slash or a changed
   * scheme makes them fail.
   */
  private static final String LOCAL = "file:///android_asset/site/index.html";
  private static final String REMOTE = "http://localhost:8080/";

  /**
   * The WebView must be the first child of the content frame; any other view there makes the cast
   * throw ClassCastException.
   */
  private static WebView webView(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Each entry under the app's log tag is checked for a substring, so callers can pass only part
   * of a message.
   */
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
    // Idling 1499 ms and then 1 ms more fixes the switch to the configured URL at exactly 1500 ms
    // after setup.
    Start.idle(1499);
    assertEquals(LOCAL, shadowOf(wv).getLastLoadedUrl());
    Start.idle(1);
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
  public void remoteErrorFallsBackOnceToBundledPage() throws Exception {
    Activity a = Start.launch().get();
    WebView wv = webView(a);
    WebViewClient client = shadowOf(wv).getWebViewClient();
    // A null request still returns false, so the WebView handles every navigation itself.
    assertFalse(client.shouldOverrideUrlLoading(wv, (WebResourceRequest) null));
    Start.idle(1500);
    // An error reported for the bundled URL once the remote page is loaded leaves the remote page
    // in place.
    client.onReceivedError(wv, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", LOCAL);
    assertEquals(REMOTE, shadowOf(wv).getLastLoadedUrl());
    // A failed subresource under the remote URL (app.js here) is enough to reload the bundled page
    // and show one toast.
    client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "refused", REMOTE + "app.js");
    assertEquals(LOCAL, shadowOf(wv).getLastLoadedUrl());
    assertEquals("远程不可用，使用本地副本", ShadowToast.getTextOfLatestToast());
    // After a manual reload of the remote URL, a second error loads nothing else and shows no
    // toast, so the fallback happens once per activity.
    wv.loadUrl(REMOTE);
    client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "refused", REMOTE);
    assertEquals(REMOTE, shadowOf(wv).getLastLoadedUrl());
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void downloadIsQueuedOrReportedAsFailed() throws Exception {
    Activity a = Start.launch().get();
    DownloadListener listener = shadowOf(webView(a)).getDownloadListener();
    ShadowDownloadManager dm =
        shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    listener.onDownloadStart("https://example.test/get?id=1", "ua",
        "attachment; filename=\"notes.pdf\"", "application/pdf", 10);
    ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
    assertEquals("notes.pdf", req.getTitle().toString());
    assertEquals("HOLLOW ARCHIVE 下载", req.getDescription().toString());
    assertEquals("application/pdf", req.getMimeType().toString());
    assertTrue(req.getDestination().getPath().endsWith("/Download/DaltaZa/notes.pdf"));
    assertEquals("已加入下载：notes.pdf", ShadowToast.getTextOfLatestToast());

    // The ftp URL fails before anything is queued, so the request count stays at 1 from the first
    // download.
    listener.onDownloadStart("ftp://example.test/notes.pdf", "ua", null, "application/pdf", 10);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败："));
    assertEquals(1, dm.getRequestCount());
  }

  @Test
  public void downloadWithoutDownloadManagerIsReportedAsFailed() throws Exception {
    // Once the service is removed, getSystemService returns null for it, which must lead to the
    // failure toast and not a crash.
    Activity a = Start.launch().get();
    ((ShadowContextImpl) Shadow.extract(a.getBaseContext()))
        .removeSystemService(Context.DOWNLOAD_SERVICE);
    shadowOf(webView(a)).getDownloadListener().onDownloadStart(
        "https://example.test/notes.pdf", "ua", null, "application/pdf", 10);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败："));
  }

  @Test
  public void backGoesThroughPageHistoryThenFinishes() throws Exception {
    Activity a = Start.launch().get();
    WebView wv = webView(a);
    shadowOf(wv).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(wv).setCanGoBack(false);
    a.onBackPressed();
    // The count staying at 1 shows that goBack is skipped when there is no history; the press
    // finishes the activity instead.
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    assertTrue(a.isFinishing());
  }

  @Test
  public void uncaughtExceptionIsLoggedToastedOnceAndHandedOn() throws Exception {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    // A one-slot array lets the lambda record the throwable it receives.
    Throwable[] handedOn = new Throwable[1];
    Thread.UncaughtExceptionHandler before = (t, e) -> handedOn[0] = e;
    Thread.setDefaultUncaughtExceptionHandler(before);
    try {
      ActivityController<? extends Activity> c = Start.launch();
      // After recreate a second activity instance exists; one toast and the exact throwable
      // reaching the earlier handler show the handlers do not stack.
      c.recreate();
      RuntimeException boom = new RuntimeException("boom");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
      assertTrue(logged("crashed"));
      assertEquals("应用崩溃：boom", ShadowToast.getTextOfLatestToast());
      assertEquals(1, ShadowToast.shownToastCount());
      assertSame(boom, handedOn[0]);
      c.destroy();
      // Destroying the activity must put back the handler that was installed before launch.
      assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    } finally {
      // The default handler is process-wide, so it is restored here even when an assertion fails.
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  @Test
  public void destroyDestroysWebViewAndSkipsRemoteAttempt() throws Exception {
    ActivityController<? extends Activity> c = Start.launch();
    WebView wv = webView(c.get());
    c.destroy();
    assertTrue(shadowOf(wv).wasDestroyCalled());
    // The looper runs past the 1500 ms delay after destroy, so a pending remote load that was not
    // cancelled would show up in the URL or the log.
    Start.idle(1500);
    assertEquals(LOCAL, shadowOf(wv).getLastLoadedUrl());
    assertFalse(logged("attempted remote"));
    assertFalse(logged("remote load failed"));
  }
}
