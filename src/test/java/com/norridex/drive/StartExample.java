package com.norridex.drive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (mvn test skips it): launches the manifest's launcher activity in
 * Robolectric against the gateway stand-in, follows the screens it opens as a device would, then
 * prints the activity in front and the texts it shows and saves a screenshot of it to
 * target/start.png. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("Gateway stand-in at " + TestSupport.startGateway().url());
        TestSupport.rebindApi();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        ActivityController<? extends Activity> front = null;
        // At most five screens are followed, so two screens that open each other cannot loop
        // forever.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            System.out.println("Starting " + intent.getComponent().getShortClassName());
            if (front != null) {
                // Behind the new screen, as on a device.
                front.pause().stop();
            }
            // Each screen is built from the intent that started it, so its extras reach it.
            front = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // Lets answers of the gateway stand-in arrive.
            for (int i = 0; i < 25; i++) {
                // 25 rounds of 20 ms, about half a second per screen.
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // The screen started last comes out on top; Robolectric hands it back first.
            intent = shadowOf(app).getNextStartedActivity();
            // These are only printed. Only the first intent handed back is followed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("Started, now behind: " + next.getComponent().getShortClassName());
            }
        }

        Activity activity = front.get();
        System.out.println("In front: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // Quality 100 is ignored for PNG, which is lossless. NATIVE graphics mode is what
            // gives real pixels to save.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView with no text prints its hint in brackets, so an empty field shows as
            // [hint].
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
