package com.daltaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, which stands in for the phone: the launcher activity is looked
 * up from the manifest, started, and the main looper runs past the 1.5 s remote attempt.
 * Run it with: mvn test -Dtest=Start -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** Starts the app's launcher activity as a phone's launcher does. */
  static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
    Context c = RuntimeEnvironment.getApplication();
    // Resolves the launcher activity from the manifest; this is null, and the next line throws, if
    // none is declared.
    Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    Class<? extends Activity> a =
        Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() drives create, start, resume and visible, as a real launch would.
    return Robolectric.buildActivity(a, i).setup();
  }

  /** Runs the main looper for the given time, as it would on the phone. */
  static void idle(long ms) {
    // Advances the paused looper clock and runs only tasks due within that window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void run() throws Exception {
    launch();
    // 1500 ms is just enough to reach the remote attempt.
    idle(1500);
  }
}
