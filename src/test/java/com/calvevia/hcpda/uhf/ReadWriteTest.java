package com.calvevia.hcpda.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.ui.main.MainPagerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** The Read and Write pages and their select dialog, driven through MainActivity's pager. */
public class ReadWriteTest extends UhfTestBase {

    private static final String EPC1 = "30340BDCA8461256D1415FBC";
    private static final String EPC2 = "48454C4C4F2D524649442D31";

    @Test
    public void writtenValueReadsBackInHexAndAscii() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        bank(R.id.spMembankWrite, 3);
        type(R.id.etAddressWrite, "0");
        click(R.id.cb3);
        type(R.id.etDataWrite, "HiRFID");
        click(R.id.btnWrite);
        settle();
        assertEquals("Success", latestToast());

        showPage(MainPagerAdapter.PAGE_READ);
        bank(R.id.spMembankRead, 3);
        type(R.id.etAddressRead, "0");
        type(R.id.etLenRead, "3");
        assertEquals("486952464944", read());
        click(R.id.cb4);
        assertEquals("HiRFID", read());
    }

    @Test
    public void readTakesThePasswordFromTheFormAndEmptiesTheFieldOnFailure() {
        launch();
        UHFReader.getInstance().lock("AABBCCDD", 1, 1, tag("4845"));
        showPage(MainPagerAdapter.PAGE_READ);
        select(R.id.cbSelectRead, 0, "32", "16", "4845");
        bank(R.id.spMembankRead, 0);
        type(R.id.etPWDRead, "AABBCCDD");
        assertEquals("12345678AABBCCDD", read());
        assertEquals("Success", latestToast());

        type(R.id.etPWDRead, "AABB");
        assertEquals("12345678AABBCCDD", read());
        assertEquals("Password must be 8 hex digits", latestToast());

        type(R.id.etPWDRead, "");
        assertEquals("", read());
        assertEquals("Failed", latestToast());
    }

    @Test
    public void byteModeReadTrimsToTheBytesAskedFor() {
        launch();
        showPage(MainPagerAdapter.PAGE_READ);
        select(R.id.cbSelectRead, 2, "0", "16", "0102");
        bank(R.id.spMembankRead, 3);
        click(R.id.cb3);
        type(R.id.etAddressRead, "3");
        type(R.id.etLenRead, "4");
        assertEquals("04050607", read());
        type(R.id.etAddressRead, "2");
        type(R.id.etLenRead, "3");
        assertEquals("030405", read());
    }

    @Test
    public void tidSelectPicksTheTagReadAsAscii() {
        launch();
        showPage(MainPagerAdapter.PAGE_READ);
        select(R.id.cbSelectRead, 1, "0", "32", "E2003412");
        bank(R.id.spMembankRead, 2);
        type(R.id.etAddressRead, "1");
        type(R.id.etLenRead, "2");
        assertEquals("3412013A", read());
        bank(R.id.spMembankRead, 1);
        click(R.id.cb4);
        assertEquals("HELLO-RFID-1", read());
    }

    @Test
    public void selectDialogRefusesMissingDataAndLengthZeroClears() {
        launch();
        showPage(MainPagerAdapter.PAGE_READ);
        click(R.id.cbSelectRead);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText len = dialog.findViewById(R.id.etSelectLen);
        EditText data = dialog.findViewById(R.id.etSelectData);
        len.setText("16");
        ok(dialog);
        assertEquals("Enter data", latestToast());
        assertTrue(dialog.isShowing());
        data.setText("48");
        ok(dialog);
        assertEquals("Data is shorter than the length", latestToast());
        assertTrue(dialog.isShowing());
        data.setText("4845");
        ok(dialog);
        assertFalse(dialog.isShowing());
        // The refused tries unticked the box; ticking it again offers the kept filter.
        assertFalse(((CheckBox) view(R.id.cbSelectRead)).isChecked());
        click(R.id.cbSelectRead);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(EPC2, read());

        click(R.id.cbSelectRead);
        select(R.id.cbSelectRead, 0, "32", "0", "4845");
        assertEquals(EPC1, read());
    }

    @Test
    public void wordWriteToEpcShowsInTheNextInventoryAndRefusesBadData() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        type(R.id.etDataWrite, "ABC");
        click(R.id.btnWrite);
        assertEquals("Data needs an even number of hex digits", latestToast());
        type(R.id.etDataWrite, "");
        click(R.id.btnWrite);
        assertEquals("Enter data", latestToast());

        type(R.id.etDataWrite, "1111222233334444");
        click(R.id.btnWrite);
        settle();
        assertEquals("Success", latestToast());

        showPage(MainPagerAdapter.PAGE_INVENTORY);
        click(R.id.btnSingle);
        String epc = "1111222233334444D1415FBC";
        waitFor(() -> activity.tagEntityList.stream().anyMatch(t -> epc.equals(t.getEcpHex())));
    }

    @Test
    public void byteWriteKeepsTheNeighbouringByte() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        bank(R.id.spMembankWrite, 3);
        write("1", "1234");

        click(R.id.cb2);
        write("3", "AB");
        assertEquals("12AB", UHFReader.getInstance().read("00000000", 3, 1, 1, null).getData());
        write("2", "CD");
        assertEquals("CDAB", UHFReader.getInstance().read("00000000", 3, 1, 1, null).getData());
    }

    @Test
    public void wordWriteEndingInsideAWordKeepsItsLastByte() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        bank(R.id.spMembankWrite, 3);
        write("0", "11112222");
        write("0", "AABBCC");
        assertEquals("AABBCC22", UHFReader.getInstance().read("00000000", 3, 0, 2, null).getData());
    }

    @Test
    public void writeEndingAfterTheScreenClosedShowsNoToast() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        CountDownLatch hold = holdWorker();
        type(R.id.etDataWrite, "1111");
        click(R.id.btnWrite);
        ShadowToast.reset();
        closeScreen();
        hold.countDown();
        settle();
        assertEquals(null, latestToast());
    }

    @Test
    public void selectedWriteOnlyChangesTheSelectedTag() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        select(R.id.cbSelectWrite, 0, "32", "16", "E200");
        bank(R.id.spMembankWrite, 3);
        write("0", "BEEF");
        click(R.id.cb2);
        write("3", "AB");
        assertEquals("BEEF03AB", UHFReader.getInstance().read("00000000", 3, 0, 2, tag("E200")).getData());
        assertEquals("00000000", UHFReader.getInstance().read("00000000", 3, 0, 2, null).getData());
    }

    @Test
    public void scanKeysReadAndWriteOnTheirPages() {
        launch();
        int[] keys = {286, 287};
        for (int i = 0; i < keys.length; i++) {
            String value = "CAF" + i;
            showPage(MainPagerAdapter.PAGE_WRITE);
            bank(R.id.spMembankWrite, 3);
            type(R.id.etDataWrite, value);
            pressKey(keys[i]);
            settle();
            showPage(MainPagerAdapter.PAGE_READ);
            bank(R.id.spMembankRead, 3);
            type(R.id.etLenRead, "1");
            pressKey(keys[i]);
            settle();
            assertEquals(value, text(R.id.etDataRead));
        }
    }

    /** Chooses a bank as the user would; the page then fills its defaults for that bank. */
    private void bank(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types the address and data on the Write page and writes. */
    private void write(String address, String data) {
        type(R.id.etAddressWrite, address);
        type(R.id.etDataWrite, data);
        click(R.id.btnWrite);
        settle();
    }

    private String read() {
        click(R.id.btnRead);
        settle();
        return text(R.id.etDataRead);
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    /** Checks the page's select box and fills the dialog (bank 0 EPC, 1 TID, 2 USER). */
    private void select(int checkBoxId, int bank, String address, String len, String data) {
        click(checkBoxId);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spSelectMembank)).setSelection(bank);
        ((EditText) dialog.findViewById(R.id.etSelectAddress)).setText(address);
        ((EditText) dialog.findViewById(R.id.etSelectLen)).setText(len);
        ((EditText) dialog.findViewById(R.id.etSelectData)).setText(data);
        ok(dialog);
        assertFalse(dialog.isShowing());
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A select on the first 16 EPC bits, to reach one tag in the stand-in. */
    private static SelectEntity tag(String epcStart) {
        SelectEntity s = new SelectEntity();
        s.setOption(4);
        s.setAddress(32);
        s.setLength(16);
        s.setData(epcStart);
        return s;
    }
}
