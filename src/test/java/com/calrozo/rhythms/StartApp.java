/*
 * Stands in for the system's task by keeping its own stack of ActivityControllers. The custom
 * runner starts the stub servers and publishes their address before Robolectric starts the
 * application. start() then opens the splash activity and loops: it opens each in-package intent
 * the app starts, pops finished activities and resumes the one beneath, or else steps the looper.
 * show() prints each opened screen's visible texts and renders its decor view to a numbered PNG.
 * The loop stops after QUIET_MS with no change, after MAX_RUN_MS overall, or when the stack is
 * empty.
 */
package com.calrozo.rhythms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrozo.rhythms.Screens.SplashScreenActivity;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.stubservers.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command, not a test: it launches the app the way the phone's launcher does, at
 * SplashScreenActivity, and plays the host's part only. It follows every activity that the app
 * starts itself, prints each screen's activity class and visible texts and saves a PNG of it
 * under target/screens/. It taps nothing. It runs only with -Dstart.app=true;
 * -Dstart.onboarded=true starts it as a user who has finished onboarding. Otherwise it is skipped
 * before Robolectric starts the app, so it loads nothing native beside the tests. It starts the
 * server stand-ins from stubs/ first and points the app's rhythms.servers setting at them.
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Simulated time the main looper advances per step. */
    private static final Duration STEP = Duration.ofMillis(100);
    /** The run ends after this much real time with no new screen. */
    private static final long QUIET_MS = 8000;
    /**
     * Hard cap of three minutes on the whole run, even if screens keep changing.
     */
    private static final long MAX_RUN_MS = 180000;

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        public void run(RunNotifier notifier) {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case. Otherwise the test is reported as ignored, and super.run, which would start
            // Robolectric, is never reached.
            if (!Boolean.getBoolean("start.app")) {
                notifier.fireTestIgnored(getDescription());
                return;
            }
            // The server stand-ins start before the app, which reads their address at start-up.
            try {
                StubServers servers = new StubServers(0, new File(StubServers.CONTENT_FOLDER),
                        String.valueOf(UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT));
                // The app finds the servers' address under Settings.SERVERS_PROPERTY. An
                // IOException while starting them aborts the run before the app starts.
                System.setProperty(Settings.SERVERS_PROPERTY, servers.getAddress());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            super.run(notifier);
        }
    }

    /**
     * The activity stack, bottom first, with top() as its last entry; only open() and close()
     * change it.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final File mScreensDir = new File("target/screens");
    /**
     * Counts screens in the order they are shown, and supplies the two-digit prefix of the PNG
     * names, for example 01-SplashScreenActivity.png.
     */
    private int mScreenCount = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] server stand-ins: " + System.getProperty(Settings.SERVERS_PROPERTY));
        // Reports external storage as mounted, so code that checks the storage state before using
        // it takes the mounted path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (Boolean.getBoolean("start.onboarded")) {
            app.getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", 0).edit()
                    .putBoolean("PARAM_IS_ONBOARDING_COMPLETED", true).commit();
        }
        mScreensDir.mkdirs();
        // Empties the folder left by an earlier run, so only this run's PNGs remain.
        for (File old : mScreensDir.listFiles()) {
            old.delete();
        }
        ShadowApplication shadowApp = shadowOf(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivity.class);
        open(launch);

        long start = System.currentTimeMillis();
        long lastChange = start;
        // lastChange is reset whenever a screen is opened, handed to the system or closed, so the
        // quiet period counts from the last such event.
        while (System.currentTimeMillis() - lastChange < QUIET_MS && System.currentTimeMillis() - start < MAX_RUN_MS) {
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null) {
                // Only intents with an explicit component in the app's own package are opened.
                // Others are printed, because nothing here resolves or runs them.
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    open(next);
                } else {
                    System.out.println("[start] the app hands an intent to the system: " + next);
                }
                lastChange = System.currentTimeMillis();
                // continue skips the looper step, so queued starts are handled one after another
                // before time moves on.
                continue;
            }
            if (mStack.isEmpty()) {
                break;
            }
            if (top().get().isFinishing()) {
                close(mStack.size() - 1);
                if (!mStack.isEmpty()) {
                    // The activity beneath was stopped when the finished one opened above it, so
                    // it comes back through restart and resume.
                    top().restart().resume();
                    System.out.println("[start] back to " + top().get().getClass().getName());
                }
                lastChange = System.currentTimeMillis();
                continue;
            }
            step();
        }
        if (mStack.isEmpty()) {
            System.out.println("[start] the app has no screen left");
        } else {
            System.out.println("[start] no new screen for " + QUIET_MS / 1000 + " s; the last one as it is now:");
            // Shows the top screen as it is now; this adds one more numbered screen and PNG.
            show(top().get());
        }
    }

    private ActivityController<? extends Activity> top() {
        return mStack.get(mStack.size() - 1);
    }

    /** Advances the main looper and gives the app's background threads real time to work. */
    private void step() throws InterruptedException {
        // Looper time and real time advance separately. idleFor moves simulated time by STEP and
        // runs the tasks due, and the sleep lets background threads do work they later post back.
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        Thread.sleep(20);
    }

    private void open(Intent intent) throws Exception {
        // Needs an explicit component, which start() checks for before each call. asSubclass
        // throws if the class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Standard launch mode: CLEAR_TOP finishes an earlier instance and everything above it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The search runs from the bottom, so the lowest instance of the class is closed along
            // with everything above it. A new instance is then created rather than reused.
            for (int i = 0; i < mStack.size(); i++) {
                if (mStack.get(i).get().getClass() == cls) {
                    while (mStack.size() > i) {
                        close(mStack.size() - 1);
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> previous = mStack.isEmpty() ? null : top();
        if (previous != null) {
            // The previous top is paused before the new activity is created, in the system's
            // order.
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // Like the system: an activity that finishes in onCreate is destroyed without being shown.
        if (controller.get().isFinishing()) {
            System.out.println("[start] " + cls.getName() + " finished in onCreate");
            // The activity is destroyed without being started. The previous one, which was only
            // paused, is resumed again and keeps its place on the stack.
            controller.destroy();
            if (previous != null) {
                previous.resume();
            }
            return;
        }
        // postCreate and visible() complete the launch, so the window is attached and can be
        // measured and drawn for the PNG.
        controller.start().postCreate(null).resume().visible();
        mStack.add(controller);
        if (previous != null) {
            // The previous activity is stopped only after the new one is visible. If it has called
            // finish() by then, it is also destroyed and removed from the stack.
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                mStack.remove(previous);
            }
        }
        // Five steps give the new screen 500 ms of looper time and at least 100 ms of real time to
        // lay out and load before it is captured.
        for (int i = 0; i < 5; i++) {
            step();
        }
        show(controller.get());
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        Activity activity = controller.get();
        // An already destroyed activity is only removed. Otherwise finish() is called first, so
        // isFinishing is true during the teardown callbacks.
        if (!activity.isDestroyed()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
            controller.pause().stop().destroy();
        }
    }

    private void show(Activity activity) {
        mScreenCount++;
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("[start] screen " + mScreenCount + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.print(texts);
        savePng(root, String.format("%02d-%s.png", mScreenCount, activity.getClass().getSimpleName()));
    }

    private void collectTexts(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // getGlobalVisibleRect is false for a text view clipped entirely off screen, so only texts
        // on screen are printed.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Each text is trimmed and its newlines become spaces, so every text takes exactly
                // one indented line.
                out.append("    ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private void savePng(View root, String name) {
        // A decor view that was never laid out has zero width or height, which createBitmap
        // rejects.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("    (no PNG: the screen has no size)");
            return;
        }
        File file = new File(mScreensDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("    PNG: " + file.getPath());
        } catch (Throwable e) {
            System.out.println("    (no PNG: " + e + ")");
        }
    }
}
