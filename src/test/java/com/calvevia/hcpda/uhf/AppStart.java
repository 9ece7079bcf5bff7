/*
 * README's start command (mvn -Pstart test): Robolectric, the app's host here, launches
 * MainActivity against the reader stand-in with the sample field file (stubs/field.txt), waits for
 * the connection and prints what the screen shows. The test run leaves it out.
 */
package com.calvevia.hcpda.uhf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        // A device has shared storage; Robolectric's environment starts without it.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup() takes the activity through create, start and resume, so the connection starts
        // just as it would on launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 500 times, roughly five seconds, running pending main-looper tasks on each
        // pass so the connection's posted callbacks can run; it stops as soon as the manager
        // reports connected.
        for (int i = 0; i < 500 && !UhfConnectionManager.get().isConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final pause and idle let anything posted after the connection reach the screen before
        // it is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is wrapped in brackets, for example "Tabs: [A] B".
            titles.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println(titles);
        Fragment page = activity.getCurrentFragment();
        StringBuilder texts = new StringBuilder("Page:");
        collectTexts(page.getView(), texts);
        System.out.println(texts);
        System.out.println("Connected: " + UhfConnectionManager.get().isConnected());
        // Prints only the most recent toast, or null if none was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with their whole subtree, so only text the
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out so the line lists only text that is actually shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
