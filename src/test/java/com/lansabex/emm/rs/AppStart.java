/*
 * Runs the app's launch inside Robolectric to look at the first screen, not to check behaviour. It
 * creates ERSService and registers its binder so the activity's bind reaches that instance, then
 * starts ERSActivity from the launcher intent and lets the main looper run. It then draws the
 * window into a PNG under target and prints the action bar title, the menu items, the service
 * state and every visible text, including the latest dialog's.
 */
package com.lansabex.emm.rs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansabex.emm.rs.activity.ERSActivity;
import com.lansabex.emm.rs.service.ERSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: not a test (surefire's default includes skip it, it asserts nothing).
 * Starts ERSActivity in Robolectric as the launcher would, with ERSService created and bound,
 * writes a screenshot of the window to target/app-start.png and prints the texts shown.
 * -Dappstart.samsung=true plays a Samsung device (Knox stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a JVM system property; Build.MANUFACTURER is set before
        // anything is built so every device check sees it.
        if (Boolean.getBoolean("appstart.samsung")) {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        }
        Application app = RuntimeEnvironment.getApplication();
        ERSService service = Robolectric.buildService(ERSService.class).create().get();
        Intent bind = new Intent(app, ERSService.class);
        // This must come before the activity is built, or the activity's bind would find no
        // service for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ERSService.class), service.onBind(bind));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ERSActivity activity = Robolectric.buildActivity(ERSActivity.class, launcher).setup().get();
        // Five 500 ms steps advance 2.5 s of looper time, so delayed messages posted during
        // startup run before the capture.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }

        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a decor that was never laid out still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        // The parent directory may not exist yet; the result of mkdirs is not checked, so a
        // failure shows up as an exception from the stream.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        System.out.println("== action bar title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : null));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // getOptionsMenu can return null when no menu was created, and the loop condition covers
        // that.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("== menu item: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
        System.out.println("== service state: " + service.State);
        System.out.println("== texts shown:");
        printTexts(decor);
        // Only the newest dialog is examined, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog " + dialog.getClass().getSimpleName() + ":");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text prints the hint instead, so an empty input field still shows what it
            // asks for; a missing hint prints as null.
            String text = tv.getText() + "";
            if (text.length() == 0) {
                text = "[hint] " + tv.getHint();
            }
            System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)") + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
