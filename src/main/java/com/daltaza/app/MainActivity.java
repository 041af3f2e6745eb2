package com.daltaza.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {

  private static final String TAG = "DaltaZa";

  private WebView wv;
  private String remoteUrl;
  private boolean fellBack = false;
  private Thread.UncaughtExceptionHandler prevHandler, crashHandler;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Catch everything we can before WebView even exists. If something throws here we
    // still want to see a toast instead of "闪退".
    prevHandler = Thread.getDefaultUncaughtExceptionHandler();
    // The lambda holds this activity until onDestroy puts the previous handler back, so a
    // recreated activity chains to that one and not to this.
    Thread.setDefaultUncaughtExceptionHandler(crashHandler = (t, e) -> {
      try { android.util.Log.e(TAG, "UNC " + t.getName() + " crashed", e); } catch (Throwable ignore) {}
      try { Toast.makeText(this, "应用崩溃：" + e.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
      // Chaining to the previous handler keeps the normal crash and termination path. The log and
      // toast above are best effort only and must not swallow the crash.
      if (prevHandler != null) prevHandler.uncaughtException(t, e);
    });

    try {
      Window w = getWindow();
      if (w != null) {
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Asking the decor view creates it first; the window's own getInsetsController() needs it.
          WindowInsetsController c = w.getDecorView().getWindowInsetsController();
          if (c != null) {
            // A mask with a zero value clears the light-bar flags, so bar icons are drawn light
            // over transparent bars.
            c.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
              | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            // Swipe-to-show lets the user reveal the bars briefly. They hide again automatically.
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          }
        } else {
          View dv = w.getDecorView();
          if (dv != null) dv.setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
      }
    } catch (Throwable e) {
      android.util.Log.w(TAG, "fullscreen setup failed", e);
    }

    try {
      remoteUrl = readRemoteUrl();
      android.util.Log.i(TAG, "remoteUrl=" + remoteUrl);
    } catch (Throwable e) {
      android.util.Log.w(TAG, "readRemoteUrl failed", e);
      remoteUrl = null;
    }

    try {
      WebView web = new WebView(this);
      WebSettings s = web.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setDatabaseEnabled(true);
      s.setCacheMode(WebSettings.LOAD_DEFAULT);
      s.setUseWideViewPort(true);
      s.setLoadWithOverviewMode(true);
      s.setSupportZoom(false);
      s.setBuiltInZoomControls(false);
      s.setDisplayZoomControls(false);
      s.setMediaPlaybackRequiresUserGesture(false);
      s.setAllowFileAccess(true);
      s.setAllowContentAccess(true);
      // https 页面里不加载 http 资源
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      s.setUserAgentString(s.getUserAgentString() + " DaltaZaApp/1.0");

      // 把页面 console 输出打到 logcat
      web.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
          try {
            // Logged as "JS[LEVEL] message (source:line)".
            android.util.Log.i(TAG, "JS[" + cm.messageLevel() + "] "
                + cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
          } catch (Throwable ignore) {}
          // Returning true marks the message as handled, so WebView does not log it again itself.
          return true;
        }
      });

      // 把可下载的 URL 交给 DownloadManager
      web.setDownloadListener((url, ua, cd, mime, len) -> {
        try {
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
          if (mime != null) req.setMimeType(mime);
          String fn = URLUtil.guessFileName(url, cd, mime);
          req.setTitle(fn);
          req.setDescription("HOLLOW ARCHIVE 下载");
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // The file goes under Download/DaltaZa. A name clash follows DownloadManager's own
          // rules.
          req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DaltaZa/" + fn);
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          // A missing service goes to the failure toast below, never to the queued one.
          if (dm == null) throw new IllegalStateException("DownloadManager unavailable");
          dm.enqueue(req);
          Toast.makeText(this, "已加入下载：" + fn, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
          android.util.Log.e(TAG, "download failed", e);
          Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      });

      web.setWebViewClient(new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, int code, String msg, String failUrl) {
          android.util.Log.w(TAG, "Error " + code + " " + msg + " " + failUrl);
          // fellBack makes the fallback happen at most once. A second remote error after switching
          // to local is ignored.
          if (fellBack || remoteUrl == null || remoteUrl.isEmpty()) return;
          // Only failures under the remote URL trigger the fallback. Errors from the bundled local
          // pages never reload them in a loop.
          if (failUrl.startsWith(remoteUrl)) {
            fellBack = true;
            android.util.Log.i(TAG, "fallback to local assets");
            Toast.makeText(MainActivity.this, "远程不可用，使用本地副本", Toast.LENGTH_SHORT).show();
            view.loadUrl("file:///android_asset/site/index.html");
          }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
          // False lets the WebView itself open every link, so navigation never leaves the app.
          return false;
        }
      });

      setContentView(web);
      wv = web;
      android.util.Log.i(TAG, "WebView attached");
    } catch (Throwable e) {
      android.util.Log.e(TAG, "WebView setup failed", e);
      Toast.makeText(this, "WebView 初始化失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
      // With no WebView there is nothing to show, so the activity closes. The remaining steps
      // assume wv is set.
      finish();
      return;
    }

    // 永远先加载本地 —— 保证第一次打开也不会看白屏。
    // 远程 URL 只在 1.5 秒后再尝试一次；能通就替换，不能通就留着本地。
    try {
      wv.loadUrl("file:///android_asset/site/index.html");
      android.util.Log.i(TAG, "loaded local first");
    } catch (Throwable e) {
      android.util.Log.e(TAG, "local load failed", e);
    }
    if (remoteUrl != null && !remoteUrl.isEmpty()) {
      try {
        wv.postDelayed(() -> {
          // If the remote page already failed and fell back, the delayed attempt is skipped. The
          // null check covers the activity being destroyed before the 1.5 s delay ends.
          if (!fellBack && wv != null) {
            try {
              wv.loadUrl(remoteUrl);
              android.util.Log.i(TAG, "attempted remote: " + remoteUrl);
            } catch (Throwable e) {
              android.util.Log.e(TAG, "remote load failed", e);
            }
          }
        }, 1500);
      } catch (Throwable e) {
        android.util.Log.e(TAG, "postDelayed failed", e);
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (wv != null && wv.canGoBack()) wv.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    if (wv != null) {
      // destroy() is called before super.onDestroy(). Nulling wv makes pending posted work and
      // back presses see no view.
      try { wv.destroy(); } catch (Throwable e) { android.util.Log.e(TAG, "destroy", e); }
      wv = null;
    }
    // Only while ours is still the default, so a handler set after it is not dropped.
    if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler)
      Thread.setDefaultUncaughtExceptionHandler(prevHandler);
    super.onDestroy();
  }

  /** 读 assets/site/config.json 的 url 字段。JSON 格式不严谨的话用简单搜索取值即可。 */
  private String readRemoteUrl() {
    try (InputStream in = getAssets().open("site/config.json")) {
      // Read in chunks: InputStream.readAllBytes() exists only from API 33, below minSdk.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
      String json = out.toString("UTF-8");
      int i = json.indexOf("\"url\"");
      if (i < 0) return null;
      // Skips "url" with its quotes and the one character after it. From the field name, the search
      // lands on the next quote, which opens the value. A key with no string value makes this pick
      // up whatever quoted text follows.
      int open = json.indexOf('"', i + 6);
      int start = open + 1;
      int end = json.indexOf('"', start);
      // Checked only after start and end are computed. When open is -1, start is 0 and end may
      // still be found, so this test is what rejects the case.
      if (open < 0 || end < 0) return null;
      String u = json.substring(start, end).trim();
      // Surrounding spaces are removed. A blank value counts as no remote URL.
      return u.isEmpty() ? null : u;
    } catch (Throwable e) {
      android.util.Log.w(TAG, "config.json missing or invalid", e);
      return null;
    }
  }
}
