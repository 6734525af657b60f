/*
 * Launches one screen as a launcher would and shows its result: the screen property picks a
 * launcher activity from the manifest, which is set up before ScreenHost runs the services it
 * started. The main looper is then idled for about a second so results from other threads can
 * arrive. The window is measured at 480 by 800, its visible texts are printed and it is drawn into
 * a PNG.
 */
package com.draderen.onedirectiondailyoffical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app in its host, Robolectric, as the README says. It launches the screen
 * named by -Dscreen (Audio471013 by default) from the manifest's launcher entries, lets it load
 * its playlist, prints the texts on the screen and writes target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "Audio471013");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            // Matches the class name after a dot, so Audio471013 matches x.Audio471013 but not
            // x.MyAudio471013; if several match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen))
                intent = new Intent(launch).setClassName(app, info.activityInfo.name);
        }
        if (intent == null)
            throw new IllegalArgumentException("No launcher entry " + screen);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the screen's start-up
        // requests have been made before the services run.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ScreenHost.runStartedServices(app);
        // 50 rounds of idle and a 20 ms sleep, about one second in all; there is no condition to
        // wait on.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 480x800, the size of the bitmap it is
        // drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; FileOutputStream throws if target does not exist.
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown skips a text whose own visibility or an ancestor's is not VISIBLE.
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
