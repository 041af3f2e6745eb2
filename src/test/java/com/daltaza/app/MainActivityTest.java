package com.daltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
