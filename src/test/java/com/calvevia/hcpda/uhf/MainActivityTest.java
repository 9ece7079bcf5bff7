package com.calvevia.hcpda.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.ui.main.InventoryFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class MainActivityTest extends UhfTestBase {

    @Test
    public void startShowsSevenTabsAndConnects() {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(7, tabs.getTabCount());
        String[] titles = {"Inventory", "Settings", "Read", "Write", "Lock", "Locate", "Kill"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertTrue(UhfConnectionManager.get().isConnected());
        assertEquals("Success", latestToast());
        assertTrue(activity.getCurrentFragment() instanceof InventoryFragment);
    }
}
