/*
 * Tests the locate page: a list scan that collects tag rows, binding names to EPCs and showing
 * them in item mode, and locating one tag from a row tap or a typed EPC. Row helpers lay out
 * rv_location before looking up a view holder. ticks() waits real time so the reader's background
 * work can deliver a batch, then advances the main looper 100 ms to run the locate tick, reading
 * the shown percent after each step. assertReaderIdle() replaces the inventory listener and fails
 * if any data arrives within 300 ms.
 */
package com.calvevia.hcpda.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calvevia.hcpda.uhf.ui.main.EpcBindStore;
import com.calvevia.hcpda.uhf.ui.main.MainPagerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationFragmentTest extends UhfTestBase {

    /**
     * First tag in the list, shown at -48 dBm when located.
     */
    private static final String EPC1 = "30340BDCA8461256D1415FBC";

    private void openPage() {
        launch();
        showPage(MainPagerAdapter.PAGE_LOCATION);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * A 480x800 layout so that view holders exist for the first rows.
     */
    private View row(int pos) {
        RecyclerView rv = view(R.id.rv_location);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String rowText(int pos, int id) {
        return ((TextView) row(pos).findViewById(id)).getText().toString();
    }

    private int rowCount() {
        return ((RecyclerView) view(R.id.rv_location)).getAdapter().getItemCount();
    }

    private void scanFourRows() {
        click(R.id.btLocStartStop);
        waitFor(() -> rowCount() == 4);
    }

    /**
     * Waits real time by polling the clock through waitFor, unlike idleFor, which moves only the
     * looper's clock.
     */
    private static void realWait(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs n locate ticks with a reader batch before each; returns the percents shown. */
    private int[] ticks(int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            // 130 ms of real time lets a batch arrive before the 100 ms looper step runs the tick.
            realWait(130);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            out[i] = Integer.parseInt(text(R.id.tvLocPercent).replace("%", ""));
        }
        return out;
    }

    private float bar() throws Exception {
        // Reads the bar view's private targetPercent field by reflection.
        java.lang.reflect.Field f = view(R.id.rssiBarView).getClass().getDeclaredField("targetPercent");
        f.setAccessible(true);
        return f.getFloat(view(R.id.rssiBarView));
    }

    private void assertReaderIdle() {
        settle();
        AtomicBoolean got = new AtomicBoolean();
        // With the listener replaced, any batch in the next 300 ms sets got; a stopped reader
        // sends none.
        UHFReader.getInstance().setOnInventoryDataListener(t -> got.set(true));
        realWait(300);
        assertFalse("reader still inventories", got.get());
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void listScanByKeyAndButtonCountsRowsAndClears() {
        openPage();
        pressKey(293);
        // Key 293 starts the list scan just as the button does.
        waitFor(() -> rowCount() == 4 && Integer.parseInt(text(R.id.tvLocCount)) >= 8);
        assertEquals("Stop", text(R.id.btLocStartStop));
        assertEquals("4", text(R.id.tvLocNumber));
        assertEquals(EPC1, rowText(0, R.id.tv_loc_epc));
        assertEquals("1", rowText(0, R.id.tv_loc_id));
        // In EPC mode the item-name line is hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_loc_item_name).getVisibility());

        click(R.id.btLocStartStop);
        assertEquals("Start", text(R.id.btLocStartStop));
        assertReaderIdle();
        click(R.id.btLocClear);
        assertEquals("0", text(R.id.tvLocCount));
        assertEquals("0", text(R.id.tvLocNumber));
        waitFor(() -> rowCount() == 0);
    }

    @Test
    public void bindNeedsNameThenShowsItInItemModeAndLocateTitle() {
        openPage();
        scanFourRows();
        click(R.id.btLocStartStop);
        click(R.id.bt_loc_mode_item);
        assertEquals("Item", text(R.id.tv_loc_header));
        // Item mode shows the bound name instead of the EPC, with "(not bound)" for rows that have
        // none.
        assertEquals("(not bound)", rowText(0, R.id.tv_loc_item_name));
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_loc_epc).getVisibility());

        row(0).findViewById(R.id.bt_loc_bind).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming with an empty name toasts and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a name", latestToast());
        assertTrue(dialog.isShowing());
        // Surrounding spaces are trimmed before saving, so both the stored and the shown name are
        // "Pallet A".
        findEdit(dialog.getWindow().getDecorView()).setText("  Pallet A ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Pallet A", EpcBindStore.getInstance(activity).getName(EPC1));
        assertEquals("Pallet A", rowText(0, R.id.tv_loc_item_name));
        assertEquals("(not bound)", rowText(1, R.id.tv_loc_item_name));

        // Tapping a bound row in item mode shows the name as the locate title instead of "EPC:
        // ...".
        row(0).performClick();
        assertEquals("Pallet A", text(R.id.tvLocEpc));
        click(R.id.btLocBack);
        click(R.id.bt_loc_mode_epc);
        assertEquals(EPC1, rowText(0, R.id.tv_loc_epc));
    }

    @Test
    public void rowTapLocatesTagByRssiAndBackStops() throws Exception {
        openPage();
        scanFourRows();
        row(0).performClick();
        settle();
        assertEquals(View.VISIBLE, view(R.id.ll_loc_locate).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_loc_list).getVisibility());
        assertEquals("EPC: " + EPC1, text(R.id.tvLocEpc));
        assertEquals("Stop", text(R.id.btLocateStartStop));

        // Over eight ticks with the tag steady at -48 dBm the percent never drops and ends between
        // 60 and 64, as does the bar's target.
        int[] p = ticks(8);
        for (int i = 1; i < p.length; i++) assertTrue(p[i] >= p[i - 1]);
        assertTrue("percent " + p[7], p[7] >= 60 && p[7] <= 64);
        assertEquals("RSSI: -48 dBm", text(R.id.tvLocRssi));
        assertTrue(bar() >= 60f && bar() <= 64f);

        click(R.id.btLocBack);
        assertEquals(View.VISIBLE, view(R.id.ll_loc_list).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_loc_locate).getVisibility());
        assertEquals("Start", text(R.id.btLocStartStop));
        assertReaderIdle();
    }

    @Test
    public void typedEpcIsCheckedAndLocatesOnlyATagInTheField() throws Exception {
        openPage();
        // Empty, odd-length and non-hex input each give the same toast and keep the list shown.
        for (String bad : new String[] {"", "ABC", "12G4"}) {
            type(R.id.etLocEpc, bad);
            click(R.id.btLocManual);
            assertEquals(bad, "Enter the EPC as hex digits (even count)", latestToast());
            assertEquals(View.VISIBLE, view(R.id.ll_loc_list).getVisibility());
        }

        // Spaces are trimmed and lower-case hex is upper-cased before locating.
        type(R.id.etLocEpc, " 48454c4c4f2d524649442d31 ");
        click(R.id.btLocManual);
        settle();
        assertEquals("EPC: 48454C4C4F2D524649442D31", text(R.id.tvLocEpc));
        assertTrue(ticks(4)[3] > 0);
        assertEquals("RSSI: -55 dBm", text(R.id.tvLocRssi));

        // A scan key toggles the locate scan; a new start shows the display from empty again.
        pressKey(293);
        assertEquals("Start", text(R.id.btLocateStartStop));
        pressKey(293);
        settle();
        assertEquals("Stop", text(R.id.btLocateStartStop));
        assertEquals("0%", text(R.id.tvLocPercent));

        click(R.id.btLocBack);
        // A valid EPC that no tag in the field carries: locating runs, but percent, RSSI and bar
        // stay at their empty values.
        type(R.id.etLocEpc, "1234ABCD");
        click(R.id.btLocManual);
        settle();
        ticks(4);
        assertEquals("0%", text(R.id.tvLocPercent));
        assertEquals("RSSI: --", text(R.id.tvLocRssi));
        assertEquals(0f, bar(), 0f);
    }
}
