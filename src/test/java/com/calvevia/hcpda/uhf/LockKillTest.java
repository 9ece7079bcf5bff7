/*
 * Checks the lock and kill pages end to end against the reader. act() either clicks a view or, for
 * values below 1000, presses that number as a key code, then returns the toast the action gave.
 * writeEpc() calls the reader directly, outside the UI, to see whether a lock has taken effect.
 * selectTag() fills the select dialog with an EPC so that an operation reaches only that tag.
 */
package com.calvevia.hcpda.uhf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.ui.main.InventoryFragment;
import com.calvevia.hcpda.uhf.ui.main.MainPagerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LockKillTest extends UhfTestBase {

    private static final String HELLO = "48454C4C4F2D524649442D31";

    /** Clicks view id, or presses it as a scan key code if small; returns the toast the result gave. */
    private String act(int id) {
        ShadowToast.reset();
        // Resource ids are large values, so 1000 separates them from key codes such as 286 and
        // 287.
        if (id < 1000) pressKey(id); else click(id);
        settle();
        return latestToast();
    }

    private void choose(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        // Idling lets the spinner's selection reach the page before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes one EPC word to the first tag on the stand-in: did the tag take it? */
    private static boolean writeEpc(String password) {
        // Bank 1, start word 2, one word of data; a result code of 0 means the tag accepted the
        // write.
        return UHFReader.getInstance().write(password, 1, 2, 1, "ABCD", null).getResultCode() == 0;
    }

    /** Ticks the page's select box and picks the tag with this EPC in the dialog. */
    private void selectTag(int checkBox, String epc) {
        click(checkBox);
        // The select length is in bits, four per hex digit: 24 digits give 96.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etSelectLen)).setText(String.valueOf(epc.length() * 4));
        ((EditText) d.findViewById(R.id.etSelectData)).setText(epc);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void lockNeedsAccessPasswordAndUnlockLiftsIt() {
        launch();
        showPage(MainPagerAdapter.PAGE_WRITE);
        // Write bank position 0 at word 2 with 11223344, which sets the access password the lock
        // later needs.
        choose(R.id.spMembankWrite, 0);
        type(R.id.etAddressWrite, "2");
        type(R.id.etDataWrite, "11223344");
        assertEquals("Success", act(R.id.btnWrite));

        showPage(MainPagerAdapter.PAGE_LOCK);
        choose(R.id.spLockBank, 2);
        choose(R.id.spLockAction, 1);
        type(R.id.etPWDLock, "1122");
        // A password shorter than 8 hex digits is refused before the reader is called.
        assertEquals("Password must be 8 hex digits", act(R.id.btnLock));
        type(R.id.etPWDLock, "00000000");
        // The wrong password fails, so the bank stays writable with the default password.
        assertEquals("Failed", act(R.id.btnLock));
        assertTrue(writeEpc("00000000"));
        type(R.id.etPWDLock, "11223344");
        assertEquals("Success", act(R.id.btnLock));
        // Once locked, writes need the access password.
        assertFalse(writeEpc("00000000"));
        assertTrue(writeEpc("11223344"));
        // Action position 0 unlocks; key 287 runs the lock page's action, after which the default
        // password works again.
        choose(R.id.spLockAction, 0);
        assertEquals("Success", act(287));
        assertTrue(writeEpc("00000000"));
    }

    @Test
    public void lockWithSelectReachesTheChosenTag() {
        launch();
        showPage(MainPagerAdapter.PAGE_LOCK);
        selectTag(R.id.cbSelectLock, HELLO);
        choose(R.id.spLockBank, 2);
        choose(R.id.spLockAction, 1);
        type(R.id.etPWDLock, "AABBCCDD");
        // the first tag's access password is 00000000, so only the selected tag accepts this
        assertEquals("Success", act(R.id.btnLock));
        assertTrue(writeEpc("00000000"));
    }

    @Test
    public void killNeedsTheKillPasswordAndTagLeavesInventory() {
        launch();
        showPage(MainPagerAdapter.PAGE_KILL);
        // Kill fails both with no password and with a wrong one.
        assertEquals("Kill failed", act(R.id.btnKill));
        type(R.id.etPWDKill, "12345678");
        assertEquals("Kill failed", act(R.id.btnKill));
        selectTag(R.id.cbSelectKill, HELLO);
        // With the tag selected, key 286 kills it.
        assertEquals("Tag killed", act(286));

        InventoryFragment inventory = showPage(MainPagerAdapter.PAGE_INVENTORY);
        click(R.id.btStartStop);
        waitFor(() -> !inventory.snapshotTags().isEmpty());
        List<String> epcs = new ArrayList<>();
        for (UHFTagEntity tag : inventory.snapshotTags()) epcs.add(tag.getEcpHex());
        // A new inventory finds only the other three tags.
        assertEquals(3, epcs.size());
        assertFalse(epcs.contains(HELLO));
    }
}
