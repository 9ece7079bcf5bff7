/*
 * Exercises the inventory page against the tags the reader reports: starting and stopping by
 * button and by key code 293, a timed stop, an overheat stop, single reads, sorting, clearing,
 * ASCII and UPC lines, LED selection and the exit button. Progress is read from the tvCount,
 * tvNumber and tvTime texts and from the TagListAdapter's current list. epcs(), reads() and cell()
 * query these each time they are called, so waitFor conditions always see fresh state. reading()
 * looks for a live thread named "uhf-inventory", which proves the reader really stopped rather
 * than only the button label changing.
 */
package com.calvevia.hcpda.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.ui.main.TagListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class InventoryFragmentTest extends UhfTestBase {

    /**
     * The tag used for the RSSI (-48) and UPC checks; a single read returns it first.
     */
    private static final String SGTIN = "30340BDCA8461256D1415FBC";
    /**
     * The tag used for the ASCII line check.
     */
    private static final String HELLO = "48454C4C4F2D524649442D31";
    /**
     * The four EPCs in the order the sort button should give; as a set it is also the full list a
     * run finds.
     */
    private static final List<String> BY_VALUE = Arrays.asList(SGTIN,
            "3333BBBB000000000000ABCD", HELLO, "E20047150000000000000123");

    @Test
    public void buttonAndScanKeyStartAndStopInventory() {
        launch();
        click(R.id.btStartStop);
        // More than eight reads in total means rows have repeat counts before the first stop.
        waitFor(() -> text(R.id.btStartStop).equals("Stop") && epcs().size() == 4 && reads() > 8);
        assertEquals(new HashSet<>(BY_VALUE), new HashSet<>(epcs()));
        assertEquals("4", text(R.id.tvNumber));
        // tvTime counts whole seconds on the main looper, so idling it 3 s must add exactly 3.
        int seconds = Integer.parseInt(text(R.id.tvTime));
        idleSeconds(3);
        assertEquals(seconds + 3, Integer.parseInt(text(R.id.tvTime)));
        click(R.id.btStartStop);
        assertEquals("Start", text(R.id.btStartStop));
        // Stopping resets the elapsed time to 0 at once.
        assertEquals("0", text(R.id.tvTime));
        settle();
        assertFalse(reading());
        // The tone count must be at least the read count, one beep per read at the least.
        assertTrue(ShadowToneGenerator.getPlayedTones().size() >= reads());

        // tvCount is cumulative across runs, so the key-started run must add more than eight on
        // top of the earlier total.
        int before = reads();
        pressKey(293);
        waitFor(() -> text(R.id.btStartStop).equals("Stop") && reads() > before + 8);
        pressKey(293);
        assertEquals("Start", text(R.id.btStartStop));
        settle();
        assertFalse(reading());
        // The key run re-reads the same four tags, so rows merge and the tag count stays 4.
        waitFor(() -> epcs().size() == 4);
        assertEquals("4", text(R.id.tvNumber));
    }

    @Test
    public void timedStopEndsAfterEnteredSeconds() {
        launch();
        // Ticking cb_stopTime enables the typed limit. With 3 s, the run is still going at 2 s and
        // stopped at 3 s.
        click(R.id.cb_stopTime);
        type(R.id.et_stopTime, "3");
        click(R.id.btStartStop);
        waitFor(() -> text(R.id.btStartStop).equals("Stop"));
        idleSeconds(2);
        assertEquals("Stop", text(R.id.btStartStop));
        idleSeconds(1);
        assertEquals("Start", text(R.id.btStartStop));
        settle();
        assertFalse(reading());
    }

    @Test
    public void overheatStopsInventoryWithToast() throws Exception {
        // The field is set up to report temperature 85, which stops the run with the overheat
        // toast shortly after it starts.
        useField("temperature 85");
        launch();
        click(R.id.btStartStop);
        settle();
        waitFor(() -> activity.getString(R.string.overheat_stopped).equals(latestToast()));
        assertEquals("Start", text(R.id.btStartStop));
        assertFalse(reading());
    }

    @Test
    public void singleReadMergesWithRunThenSortAndClear() {
        launch();
        // A single read finds only one tag, the SGTIN one.
        click(R.id.btnSingle);
        settle();
        waitFor(() -> epcs().size() == 1);
        assertEquals(SGTIN, epcs().get(0));
        assertEquals("1", text(R.id.tvNumber));
        assertEquals("1", text(R.id.tvCount));

        // Running inventory afterwards adds reads to the single-read row instead of adding a
        // second row for it.
        click(R.id.btStartStop);
        waitFor(() -> epcs().size() == 4 && reads() > 8);
        click(R.id.btStartStop);
        settle();
        // one row per tag; each row's count is its reads, together the total read count
        waitFor(() -> {
            int sum = 0;
            // The sum matches tvCount only once the adapter has taken the stopped run's last list,
            // hence the wait.
            for (TagListAdapter.TagRow r : adapter().getCurrentList()) sum += r.tag.getCount();
            return sum == reads();
        });
        for (int i = 0; i < 4; i++) {
            // Every tag was read more than once, so each row's count exceeds 1.
            assertTrue(Integer.parseInt(cell(i, R.id.tvCount).getText().toString()) > 1);
        }
        assertEquals("-48", cell(epcs().indexOf(SGTIN), R.id.tvRssi).getText().toString());

        click(R.id.bt_sort);
        // Sorting orders rows as in BY_VALUE and renumbers the tvID column from 1.
        waitFor(() -> epcs().equals(BY_VALUE));
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf(i + 1), cell(i, R.id.tvID).getText().toString());
        }
        click(R.id.btClear);
        waitFor(() -> epcs().isEmpty());
        assertEquals("0", text(R.id.tvNumber));
        assertEquals("0", text(R.id.tvCount));
    }

    @Test
    public void singleReadWithoutTagsToastsFail() throws Exception {
        // The field file has module, firmware, temperature, return loss and RF mode lines but no
        // tags, so a single read finds nothing; uhf.field points the reader at it.
        File f = File.createTempFile("empty", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), ("module SLR1200\nfirmware F\ntemperature 40\nreturnloss 180\n"
                + "rfmodes 0\n").getBytes());
        System.setProperty("uhf.field", f.getPath());
        launch();
        click(R.id.btnSingle);
        settle();
        assertEquals(activity.getString(R.string.fail), latestToast());
        assertEquals("0", text(R.id.tvNumber));
    }

    @Test
    public void multiTagCheckboxSwitchesTarget() {
        launch();
        // Checking multi-tag turns the dynamic target off and multi-tag on; unchecking reverses
        // both.
        click(R.id.cb_moreTag);
        settle();
        assertFalse(UHFReader.getInstance().isDynamicTarget());
        assertTrue(UHFReader.getInstance().isMoreTag());
        click(R.id.cb_moreTag);
        settle();
        assertTrue(UHFReader.getInstance().isDynamicTarget());
        assertFalse(UHFReader.getInstance().isMoreTag());
    }

    @Test
    public void asciiAndUpcLinesUnderRows() {
        launch();
        click(R.id.btStartStop);
        waitFor(() -> epcs().size() == 4);
        click(R.id.btStartStop);
        // Both boxes are ticked after stopping, so the rows redraw with the extra lines.
        click(R.id.cb_ascii);
        click(R.id.cb_upc_parse);
        int hello = epcs().indexOf(HELLO);
        int sgtin = epcs().indexOf(SGTIN);
        TextView ascii = cell(hello, R.id.tv_ascii);
        assertEquals(View.VISIBLE, ascii.getVisibility());
        assertEquals("ASCII: HELLO-RFID-1", ascii.getText().toString());
        // A tag that does not parse as a UPC shows "--".
        assertEquals("UPC: --", cell(hello, R.id.tv_upc).getText().toString());
        // The SGTIN row gives the UPC and the serial on two lines.
        assertEquals("UPC: 00194346717538\nSerial: 098000003004",
                cell(sgtin, R.id.tv_upc).getText().toString());
        click(R.id.cb_ascii);
        assertEquals(View.GONE, cell(hello, R.id.tv_ascii).getVisibility());
    }

    @Test
    public void ledModeSendsCheckedRowsToReader() {
        // Saving klv_led as true before launch puts the page in LED mode, which shows a select box
        // on each row.
        RuntimeEnvironment.getApplication().getSharedPreferences("pda", Context.MODE_PRIVATE)
                .edit().putBoolean("klv_led", true).commit();
        launch();
        click(R.id.btStartStop);
        waitFor(() -> epcs().size() == 4);
        click(R.id.btStartStop);
        settle();
        // Nothing is sent to the reader until inventory starts again with rows checked.
        assertNull(UHFReader.getInstance().getLedFilterEpcList());
        View box = cell(0, R.id.cb_select_led);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        cell(2, R.id.cb_select_led).performClick();
        List<String> checked = Arrays.asList(epcs().get(0), epcs().get(2));
        // Starting again hands the checked EPCs to the reader as its LED filter; their order is
        // not checked, hence the sets.
        click(R.id.btStartStop);
        settle();
        assertEquals(new HashSet<>(checked), new HashSet<>(UHFReader.getInstance().getLedFilterEpcList()));
    }

    @Test
    public void exitButtonDisconnectsAndFinishes() {
        launch();
        // btExport acts as the exit button: it finishes the activity and disconnects, after which
        // reader calls give a nonzero result code.
        click(R.id.btExport);
        settle();
        assertTrue(activity.isFinishing());
        assertFalse(UhfConnectionManager.get().isConnected());
        assertTrue(UHFReader.getInstance().getPower().getResultCode() != 0);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int reads() {
        return Integer.parseInt(text(R.id.tvCount));
    }

    private TagListAdapter adapter() {
        return (TagListAdapter) ((RecyclerView) view(R.id.recyclerview)).getAdapter();
    }

    private List<String> epcs() {
        List<String> out = new ArrayList<>();
        // Order follows the adapter's current list, which is what the sort test compares against
        // BY_VALUE.
        for (TagListAdapter.TagRow r : adapter().getCurrentList()) out.add(r.tag.getEcpHex());
        return out;
    }

    /** A view of the row at the position, after laying the list out. */
    private TextView cell(int position, int id) {
        RecyclerView rv = view(R.id.recyclerview);
        // Measuring and laying out a 1080x4000 area binds the visible rows; without a layout,
        // findViewHolderForAdapterPosition returns null.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void idleSeconds(int n) {
        // Moves the main looper's clock forward and runs the timers due in that span, without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Whether the stand-in's inventory thread is still reading. */
    private static boolean reading() {
        // Scans every live JVM thread by name, so this is false only after the reading thread has
        // ended.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("uhf-inventory"));
    }
}
