/*
 * Smoke-runs the app from its launcher entry. It resolves the manifest's launcher intent, builds
 * that activity through Robolectric, and keeps idling the main looper until a dialog other than
 * the loading WaitDialog is up. It then draws the window's decor view into a bitmap saved as
 * target/screen.png. Finally it walks the view tree printing the visible texts, first the
 * activity's and then each showing dialog's. The test fails if there is no launcher activity, or
 * if a WaitDialog is still showing at the end.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tutk.kalay.dialog.WaitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the manifest's launcher activity, idles it, writes target/screen.png and
 * prints the texts on screen (the activity's, then those of the dialogs it shows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // The class name comes from the manifest, so the cast cannot be checked; hence the
        // suppression on the method.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the licence check answers on its own thread, after the loading dialog shows
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() instanceof WaitDialog); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a decor view that was never laid out
        // still gets a 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs in NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out.getAbsolutePath());
        printTexts(decor);
        // getShownDialogs also keeps dismissed dialogs, so isShowing limits the check and printing
        // to those still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                assertFalse("the loading dialog is left open", dialog instanceof WaitDialog);
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so returning here also skips its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
