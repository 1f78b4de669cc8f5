package com.melmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.melmevia.stub.ShopServer;
import com.melmevia.ui.ActivityLuckyBuy;
import com.melmevia.ui.ActivitySplash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command (README "Start the app"): starts the app as a phone does, under Robolectric,
 * against the shop API stand-in, and shows its main screen as text and as a PNG screenshot.
 * Not a test: its name keeps it out of `mvn test`; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @BeforeClass
    public static void startShopServer() {
        System.setProperty("melmevia.api.domain", ShopServer.start().baseUrl());
        System.out.println("Shop API stand-in at " + System.getProperty("melmevia.api.domain"));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());   // MAIN + LAUNCHER
        System.out.println("Launcher intent opens " + launcher.getComponent().getShortClassName());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();

        // The user's Allow on the splash's permission prompt, delivered as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        shadowOf(splash).getNextStartedActivity();   // the system's prompt, answered here
        System.out.println("Splash asks for " + Arrays.toString(asked.requestedPermissions) + "; answered Allow");
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        Intent main = null;
        for (long end = System.currentTimeMillis() + 20000; main == null && System.currentTimeMillis() < end; ) {
            runMainLooper(50);
            main = shadowOf(splash).getNextStartedActivity();
        }
        if (main == null)
            throw new AssertionError("the splash opened no screen within 20 s");
        System.out.println("Splash starts " + main.getComponent().getShortClassName() + " with page " + main.getIntExtra("page", -1));

        Activity screen = Robolectric.buildActivity(ActivityLuckyBuy.class, main).setup().get();
        for (int i = 0; i < 60; i++)
            runMainLooper(50);

        // The screen drawn into a bitmap; the canvas notes each text as it is drawn.
        View decor = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        TextNotingCanvas canvas = new TextNotingCanvas(shot);
        decor.draw(canvas);
        System.out.println("Texts on " + screen.getClass().getSimpleName() + ":");
        for (String line : canvas.lines.values())
            System.out.println("  " + line);
        File png = new File(buildDir(), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot (" + shot.getWidth() + "x" + shot.getHeight() + "): " + png.getAbsolutePath());
    }

    /** Texts views draw, as drawn: runs at one height on screen are joined into one line. */
    private static class TextNotingCanvas extends Canvas {
        final Map<String, String> lines = new LinkedHashMap<>();

        TextNotingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        /** Notes a run unless it lies wholly outside the clip (e.g. a marquee's ghost copy). */
        private void note(CharSequence text, float x, float y, Paint paint) {
            String t = text.toString().trim();
            if (t.isEmpty() || quickReject(x, y + paint.ascent(), x + paint.measureText(text.toString()), y + paint.descent()))
                return;
            float[] at = {x, y};
            getMatrix().mapPoints(at);
            lines.merge(String.valueOf(Math.round(at[1])), t, (a, b) -> a + "  " + b);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            note(text, x, y, paint);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            note(text.substring(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            note(text.subSequence(start, end), x, y, paint);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            note(new String(text, index, count), x, y, paint);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            note(text.subSequence(start, end), x, y, paint);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            note(new String(text, index, count), x, y, paint);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }
    }

    /** The app's clock keeps pace with the real one while the app's own threads work. */
    private static void runMainLooper(long pauseMillis) throws InterruptedException {
        Thread.sleep(pauseMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pauseMillis));
    }

    /** The Maven build dir, where the build put the resource apk named in test_config.properties. */
    private static File buildDir() throws Exception {
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }
}
