/*
 * Opens the app from its launcher with permissions granted (the true argument to startApp) and
 * reports what the reached screen shows. It prints the service address, the screen's class name
 * and every visible text, then saves a PNG of the window. printTexts walks the view tree depth
 * first from the decor view, so the texts print in layout order.
 */
package com.talmelia.hospital;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import scheme.service.SchemeService;

/**
 * The start command (README): the launcher against the stand-in service, permissions allowed; prints the
 * texts on the screen it reaches and writes target/start-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        System.out.println("Scheme service (stand-in): " + SchemeService.url());
        Activity screen = startApp(true);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and drawing the root onto a Canvas over
        // it captures the whole window; PNG is lossless, so the quality of 100 is ignored.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view returns before its children are visited, so a whole invisible
        // subtree prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint in parentheses: an empty field hinted Password
            // prints (Password). A view with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            if (shown.isEmpty() && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        // A TextView that is not a ViewGroup ends the recursion here.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
