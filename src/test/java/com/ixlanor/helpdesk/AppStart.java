/*
 * Boots the app against the stub server the way the launcher would and records what appears. It
 * starts MainActivity, and if that activity finishes itself straight away, it follows the
 * LoginActivity it started instead. It then prints every visible text of the resumed screen and
 * renders the window into a PNG.
 */
package com.ixlanor.helpdesk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixlanor.helpdesk.view.activity.LoginActivity;
import com.ixlanor.helpdesk.view.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): stubs/server up, the app pointed at it, the manifest's launcher started as
 * the host starts it; prints the texts of the screen that is then resumed and writes its
 * screenshot. Not a test: its name keeps it out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("stubs/server at " + server.getUrl());
        // setup runs create, start and resume, as a launch does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A finishing MainActivity has handed off to another screen; follow asserts that the
        // activity it started is LoginActivity.
        Activity resumed = main.isFinishing() ? follow(main, LoginActivity.class) : main;
        View root = resumed.getWindow().getDecorView();
        System.out.println("resumed: " + resumed.getClass().getName());
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
        // The window size comes from the test qualifiers: a 360 by 640 dp screen at xhdpi's factor
        // of two is 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode is what makes this call draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/screenshots/start.png");
        // Creates target/screenshots under the working directory if it is missing.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false if encoding fails, which fails the run.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out);
    }
}
