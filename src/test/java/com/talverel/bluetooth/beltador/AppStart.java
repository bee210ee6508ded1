/*
 * Brings the app up under Robolectric the way a device launch would and reports what ends up on
 * screen. The androidx startup provider runs first. Then the launcher activity is built and each
 * activity it starts is followed in turn, with the main looper advanced between them so delayed
 * transitions fire. The last activity's visible texts are printed and its window is drawn into a
 * PNG.
 */
package com.talverel.bluetooth.beltador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.startup.InitializationProvider;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: brings the app up in Robolectric as Android does (the Application from the manifest,
 * then the launcher activity, following each screen it opens, the main looper idled past the
 * splash timers), prints the activity in front and the texts on screen, and writes
 * target/start.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {
  @Test
  public void start() throws Exception {
    // The authority is the package name plus ".androidx-startup", the one the startup library's
    // provider uses, so its initializers run before any activity, as on a device.
    Robolectric.buildContentProvider(InitializationProvider.class)
        .create("com.talverel.bluetooth.beltador.androidx-startup");
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity front = null;
    // Stops when a screen starts nothing else, or after five screens, so a cycle of activities
    // cannot loop forever.
    for (int screens = 0; intent != null && screens < 5; screens++) {
      front = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
          .asSubclass(Activity.class), intent).setup().get();
      // Advances the paused main looper's clock by ten seconds, running every task posted with a
      // delay up to then, such as splash timers.
      ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
      // Returns and consumes the next intent the activity started, or null when there is none,
      // which ends the loop.
      intent = shadowOf(front).getNextStartedActivity();
    }
    System.out.println("Activity in front: " + front.getClass().getName());
    View root = front.getWindow().getDecorView();
    printTexts(root);
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start.png")) {
      // PNG is lossless, so the quality of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/start.png");
  }

  private static void printTexts(View view) {
    // A hidden or gone view is skipped together with all its children.
    if (view.getVisibility() != View.VISIBLE) return;
    // Any TextView subclass, such as a Button, counts; empty texts are left out.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
