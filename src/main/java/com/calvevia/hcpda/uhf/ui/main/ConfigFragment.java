/*
 * The settings page: gets and sets the reader's power, frequency band and point, session, Q, RF
 * link and RF mode, the EPC or EPC+TID data mode with its reserved-bank window, and the KLV LED,
 * plus a long-range preset and a restore of the defaults. Reader calls run on
 * AppExecutors.serial() and their results are posted back before any view is touched. Every
 * setting that UhfConnectionManager.restoreSavedConfig reads is saved through HcPreferences under
 * the same path and key, so a reconnect applies it again; the page shows the saved values.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.calvevia.hcpda.uhf.HcPreferences;
import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.enums.UHFRfMode;
import com.calvevia.hcpda.uhf.enums.UHFSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页。
 */
public class ConfigFragment extends BaseFragment implements View.OnClickListener {

    /** 与 UhfConnectionManager 相同的设置路径。 */
    private static final String PREF_PATH = UhfConnectionManager.PREF_PATH;
    /** 频段下标 -> 区域码，与 restoreSavedConfig 的映射一致。 */
    private static final int[] BAND_CODES = {1, 6, 8, 10, 255};
    /**
     * Highest fixed Q in the list, so the Q spinner gets 17 entries: position 0 is the dynamic
     * label and positions 1 to 16 stand for Q 0 to 15.
     */
    private static final int MAX_Q = 15;
    /** 远距离预设：最大功率、S1 会话、动态 Q。 */
    private static final int LONG_RANGE_POWER = 33;
    /**
     * A spinner position rather than a reader value: it goes through UHFSession.getValue and is
     * saved under "session" like any other session position, so showSaved selects index 1
     * afterwards.
     */
    private static final int LONG_RANGE_SESSION = 1;

    /**
     * Items are power values as text; showSaved and btnGetPower pick the entry by matching text,
     * and btnSetPower parses the selected text back to an int, so every item must be a plain
     * integer.
     */
    private Spinner spPower;
    private Spinner spFrequencyBand;
    /**
     * Items are MHz strings such as "920.125"; toKhz turns each into kHz, both for matching the
     * reader's value and for sending the chosen one.
     */
    private Spinner spFrequencyPoint;
    private Spinner spSession;
    private Spinner spQValue;
    private Spinner spRFLink;
    private Spinner spRfMode;
    private CheckBox cbEPC;
    private CheckBox cbTID;
    private CheckBox cbKLVLED;
    /**
     * Visible only in EPC+TID mode, as set by showDataMode.
     */
    private View llReservedConfig;
    private EditText etReservedAddr;
    private EditText etReservedLen;

    /**
     * All reads and writes use PREF_PATH, the path UhfConnectionManager reads when it restores
     * settings.
     */
    private final HcPreferences prefs = HcPreferences.getInstance();

    /** 在串行线程里执行的读写器调用。 */
    private interface ReaderCall<T> {
        /**
         * A null return or a nonzero result code is treated as failure by call.
         */
        UHFReaderResult<T> run();
    }

    /** 调用成功后在主线程处理数据。 */
    private interface OnData<T> {
        void handle(T data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spPower = view.findViewById(R.id.spPower);
        spFrequencyBand = view.findViewById(R.id.spFrequencyBand);
        spFrequencyPoint = view.findViewById(R.id.spFrequencyPoint);
        spSession = view.findViewById(R.id.spSession);
        spQValue = view.findViewById(R.id.spQValue);
        spRFLink = view.findViewById(R.id.spRFLink);
        spRfMode = view.findViewById(R.id.spRfMode);
        cbEPC = view.findViewById(R.id.cbEPC);
        cbTID = view.findViewById(R.id.cbTID);
        cbKLVLED = view.findViewById(R.id.cbKLVLED);
        llReservedConfig = view.findViewById(R.id.llReservedConfig);
        etReservedAddr = view.findViewById(R.id.etReservedAddr);
        etReservedLen = view.findViewById(R.id.etReservedLen);

        // Position 0 holds the dynamic label and positions 1 to 16 hold 0 through MAX_Q, which is
        // the layout the Q branch of onClick and showSaved expect.
        List<String> qValues = new ArrayList<>();
        qValues.add(getString(R.string.q_dynamic));
        for (int q = 0; q <= MAX_Q; q++) {
            qValues.add(String.valueOf(q));
        }
        spQValue.setAdapter(adapterOf(qValues));
        // Items follow UHFRfMode declaration order, so a spinner position equals the enum ordinal;
        // showSaved and btnSetRfMode both rely on this.
        List<String> rfModes = new ArrayList<>();
        for (UHFRfMode mode : UHFRfMode.values()) {
            rfModes.add(mode.name());
        }
        spRfMode.setAdapter(adapterOf(rfModes));

        // Buttons, the EPC and TID checkboxes, the KLV LED checkbox and the help labels all go to
        // onClick, which dispatches on the view id.
        int[] clickable = {R.id.btnGetPower, R.id.btnSetPower, R.id.btnGetFrequencyBand,
                R.id.btnSetFrequencyBand, R.id.btnGetFrequencyPoint, R.id.btnSetFrequencyPoint,
                R.id.btnGetSession, R.id.btnSetSession, R.id.btnSetQValue, R.id.btnGetRFLink,
                R.id.btnSetRFLink, R.id.btnSetRfMode, R.id.btnSetReservedAddr,
                R.id.btnPresetLongRange, R.id.btnRestoreDefaults, R.id.cbEPC, R.id.cbTID,
                R.id.cbKLVLED, R.id.tvHelpSession, R.id.tvHelpQ, R.id.tvHelpRfMode};
        for (int id : clickable) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Runs after the Q and RF mode adapters are set, because selecting a position needs the
        // items in place.
        showSaved();
    }

    private ArrayAdapter<String> adapterOf(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** 把已保存的设置显示到控件上（未保存的项显示 restoreSavedConfig 的默认值）。 */
    private void showSaved() {
        Context ctx = requireContext();
        // Power is matched as text with a default of 33; if no item reads exactly "33" the
        // selection stays as it is.
        select(spPower, String.valueOf(prefs.getInt(ctx, PREF_PATH, "power", 33)));
        // Band, session and Q are saved as spinner positions, not reader codes, so they are
        // selected directly.
        spFrequencyBand.setSelection(prefs.getInt(ctx, PREF_PATH, "frequency_band", 0));
        spSession.setSelection(prefs.getInt(ctx, PREF_PATH, "session", 0));
        spQValue.setSelection(prefs.getInt(ctx, PREF_PATH, "q_position", 0));
        // RF mode is saved as the mode id; fromId turns it back into an enum whose ordinal is the
        // spinner position, and an id with no matching enum leaves the spinner unchanged.
        UHFRfMode mode = UHFRfMode.fromId(prefs.getInt(ctx, PREF_PATH, "rf_mode", UHFRfMode.RFMODE_7.getId()));
        if (mode != null) {
            spRfMode.setSelection(mode.ordinal());
        }
        // With nothing saved the page shows EPC-only mode.
        showDataMode(prefs.getBoolean(ctx, PREF_PATH, "inventory_tid", false));
        cbKLVLED.setChecked(prefs.getBoolean(ctx, PREF_PATH, "klv_led", false));
        // Defaults are start address 0 and read length 1.
        etReservedAddr.setText(String.valueOf(prefs.getInt(ctx, PREF_PATH, "reserved_start_addr", 0)));
        etReservedLen.setText(String.valueOf(prefs.getInt(ctx, PREF_PATH, "reserved_read_len", 1)));
    }

    private void showDataMode(boolean tid) {
        // Both checkboxes are driven from one flag, so exactly one of them is checked.
        cbEPC.setChecked(!tid);
        cbTID.setChecked(tid);
        llReservedConfig.setVisibility(tid ? View.VISIBLE : View.GONE);
    }

    /** 选中文字等于 text 的一项；没有则不变。 */
    private static void select(Spinner spinner, String text) {
        // Compares with String.valueOf of each item, so the text must match exactly: "30" matches
        // "30" but not "30.0".
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    private static UHFReader reader() {
        return UHFReader.getInstance();
    }

    /** 串行执行 call；成功（结果码 0）时交给 onData，失败提示 fail。 */
    private <T> void call(final ReaderCall<T> call, final OnData<T> onData) {
        // Every reader call runs on the single serial thread, so calls from this page never
        // overlap with other serial work; the result is then handed to the main thread.
        AppExecutors.serial().execute(() -> {
            final UHFReaderResult<T> result = call.run();
            AppExecutors.post(() -> {
                // The page may have been detached while the call ran; touching views or
                // requireContext then would throw, so the result is dropped.
                if (!isAdded()) return;
                if (result != null && result.getResultCode() == 0) {
                    onData.handle(result.getData());
                } else {
                    toast(R.string.fail);
                }
            });
        });
    }

    /** 设置成功后保存并提示。 */
    private void set(ReaderCall<Boolean> call, final String key, final int value) {
        // The value is saved only after the reader accepts it, so a failed set leaves the stored
        // setting, and what a later restore applies, unchanged.
        call(call, ok -> {
            prefs.setInt(requireContext(), PREF_PATH, key, value);
            toast(R.string.success);
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnGetPower) {
            call(() -> reader().getPower(), power -> select(spPower, String.valueOf(power)));
        } else if (id == R.id.btnSetPower) {
            // Parsed on the main thread so the lambda captures a plain int rather than reading the
            // spinner from the serial thread.
            final int power = Integer.parseInt(spPower.getSelectedItem().toString());
            set(() -> reader().setPower(power), "power", power);
        } else if (id == R.id.btnGetFrequencyBand) {
            // The returned region code is searched in BAND_CODES; a code that is not in the table
            // leaves the spinner untouched.
            call(() -> reader().getFrequencyRegion(), code -> {
                for (int i = 0; i < BAND_CODES.length; i++) {
                    if (BAND_CODES[i] == code) spFrequencyBand.setSelection(i);
                }
            });
        } else if (id == R.id.btnSetFrequencyBand) {
            // The position selects the code and is itself what gets saved: position 2 sends
            // BAND_CODES[2] = 8 and stores 2.
            final int index = spFrequencyBand.getSelectedItemPosition();
            set(() -> reader().setFrequencyRegion(BAND_CODES[index]), "frequency_band", index);
        } else if (id == R.id.btnGetFrequencyPoint) {
            // Each item is converted to kHz before comparing, so "920.125" matches a reader value
            // of 920125.
            call(() -> reader().getFrequencyPoint(), khz -> {
                for (int i = 0; i < spFrequencyPoint.getCount(); i++) {
                    if (toKhz(spFrequencyPoint.getItemAtPosition(i)) == khz) spFrequencyPoint.setSelection(i);
                }
            });
        } else if (id == R.id.btnSetFrequencyPoint) {
            // Sent to the reader only; no preference key is written for the frequency point.
            final int khz = toKhz(spFrequencyPoint.getSelectedItem());
            call(() -> reader().setFrequencyPoint(khz), ok -> toast(R.string.success));
        } else if (id == R.id.btnGetSession) {
            // The session enum's ordinal is used as the spinner position.
            call(() -> reader().getSession(), session -> spSession.setSelection(session.ordinal()));
        } else if (id == R.id.btnSetSession) {
            final int index = spSession.getSelectedItemPosition();
            set(() -> reader().setSession(UHFSession.getValue(index)), "session", index);
        } else if (id == R.id.btnSetQValue) {
            // 位置 0 为动态 Q，位置 p 为固定 Q = p - 1，与 restoreSavedConfig 相同
            final int position = spQValue.getSelectedItemPosition();
            set(() -> position == 0 ? reader().setQ(0, -1) : reader().setQ(1, position - 1),
                    "q_position", position);
        } else if (id == R.id.btnGetRFLink) {
            // The returned link value is used directly as the spinner position.
            call(() -> reader().getRFLink(), link -> spRFLink.setSelection(link));
        } else if (id == R.id.btnSetRFLink) {
            final int link = spRFLink.getSelectedItemPosition();
            call(() -> reader().setRFLink(link), ok -> toast(R.string.success));
        } else if (id == R.id.btnSetRfMode) {
            // The spinner position indexes UHFRfMode.values(), which matches the order the adapter
            // was built in.
            setRfMode(UHFRfMode.values()[spRfMode.getSelectedItemPosition()]);
        } else if (id == R.id.cbEPC || id == R.id.cbTID) {
            // Both checkboxes share this branch: clicking TID selects EPC+TID and clicking EPC
            // selects EPC only. The view changes before the reader answers, and the flag is saved
            // only on success.
            final boolean tid = id == R.id.cbTID;
            showDataMode(tid);
            call(() -> reader().setInventoryTid(tid), ok -> {
                prefs.setBoolean(requireContext(), PREF_PATH, "inventory_tid", tid);
                toast(R.string.success);
            });
        } else if (id == R.id.btnSetReservedAddr) {
            setReserved();
        } else if (id == R.id.cbKLVLED) {
            // Read after the click has already toggled the box, so this is the new state.
            final boolean on = cbKLVLED.isChecked();
            call(() -> reader().setKLVLED(on), ok -> {
                prefs.setBoolean(requireContext(), PREF_PATH, "klv_led", on);
                toast(R.string.success);
            });
        } else if (id == R.id.btnPresetLongRange) {
            presetLongRange();
        } else if (id == R.id.btnRestoreDefaults) {
            restoreDefaults();
        } else if (id == R.id.tvHelpSession) {
            showHelp(R.string.config_help_session);
        } else if (id == R.id.tvHelpQ) {
            showHelp(R.string.config_help_q);
        } else if (id == R.id.tvHelpRfMode) {
            showHelp(R.string.config_help_rf_mode);
        }
    }

    /** "920.125"（MHz）-> 920125（kHz）。 */
    private static int toKhz(Object mhz) {
        // Math.round removes floating-point error; a value such as "920.1" times 1000 may land
        // slightly off 920100, and rounding gives exactly 920100.
        return (int) Math.round(Double.parseDouble(mhz.toString()) * 1000);
    }

    /** 设置后回读：模块保留了别的模式时提示 rf_mode_fallback。保存的是用户的选择。 */
    private void setRfMode(final UHFRfMode mode) {
        // Setting and reading back run in one serial task so no other call falls between them; a
        // failed set returns null, which call reports as a failure.
        call(() -> {
            UHFReaderResult<Boolean> set = reader().setRfMode(mode);
            return set != null && set.getResultCode() == 0 ? reader().getRfMode() : null;
        }, kept -> {
            // The chosen mode is saved even when the module kept a different one, so a later
            // restore asks for the chosen mode again.
            prefs.setInt(requireContext(), PREF_PATH, "rf_mode", mode.getId());
            // If the module reports a different mode, the fallback toast shows the chosen id and
            // the kept id, or "-" when no mode came back.
            if (kept == mode) {
                toast(getString(R.string.rf_mode_set, String.valueOf(mode.getId())));
            } else {
                toast(getString(R.string.rf_mode_fallback, String.valueOf(mode.getId()),
                        kept == null ? "-" : String.valueOf(kept.getId())));
            }
        });
    }

    private void setReserved() {
        final int addr;
        final int len;
        // Both fields are parsed before any reader call; empty or non-numeric input shows the fail
        // toast and sends nothing.
        try {
            addr = Integer.parseInt(etReservedAddr.getText().toString().trim());
            len = Integer.parseInt(etReservedLen.getText().toString().trim());
        } catch (NumberFormatException e) {
            toast(R.string.fail);
            return;
        }
        call(() -> {
            UHFReaderResult<Boolean> r = reader().setReservedStartAddress(addr);
            // The length is set only after the start address succeeds; otherwise the failed result
            // is passed on, so call shows fail and nothing is saved.
            return r != null && r.getResultCode() == 0 ? reader().setReservedReadLength(len) : r;
        }, ok -> {
            prefs.setInt(requireContext(), PREF_PATH, "reserved_start_addr", addr);
            prefs.setInt(requireContext(), PREF_PATH, "reserved_read_len", len);
            toast(R.string.success);
        });
    }

    private void presetLongRange() {
        // The application context is captured because preferences are written from the serial
        // task, possibly after the page has been detached.
        final Context ctx = requireContext().getApplicationContext();
        runSerial(() -> {
            // The three calls' results are not read; the preset values are saved after them in
            // either case.
            reader().setPower(LONG_RANGE_POWER);
            reader().setSession(UHFSession.getValue(LONG_RANGE_SESSION));
            // The same dynamic-Q call that Q position 0 makes in onClick, which matches the saved
            // q_position of 0.
            reader().setQ(0, -1);
            prefs.setInt(ctx, PREF_PATH, "power", LONG_RANGE_POWER);
            prefs.setInt(ctx, PREF_PATH, "session", LONG_RANGE_SESSION);
            prefs.setInt(ctx, PREF_PATH, "q_position", 0);
        }, () -> {
            // Skipped if the page was detached while the preset ran.
            if (!isAdded()) return;
            showSaved();
            toast(R.string.preset_done);
        });
    }

    /** 清除保存的设置，再由 restoreSavedConfig 按默认值应用到模块。 */
    private void restoreDefaults() {
        final Context ctx = requireContext().getApplicationContext();
        // Clearing first means restoreSavedConfig reads only defaults, and the showSaved call
        // afterwards displays those same defaults.
        prefs.clear(ctx, PREF_PATH);
        runSerial(() -> UhfConnectionManager.restoreSavedConfig(ctx), () -> {
            if (!isAdded()) return;
            showSaved();
            toast(R.string.restore_done);
        });
    }

    private void showHelp(int messageId) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.config_help)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
