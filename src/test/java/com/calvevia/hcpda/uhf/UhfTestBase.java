/*
 * Shared ground for the screen tests: each test gets a fresh copy of the sample field file (so tag
 * memory starts clean), launches MainActivity under Robolectric as the app starts, and tears it
 * down through onStop so the connection closes. Helpers drive the pages as a user would.
 */
package com.calvevia.hcpda.uhf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.core.UhfConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public abstract class UhfTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshField() throws IOException {
        useField("");
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @After
    public void closeActivity() throws Exception {
        if (controller != null) {
            closeScreen();
        }
        settle();
    }

    /** Points the stand-in at a new copy of stubs/field.txt with the given lines appended. */
    protected static File useField(String extraLines) throws IOException {
        File file = File.createTempFile("field", ".txt");
        file.deleteOnExit();
        String sample = new String(Files.readAllBytes(Paths.get("stubs/field.txt")), StandardCharsets.UTF_8);
        Files.write(file.toPath(), (sample + "\n" + extraLines + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("uhf.field", file.getPath());
        return file;
    }

    /** Starts MainActivity as the launcher does and waits for the reader connection. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> UhfConnectionManager.get().isConnected());
        settle();
        return activity;
    }

    /** Runs the main looper until the condition holds, background threads going on meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps the reader's worker busy, so later reader calls wait, until the latch is counted down. */
    protected static CountDownLatch holdWorker() {
        CountDownLatch hold = new CountDownLatch(1);
        AppExecutors.serial().execute(() -> {
            try {
                hold.await(8, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    /** Closes the screen as leaving the app does; after it the base has nothing left to close. */
    protected void closeScreen() {
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Lets queued reader calls finish and their results reach the main thread. */
    protected static void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                AppExecutors.serial().submit(() -> { }).get(8, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Switches the pager to a tab as tapping it would and returns that page. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T showPage(int position) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        return (V) activity.getCurrentFragment().requireView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void pressKey(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }
}
