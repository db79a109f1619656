/*
 * Launches the app the way a device's launcher does, by resolving the package's launch intent. It
 * then reports what appears: the activity shown, any activity it is about to start, every visible
 * non-empty text, and a PNG screenshot written to target/start.png. Native graphics mode is what
 * makes drawing the decor view into a bitmap produce real pixels.
 */
package com.bridevia.finelocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device's launcher does (README): not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppBase {

    @Test
    public void start() throws Exception {
        // The stub server and the permissions are set up before the activity, so its setup runs
        // against them.
        Stub.start();
        installPermissions();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        waitFor(() -> true);
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("showing: " + activity.getClass().getSimpleName() + (next == null ? "" : " (starting " + next.getComponent().getShortClassName() + ")"));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Walks the view tree depth first and prints each TextView's text; a view that is not VISIBLE
     * is skipped along with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
