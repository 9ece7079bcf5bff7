/*
 * Reads one memory bank of a tag through UHFReader using the values in the form, and shows the
 * result as hex or, optionally, as decoded text. read is started by the button or the scan keys;
 * it validates the password, optionally converts a byte-based address and length to words, and
 * runs the reader call through runSerial. The result is posted back to applyReadResult, which
 * trims it and writes it out. The running flag keeps a second read from starting until that post
 * arrives, and selectEntity carries the optional filter from SelectTagDialog.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;

import java.io.ByteArrayOutputStream;

/**
 * Read from one memory bank with optional byte-mode + ASCII-decode helpers.
 * Pressing one of the scan keys starts the read.
 */
public class ReadFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ReadFragment";

    private static final int MEMBANK_RESERVED = 0;
    private static final int MEMBANK_EPC = 1;
    private static final int RESERVED_WORD_COUNT = 4;
    private static final int EPC_START_ADDR = 2;
    private static final int DEFAULT_WORD_COUNT = 6;
    private static final int DEFAULT_START_ADDR = 0;

    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

    private EditText etAddressRead;
    private EditText etDataRead;
    private EditText etPWDRead;
    private EditText etLenRead;
    private Spinner spMembankRead;
    private Button btnRead;
    private CheckBox cbSelectRead;
    private CheckBox cbReadByte;
    private CheckBox cbReadAscii;

    /** Last selection made via {@link SelectTagDialog}, or null. */
    private SelectEntity selectEntity = null;
    /**
     * Set just before a read is queued and cleared only in the posted result callback.
     */
    private boolean running = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_read, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etAddressRead = view.findViewById(R.id.etAddressRead);
        etPWDRead = view.findViewById(R.id.etPWDRead);
        etDataRead = view.findViewById(R.id.etDataRead);
        etLenRead = view.findViewById(R.id.etLenRead);
        spMembankRead = view.findViewById(R.id.spMembankRead);
        btnRead = view.findViewById(R.id.btnRead);
        cbSelectRead = view.findViewById(R.id.cbSelectRead);
        cbReadByte = view.findViewById(R.id.cb3);
        cbReadAscii = view.findViewById(R.id.cb4);

        btnRead.setOnClickListener(this);
        cbSelectRead.setOnClickListener(this);
        cbReadAscii.setOnClickListener(this);
        cbReadByte.setOnClickListener(this);

        spMembankRead.setSelection(MEMBANK_EPC);
        spMembankRead.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyMembankDefaults(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });
        // The spinner listener may also fire on the initial selection; calling it here fills the
        // fields either way.
        applyMembankDefaults(spMembankRead.getSelectedItemPosition());
    }

    /**
     * Each bank change overwrites whatever address and length the user typed. EPC starts at word
     * 2, reserved reads 4 words, and every other bank starts at 0 and reads 6.
     */
    private void applyMembankDefaults(int membank) {
        etAddressRead.setText(
                String.valueOf(membank == MEMBANK_EPC ? EPC_START_ADDR : DEFAULT_START_ADDR));
        etLenRead.setText(
                String.valueOf(membank == MEMBANK_RESERVED
                        ? RESERVED_WORD_COUNT : DEFAULT_WORD_COUNT));
    }

    @Override
    public void onKeyDownTo(int keycode) {
        super.onKeyDownTo(keycode);
        // Device scan keys
        if (keycode == 287 || keycode == 286) {
            read();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRead) {
            read();
        } else if (id == R.id.cbSelectRead) {
            // Only checking the box opens the dialog. Unchecking leaves selectEntity as it is, and
            // read ignores it while the box is unchecked.
            if (cbSelectRead.isChecked()) {
                SelectTagDialog.show(requireContext(), selectEntity, new SelectTagDialog.Listener() {
                    @Override
                    public void onResult(SelectEntity entity) {
                        if (entity == null) {
                            // A cleared filter keeps the old entity object but sets its length to
                            // 0, and the box stays checked.
                            if (ReadFragment.this.selectEntity != null) {
                                ReadFragment.this.selectEntity.setLength(0);
                            }
                        } else {
                            ReadFragment.this.selectEntity = entity;
                        }
                    }

                    @Override
                    public void onCancel() {
                        cbSelectRead.setChecked(false);
                    }
                });
            }
        }
    }

    /** Run a single read with whatever the form currently holds. */
    public void read() {
        if (running) return;

        // An empty field falls back to the hint. A typed password must be exactly 8 characters or
        // the read is refused.
        String password = etPWDRead.getHint().toString();
        if (!TextUtils.isEmpty(etPWDRead.getText())) {
            password = etPWDRead.getText().toString();
            if (password.length() != 8) {
                toast(R.string.tips);
                return;
            }
        }

        int address = parseIntOrHint(etAddressRead, DEFAULT_START_ADDR);
        int wordCount = parseIntOrHint(etLenRead, 1);
        // The byte address and length are kept from before the conversion below, so
        // applyReadResult can trim the word-aligned data.
        final int byteAddress = address;
        final int byteLength = wordCount;
        final boolean byteMode = cbReadByte.isChecked();
        final boolean asciiMode = cbReadAscii.isChecked();

        // In this mode the form's address and length count bytes, two per word. Example: address 3
        // is odd, so length 4 becomes 4 / 2 + 1 = 3 words from word 1. Address 2 is even, so
        // length 3 becomes (3 + 1) / 2 = 2 words from word 1.
        if (byteMode) {
            // Reads whole words covering the requested range; trimmed afterwards.
            if (address % 2 == 1) {
                wordCount = wordCount / 2 + 1;
            } else {
                wordCount = (wordCount + 1) / 2;
            }
            address = address / 2;
        }

        final String finalPassword = password;
        final int membank = spMembankRead.getSelectedItemPosition();
        final int startWord = address;
        final int wordNum = wordCount;
        // The filter is passed only while its box is checked; otherwise the reader gets null.
        final SelectEntity finalTarget = cbSelectRead.isChecked() ? selectEntity : null;

        running = true;
        runSerial(() -> {
            UHFReaderResult<String> readerResult = UHFReader.getInstance().read(
                    finalPassword, membank, startWord, wordNum, finalTarget);
            // running is cleared only here, in the same callback as the UI update, so the flag and
            // the fields change together.
            AppExecutors.post(() -> {
                running = false;
                applyReadResult(readerResult, byteMode, asciiMode, byteAddress, byteLength);
            });
        }, null);
    }

    private void applyReadResult(UHFReaderResult<String> readerResult,
                                 boolean byteMode,
                                 boolean asciiMode,
                                 int byteAddress,
                                 int byteLength) {
        String finalData = "";
        if (readerResult != null && readerResult.getResultCode() == 0) {
            toast(R.string.success);
            int start = 0;
            if (byteMode) {
                // Start skips one byte (two hex characters) when the byte address is odd. With
                // address 3 and length 4, start is 2 and end is 10 within the 12 characters of
                // three words. With address 2 and length 3, start is 0 and end is 6 within 8
                // characters.
                start = byteAddress % 2 * 2;
                int end = byteLength * 2 + start;
                String data = readerResult.getData();
                // Short or missing data clamps end to what arrived, and start resets to 0 if it
                // has passed end.
                if (data == null || end > data.length()) {
                    end = data != null ? data.length() : 0;
                }
                if (start > end) start = 0;
                finalData = data != null ? data.substring(start, end) : "";
            } else {
                finalData = readerResult.getData();
            }
            etDataRead.setText(finalData);
            // Text mode replaces the hex just written with its decoded form.
            if (asciiMode) {
                etDataRead.setText(decode(finalData));
            }
            Log.d(TAG, "read done, len="
                    + (finalData != null ? finalData.length() : 0));
        } else {
            etDataRead.setText("");
            toast(R.string.fail);
        }
    }

    /**
     * Tries the typed text, then the hint, then the fallback. Text that is not an integer moves on
     * to the next source.
     */
    private static int parseIntOrHint(EditText et, int fallback) {
        String text = et.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
            }
        }
        String hint = et.getHint() == null ? "" : et.getHint().toString().trim();
        if (!TextUtils.isEmpty(hint)) {
            try {
                return Integer.parseInt(hint);
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    /** Convert hex-encoded ASCII payload to a String. */
    public static String decode(String bytes) {
        if (bytes == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
        // Each pair of characters becomes one byte, high digit first, and a trailing single
        // character is dropped. The bytes are turned into text with the platform default charset.
        for (int i = 0; i + 1 < bytes.length(); i += 2) {
            baos.write(
                    (HEX_DIGITS.indexOf(Character.toUpperCase(bytes.charAt(i))) << 4)
                            | HEX_DIGITS.indexOf(Character.toUpperCase(bytes.charAt(i + 1))));
        }
        return new String(baos.toByteArray());
    }
}
