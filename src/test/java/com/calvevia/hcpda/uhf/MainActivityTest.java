/*
 * Covers the main activity: tabs, connecting on start and reconnecting after stop and restart,
 * scan key routing, toolbar menu figures, the VSWR dialog and CSV export. Several tests take a
 * latch from holdWorker() and count it down only after checking state while work is pending, such
 * as the progress view mid-connect or a screen closed before a job ends. menu() fires toolbar
 * items by id. The VSWR helpers walk the result dialog's ScrollView column, where four leading
 * rows come before one row per frequency point.
 */
package com.calvevia.hcpda.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.calvevia.hcpda.ModuleAPI;
import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.enums.UHFRfMode;
import com.calvevia.hcpda.uhf.enums.UHFSession;
import com.calvevia.hcpda.uhf.ui.main.InventoryFragment;
import com.calvevia.hcpda.uhf.ui.main.MainPagerAdapter;
import com.calvevia.hcpda.uhf.util.StoragePermissionHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MainActivityTest extends UhfTestBase {

    @Test
    public void startShowsSevenTabsAndConnects() {
        launch();
        // Seven tabs in a fixed order, with the Inventory page current after launch.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(7, tabs.getTabCount());
        String[] titles = {"Inventory", "Settings", "Read", "Write", "Lock", "Locate", "Kill"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertTrue(UhfConnectionManager.get().isConnected());
        // A successful connect shows a "Success" toast.
        assertEquals("Success", latestToast());
        assertTrue(activity.getCurrentFragment() instanceof InventoryFragment);
    }

    @Test
    public void connectAppliesSavedSettings() {
        // The values are saved before launch, so the connect itself applies them.
        RuntimeEnvironment.getApplication().getSharedPreferences("pda", 0).edit()
                .putInt("power", 20).putInt("frequency_band", 2).putInt("session", 2)
                .putBoolean("inventory_tid", true).putBoolean("klv_led", true)
                .putInt("reserved_start_addr", 1).putInt("reserved_read_len", 2)
                .putInt("rf_mode", 3).commit();
        launch();
        UHFReader r = UHFReader.getInstance();
        assertEquals(20, (int) r.getPower().getData());
        // Band 2 is saved, but region code 8 is read back from the reader.
        assertEquals(8, (int) r.getFrequencyRegion().getData());
        assertEquals(UHFSession.S2, r.getSession().getData());
        assertEquals(UHFRfMode.RFMODE_3, r.getRfMode().getData());
        assertTrue(UHFReader.isLedKLV);
        // Reserved words 1-2 come with each read once TID mode is on.
        r.write("00000000", 0, 0, 4, "1111222233334444", null);
        UHFTagEntity tag = r.singleTagInventory().getData();
        assertEquals("E28011602000733DA8D40943", tag.getTidHex());
        assertEquals("22223333", tag.getReservedHex());
    }

    @Test
    public void progressShowsWhileConnectingAndStopResumeReconnect() throws Exception {
        // The latch keeps the connect from finishing, so the progress view can be seen while it is
        // visible.
        CountDownLatch hold = holdWorker();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        View progress = activity.findViewById(R.id.connect_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        hold.countDown();
        waitFor(() -> UhfConnectionManager.get().isConnected());
        settle();
        assertEquals(View.GONE, progress.getVisibility());

        controller.pause().stop();
        settle();
        assertFalse(UhfConnectionManager.get().isConnected());
        // While disconnected, reader calls give a nonzero result code.
        assertTrue(UHFReader.getInstance().getPower().getResultCode() != 0);

        controller.restart().resume();
        waitFor(() -> UhfConnectionManager.get().isConnected());
        settle();
        assertEquals(0, UHFReader.getInstance().getPower().getResultCode());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void leavingBeforeTheConnectEndsLeavesReaderFreeToConnectAgain() {
        launch();
        controller.pause().stop();
        settle();
        // A restart begins a connect that is still held when the screen stops again. After release
        // the reader must stay disconnected, and a later resume must connect normally.
        CountDownLatch hold = holdWorker();
        controller.restart().resume();
        controller.pause().stop();
        hold.countDown();
        settle();
        assertFalse(UhfConnectionManager.get().isConnected());
        controller.restart().resume();
        waitFor(() -> UhfConnectionManager.get().isConnected());
        assertEquals(0, UHFReader.getInstance().getPower().getResultCode());
    }

    @Test
    public void failedConnectToastsReaderMessage() {
        // A missing field file makes the connect fail; its message is toasted and the progress
        // view hidden.
        System.setProperty("uhf.field", "/nonexistent/field.txt");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        assertFalse(UhfConnectionManager.get().isConnected());
        assertTrue(latestToast(), latestToast().startsWith("cannot read field file /nonexistent/field.txt"));
        assertEquals(View.GONE, activity.findViewById(R.id.connect_progress).getVisibility());
    }

    @Test
    public void scanKeysReachCurrentPageOnly() {
        launch();
        // A letter key does not start inventory.
        pressKey(KeyEvent.KEYCODE_A);
        settle();
        assertEquals("Start", ((Button) view(R.id.btStartStop)).getText().toString());
        boolean running = false;
        // Each of these codes toggles inventory, so the label alternates between Stop and Start.
        for (int code : new int[] {0, 11, 293, 290, 287, 286}) {
            pressKey(code);
            settle();
            running = !running;
            assertEquals("key " + code, running ? "Stop" : "Start",
                    ((Button) view(R.id.btStartStop)).getText().toString());
        }
        // On the read page, key 287 performs a read that fills etDataRead.
        showPage(MainPagerAdapter.PAGE_READ);
        pressKey(287);
        settle();
        assertFalse(((EditText) view(R.id.etDataRead)).getText().toString().isEmpty());
    }

    @Test
    public void menuShowsReaderFigures() {
        launch();
        menu(R.id.item_appVersion);
        // The app version toast shows the module name.
        assertEquals("App version:SLR1200", latestToast());
        menu(R.id.item_apiVersion);
        assertEquals("API version " + ModuleAPI.getVersionCode, latestToast());
        menu(R.id.item_UHFVersion);
        assertEquals("Firmware: SLR1200-FW 2.4.1", latestToast());
        menu(R.id.item_Temperature);
        assertEquals("Temperature 42", latestToast());
        menu(R.id.item_save_rf_flash);
        // Saving to flash reports the current RF mode, 7 after a default launch.
        assertEquals("RF mode 7 saved to flash", latestToast());
    }

    @Test
    public void vswrPassListsEveryPointOfTheBand() {
        launch();
        LinearLayout root = vswrResult();
        assertTrue(((TextView) root.getChildAt(0)).getText().toString().endsWith("PASS"));
        // Four leading children plus 20 point rows; the first point is 920.125.
        assertEquals(4 + 20, root.getChildCount());
        assertEquals("920.125", cell(root, 0, 0).getText().toString());
    }

    @Test
    public void vswrFailMarksLowRowsRed() throws Exception {
        // With return losses 182 and 60 the verdict is FAIL, and exactly the odd-numbered rows are
        // expected in the fail colour.
        useField("returnloss 182 60");
        launch();
        LinearLayout root = vswrResult();
        assertTrue(((TextView) root.getChildAt(0)).getText().toString().endsWith("FAIL"));
        int red = ContextCompat.getColor(activity, R.color.vswr_fail);
        for (int i = 0; i < 20; i++) {
            assertEquals("row " + i, i % 2 == 1, cell(root, i, 1).getCurrentTextColor() == red);
        }
    }

    @Test
    public void vswrEndingAfterTheScreenClosedShowsNoDialog() {
        launch();
        // VSWR is started while the worker is held, and the screen is closed before release, so
        // its result must not leave a dialog showing.
        CountDownLatch hold = holdWorker();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_vswr, 0);
        closeScreen();
        hold.countDown();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exportWritesInventoryListAsCsv() throws Exception {
        launch();
        // Robolectric allows the all-files app op unless a test sets it otherwise.
        assertTrue(StoragePermissionHelper.hasAllFilesAccess());
        InventoryFragment page = (InventoryFragment) activity.getCurrentFragment();
        click(R.id.btStartStop);
        waitFor(() -> page.snapshotTags().size() == 4);

        // The name "shelf" gives shelf.csv: a header plus one line per tag, five lines in all,
        // with an empty TID column between the commas.
        List<String> csv = export("shelf", "shelf.csv");
        assertEquals("EPC,TID,RSSI,Count", csv.get(0));
        assertEquals(5, csv.size());
        assertTrue(csv.stream().anyMatch(l -> l.startsWith("30340BDCA8461256D1415FBC,,-48,")));

        click(R.id.cb_ascii);
        // A blank name falls back to epc.csv, and with ASCII on an ASCII column is appended.
        csv = export(" ", "epc.csv");
        assertEquals("EPC,TID,RSSI,Count,ASCII", csv.get(0));
        assertEquals(5, csv.size());
        assertTrue(csv.stream().anyMatch(l -> l.startsWith("48454C4C4F2D524649442D31,,-55,")
                && l.endsWith(",HELLO-RFID-1")));
    }

    @Test
    public void exportWithoutAllFilesAccessAsksForIt() {
        launch();
        // Setting the all-files app op to ignored makes export ask for the permission instead of
        // writing.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        menu(R.id.item_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Export needs all-files access", latestToast());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(new File(InventoryFragment.getDBFileDir(), "epc.csv").exists());
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private List<String> export(String typed, String file) throws Exception {
        menu(R.id.item_export);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_export_name)).setText(typed);
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file is read only after the "Exported" toast, so the write has finished.
        waitFor(() -> "Exported".equals(latestToast()));
        return Files.readAllLines(new File(InventoryFragment.getDBFileDir(), file).toPath());
    }

    /** The result dialog's column: verdict, limit, summary, header, then one row per point. */
    private LinearLayout vswrResult() {
        menu(R.id.item_vswr);
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The ScrollView's only child is the column of rows.
        return (LinearLayout) find(decor).getChildAt(0);
    }

    private static ScrollView find(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ScrollView s = find(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private static TextView cell(LinearLayout root, int row, int column) {
        // Point rows start at child 4, after the verdict, limit, summary and header.
        return (TextView) ((ViewGroup) root.getChildAt(4 + row)).getChildAt(column);
    }
}
