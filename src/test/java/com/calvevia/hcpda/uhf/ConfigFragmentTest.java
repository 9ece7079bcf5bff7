/*
 * Drives the reader settings page through Robolectric: each test opens the page, picks spinner
 * positions or ticks boxes, presses the matching button, then checks the toast and what
 * UHFReader.getInstance() or the "pda" SharedPreferences now hold. The helpers all work on the
 * activity that open() launches, so open() runs before any view lookup. Some tests write the
 * reader directly and press Get buttons to check the page reflects the module. Others fill
 * preferences before opening, or stop and restart the activity, to check that saved values come
 * back on the page and on reconnect.
 */
package com.calvevia.hcpda.uhf;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.enums.UHFRfMode;
import com.calvevia.hcpda.uhf.enums.UHFSession;
import com.calvevia.hcpda.uhf.ui.main.MainPagerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigFragmentTest extends UhfTestBase {

    /**
     * Shorthand for the reader singleton, so assertions read what the page last sent to the module
     * rather than what the spinners show.
     */
    private static UHFReader r() {
        return UHFReader.getInstance();
    }

    /**
     * Same file name and mode 0 (MODE_PRIVATE) that the other tests in this package seed and read
     * back.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pda", 0);
    }

    /**
     * Launches the activity and switches to the config tab. Tests that seed preferences do so
     * before calling this.
     */
    private void open() {
        launch();
        showPage(MainPagerAdapter.PAGE_CONFIG);
    }

    /** Clicks id (after choosing pos in spinner sp, if sp != 0) and returns the toast it caused. */
    private String tap(int sp, int pos, int id) {
        // An sp of 0 means no spinner, so plain buttons and check boxes can be tapped alone; for
        // example tap(0, 0, R.id.cbTID) only clicks the box.
        if (sp != 0) ((Spinner) view(sp)).setSelection(pos);
        // Cleared before the click so the toast read afterwards cannot be one left over from an
        // earlier tap.
        ShadowToast.reset();
        click(id);
        // Lets the work started by the click finish before the toast is read.
        settle();
        return latestToast();
    }

    private int pos(int sp) {
        return ((Spinner) view(sp)).getSelectedItemPosition();
    }

    private boolean checked(int id) {
        return ((CheckBox) view(id)).isChecked();
    }

    @Test
    public void setsSendChosenValuesAndRefusedPointFails() {
        open();
        // Spinner position 15 is expected to send power 20, so the position is not the power value
        // itself; the reconnect test relies on the same mapping.
        assertEquals("Success", tap(R.id.spPower, 15, R.id.btnSetPower));
        assertEquals(20, (int) r().getPower().getData());
        // Position 3 resolves to 920875 under the region in force at this point; the same position
        // is refused further down once region 6 is set.
        assertEquals("Success", tap(R.id.spFrequencyPoint, 3, R.id.btnSetFrequencyPoint));
        assertEquals(920875, (int) r().getFrequencyPoint().getData());
        assertEquals("Success", tap(R.id.spSession, 2, R.id.btnSetSession));
        assertEquals(UHFSession.S2, r().getSession().getData());
        assertEquals("Success", tap(R.id.spQValue, 5, R.id.btnSetQValue));
        // Q is checked through its saved spinner position, since no reader getter for it is used
        // here.
        assertEquals(5, prefs().getInt("q_position", -1));
        assertEquals("Success", tap(R.id.spRFLink, 2, R.id.btnSetRFLink));
        assertEquals(2, (int) r().getRFLink().getData());
        // Band position 1 is expected to set region code 6, which the refused frequency point
        // below depends on.
        assertEquals("Success", tap(R.id.spFrequencyBand, 1, R.id.btnSetFrequencyBand));
        assertEquals(6, (int) r().getFrequencyRegion().getData());
        // 920.875 MHz is not a USA channel
        assertEquals("Failed", tap(R.id.spFrequencyPoint, 3, R.id.btnSetFrequencyPoint));
        // A refused point leaves the reader reporting 0, not the earlier 920875.
        assertEquals(0, (int) r().getFrequencyPoint().getData());
    }

    @Test
    public void getsShowReaderValues() {
        open();
        // Values go straight to the reader, bypassing the page, so the spinners can only change
        // through the Get buttons pressed below.
        r().setPower(12);
        r().setFrequencyRegion(8);
        r().setSession(UHFSession.S3);
        r().setRFLink(3);
        for (int id : new int[] {R.id.btnGetPower, R.id.btnGetFrequencyBand, R.id.btnGetSession, R.id.btnGetRFLink}) {
            // Only the click and settle are wanted here; the returned toast is ignored.
            tap(0, 0, id);
        }
        assertEquals("12", ((Spinner) view(R.id.spPower)).getSelectedItem().toString());
        // Region 8 maps back to band position 2, the same pairing the reconnect test uses when
        // position 2 restores region 8.
        assertEquals(2, pos(R.id.spFrequencyBand));
        assertEquals(3, pos(R.id.spSession));
        assertEquals(3, pos(R.id.spRFLink));
        // The point list depends on the region, so region 1 is set first; frequency 921125 then
        // shows as position 4.
        r().setFrequencyRegion(1);
        r().setFrequencyPoint(921125);
        tap(0, 0, R.id.btnGetFrequencyPoint);
        assertEquals(4, pos(R.id.spFrequencyPoint));
    }

    @Test
    public void savedSettingsComeBackOnReconnect() {
        open();
        // Each setting goes through the page so that it is saved; the direct reader writes that
        // follow change only the module and leave the saved copy intact.
        tap(R.id.spPower, 15, R.id.btnSetPower);
        tap(R.id.spFrequencyBand, 2, R.id.btnSetFrequencyBand);
        tap(R.id.spSession, 1, R.id.btnSetSession);
        tap(R.id.spRfMode, 3, R.id.btnSetRfMode);
        tap(0, 0, R.id.cbTID);
        tap(0, 0, R.id.cbKLVLED);
        r().setPower(30);
        r().setFrequencyRegion(1);
        r().setSession(UHFSession.S0);
        r().setRfMode(UHFRfMode.RFMODE_7);
        r().setInventoryTid(false);
        r().setKLVLED(false);
        // Pausing and stopping disconnects the reader. Restarting must reconnect and reapply the
        // saved values, so the asserts expect the page's choices rather than the direct writes.
        controller.pause().stop();
        settle();
        assertFalse(UhfConnectionManager.get().isConnected());
        controller.restart().resume();
        waitFor(() -> UhfConnectionManager.get().isConnected());
        assertEquals(20, (int) r().getPower().getData());
        assertEquals(8, (int) r().getFrequencyRegion().getData());
        assertEquals(UHFSession.S1, r().getSession().getData());
        assertEquals(UHFRfMode.RFMODE_3, r().getRfMode().getData());
        assertTrue(r().getInventoryTidModel().getData());
        // The KLV LED state is read from a static flag on UHFReader, not from a getter.
        assertTrue(UHFReader.isLedKLV);
    }

    @Test
    public void pageShowsSavedValuesWhenOpened() {
        // commit() writes synchronously, so every value is stored before open() builds the page.
        prefs().edit().putInt("power", 25).putInt("frequency_band", 3).putInt("session", 2)
                .putInt("q_position", 4).putInt("rf_mode", 5).putBoolean("inventory_tid", true)
                .putBoolean("klv_led", true).putInt("reserved_start_addr", 2).commit();
        open();
        assertEquals("25", ((Spinner) view(R.id.spPower)).getSelectedItem().toString());
        assertEquals(3, pos(R.id.spFrequencyBand));
        assertEquals(2, pos(R.id.spSession));
        assertEquals(4, pos(R.id.spQValue));
        assertEquals(5, pos(R.id.spRfMode));
        assertTrue(checked(R.id.cbTID));
        assertFalse(checked(R.id.cbEPC));
        // The reserved row is visible because the saved mode is TID, and its address field is
        // filled from reserved_start_addr.
        assertEquals(View.VISIBLE, view(R.id.llReservedConfig).getVisibility());
        assertEquals("2", ((TextView) view(R.id.etReservedAddr)).getText().toString());
        assertTrue(checked(R.id.cbKLVLED));
    }

    @Test
    public void rfModeSetOrFallsBack() {
        open();
        // The toast names the mode that actually took effect. Asking for mode 1 leaves the module
        // on 2, so the reader still reports RFMODE_2.
        assertEquals("RF mode 2 set", tap(R.id.spRfMode, 2, R.id.btnSetRfMode));
        assertEquals(UHFRfMode.RFMODE_2, r().getRfMode().getData());
        assertEquals("RF mode 1 not supported; the module kept mode 2", tap(R.id.spRfMode, 1, R.id.btnSetRfMode));
        assertEquals(UHFRfMode.RFMODE_2, r().getRfMode().getData());
    }

    @Test
    public void dataModeReservedWindowAndKlvLed() {
        open();
        // Ticking the TID box sends the mode at once, with no Set button, and shows the reserved
        // address and length row.
        assertEquals("Success", tap(0, 0, R.id.cbTID));
        assertEquals(View.VISIBLE, view(R.id.llReservedConfig).getVisibility());
        assertTrue(r().getInventoryTidModel().getData());
        type(R.id.etReservedAddr, "2");
        type(R.id.etReservedLen, "2");
        assertEquals("Success", tap(0, 0, R.id.btnSetReservedAddr));
        assertEquals(2, prefs().getInt("reserved_start_addr", -1));
        assertEquals(2, prefs().getInt("reserved_read_len", -1));
        // Length 5 is refused where 2 was accepted, and the saved length stays 2, so a failed set
        // writes no preference.
        type(R.id.etReservedLen, "5");
        assertEquals("Failed", tap(0, 0, R.id.btnSetReservedAddr));
        assertEquals(2, prefs().getInt("reserved_read_len", -1));
        // Choosing EPC hides the reserved row again and turns TID mode off on the reader.
        tap(0, 0, R.id.cbEPC);
        assertEquals(View.GONE, view(R.id.llReservedConfig).getVisibility());
        assertFalse(r().getInventoryTidModel().getData());
        tap(0, 0, R.id.cbKLVLED);
        assertTrue(UHFReader.isLedKLV);
    }

    @Test
    public void presetAndRestoreDefaults() {
        open();
        tap(R.id.spQValue, 5, R.id.btnSetQValue);
        tap(R.id.spFrequencyBand, 1, R.id.btnSetFrequencyBand);
        tap(R.id.spRfMode, 2, R.id.btnSetRfMode);
        tap(0, 0, R.id.cbTID);
        tap(0, 0, R.id.cbKLVLED);
        // Power is changed directly so that the 33 checked next can only have come from the
        // preset.
        r().setPower(10);
        assertEquals("Preset applied", tap(0, 0, R.id.btnPresetLongRange));
        assertEquals(33, (int) r().getPower().getData());
        assertEquals(UHFSession.S1, r().getSession().getData());
        // The preset also moves the Q spinner to position 0 and the session spinner to S1.
        assertEquals(0, pos(R.id.spQValue));
        assertEquals(1, pos(R.id.spSession));
        // The power spinner is moved to position 0 first, to show that restoring defaults puts it
        // back on 33 rather than keeping the user's pick.
        assertEquals("Defaults restored", tap(R.id.spPower, 0, R.id.btnRestoreDefaults));
        assertEquals(33, (int) r().getPower().getData());
        assertEquals(1, (int) r().getFrequencyRegion().getData());
        assertEquals(UHFSession.S0, r().getSession().getData());
        assertFalse(r().getInventoryTidModel().getData());
        assertFalse(UHFReader.isLedKLV);
        assertEquals(UHFRfMode.RFMODE_7, r().getRfMode().getData());
        assertEquals("33", ((Spinner) view(R.id.spPower)).getSelectedItem().toString());
        assertEquals(0, pos(R.id.spFrequencyBand));
        assertEquals(0, pos(R.id.spSession));
        assertEquals(7, pos(R.id.spRfMode));
        assertFalse(checked(R.id.cbTID) || checked(R.id.cbKLVLED));
    }

    @Test
    public void helpLinksShowHelpText() {
        open();
        // Pairs of a help link's view id and the string id its dialog should show.
        int[][] links = {{R.id.tvHelpSession, R.string.config_help_session},
                {R.id.tvHelpQ, R.string.config_help_q}, {R.id.tvHelpRfMode, R.string.config_help_rf_mode}};
        for (int[] link : links) {
            click(link[0]);
            // The latest dialog is the one this click opened; its text is read from the standard
            // android.R.id.message view.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(link[1]),
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            d.dismiss();
        }
    }
}
