/*
 * Launches the app's launcher activity under Robolectric and saves its rendered screen as a PNG.
 * main runs the single Session.run test through JUnit, so the Robolectric runner can set up the
 * Android environment. It then prints any failure traces and exits with 0 on success, 1 otherwise.
 */
package com.almero.app.beta.todo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric, the Android host here: launches the manifest's launcher activity
 * and writes a PNG of its screen (the path in the first argument, else target/screen.png).
 */
public class Start {

    /**
     * Static so that main can set it before JUnit creates the Session instance that writes the
     * file.
     */
    static String sOutput = "target/screen.png";

    public static void main(String[] args) {
        if (args.length > 0) sOutput = args[0];
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(result.wasSuccessful() ? "screen written to " + sOutput : "start failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels. The qualifiers give a 360 by 640 dp
     * screen at xhdpi, two pixels per dp.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {
        @Test
        public void run() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(TestSupport.context().getPackageName());
            // get(0) takes the first launcher match; if the manifest declares none, it throws and
            // the run fails.
            ResolveInfo info = TestSupport.context().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            Class<? extends Activity> activityClass =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            TestSupport.runBackgroundInline();
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            TestSupport.idle();
            View root = activity.getWindow().getDecorView();
            // The decor view's size comes from the layout done during setup and idle; a zero width
            // or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(sOutput)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
