package com.solberen.android.easyapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in back end, then the app from its launcher, as a user
 * starts it; the screen goes to target/start.png. A "rootDirectoryPath" system property starts
 * the app from that folder instead of the shipped assets. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartExample extends AppTestSupport {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent();
        if (System.getProperty("rootDirectoryPath") != null) {
            launcher.putExtra("rootDirectoryPath", System.getProperty("rootDirectoryPath"));
        }
        Activity screen = launch(launcher, Activity.class);
        waitUntil("the first screen to settle", () -> {
            Thread.sleep(100);
            return true;
        });
        for (int i = 0; i < 30; i++) {
            waitUntil("a moment", () -> true);
            Thread.sleep(50);
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }
}
