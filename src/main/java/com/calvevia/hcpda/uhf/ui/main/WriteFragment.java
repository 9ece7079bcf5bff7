/*
 * Writes data to a UHF tag from a form: hex or ASCII data, password, address, length, memory bank,
 * and optional select filter. A click on the write button, the checkbox with id cb_write_zh, or a
 * key code from onKeyDownTo calls write(). write() checks the input, picks word mode or byte mode,
 * and hands the work to runSerial; a second Runnable clears the running flag. The worker methods
 * call UHFReader off the main thread and report results with toastOnMain. Changing the bank in the
 * spinner resets the address and length fields to defaults for that bank.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.utils.DataConverter;

/**
 * 写标签 Fragment。
 * 功能：
 * 1) 支持 ASCII -> HEX 转换写入
 * 2) 支持按字节写入（自动按 16bit word 边界补齐）
 * 3) 支持写前选择指定标签
 */
public class WriteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 日志 TAG。
     */
    private static final String TAG = "WriteFragment";

    /**
     * Bank 常量。
     */
    private static final int MEMBANK_RESERVED = 0;
    /**
     * The spinner position is passed straight to the reader as the bank number, so these constants
     * must match the spinner's entry order.
     */
    private static final int MEMBANK_EPC = 1;

    /**
     * MemBank 常量：用于按字节读写。
     */
    private static final int BYTE_MODE_MEMBANK = 3;

    /**
     * EPC Bank 默认起始地址。
     */
    private static final int EPC_START_ADDR = 2;

    /**
     * encode uses only indices 0 to 15, so its output is always upper-case hex; the lower-case
     * letters are never reached.
     */
    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

    /**
     * This is the default length in words that is put in the length field when the Reserved bank
     * is chosen.
     */
    private static final int RESERVED_WORD_COUNT = 4;

    private EditText etAddressWrite;
    private EditText etPWDWrite;
    private EditText etDataWrite;
    private EditText etLenWrite;
    private Spinner spMembankWrite;
    private Button btnWrite;

    private CheckBox cbSelectWrite;
    private CheckBox cbWriteZh;
    private CheckBox cbWriteByte;
    private CheckBox cbAsciiWrite;

    /**
     * 写前选择实体（Select 匹配条件）。
     */
    private SelectEntity selectEntity = null;

    /**
     * 是否按字节写入（由 cb2 控制）。
     */
    private boolean bWriteByte = false;

    /**
     * 写入进行中标记，避免重复触发写入。
     */
    private boolean running = false;

    /**
     * Only inflates the layout; all view lookups happen in onViewCreated, after the view exists.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_write, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound before listeners and defaults, because applyMembankDefaults writes into
        // the address and length fields.
        super.onViewCreated(view, savedInstanceState);

        // 1) 绑定控件
        etAddressWrite = view.findViewById(R.id.etAddressWrite);
        etPWDWrite = view.findViewById(R.id.etPWDWrite);
        etDataWrite = view.findViewById(R.id.etDataWrite);
        etLenWrite = view.findViewById(R.id.etLenWrite);
        spMembankWrite = view.findViewById(R.id.spMembankWrite);
        btnWrite = view.findViewById(R.id.btnWrite);

        cbSelectWrite = view.findViewById(R.id.cbSelectWrite);
        cbWriteZh = view.findViewById(R.id.cb_write_zh);
        // The byte-mode and ASCII checkboxes are known in the layout only by the ids cb2 and cb3.
        cbWriteByte = view.findViewById(R.id.cb2);
        cbAsciiWrite = view.findViewById(R.id.cb3);

        // 2) 绑定事件
        btnWrite.setOnClickListener(this);
        cbSelectWrite.setOnClickListener(this);
        cbWriteByte.setOnClickListener(this);
        cbWriteZh.setOnClickListener(this);
        cbAsciiWrite.setOnClickListener(this);

        // 3) 初始化默认值
        spMembankWrite.setSelection(MEMBANK_EPC);
        // Every spinner change overwrites the address and length the user typed with that bank's
        // defaults.
        spMembankWrite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyMembankDefaults(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });

        // Applies the defaults once right away, so the fields are filled before any selection
        // callback arrives.
        applyMembankDefaults(spMembankWrite.getSelectedItemPosition());
    }

    /**
     * 按 BANK 自动调整地址与长度：
     * - EPC Bank：默认从 2 写入
     * - Reserved Bank：默认写 4 word
     */
    private void applyMembankDefaults(int membankPos) {
        // The EPC bank starts at word 2; every other bank starts at 0.
        etAddressWrite.setText(String.valueOf(membankPos == MEMBANK_EPC ? EPC_START_ADDR : 0));

        // Reserved gets RESERVED_WORD_COUNT words and every other bank gets 6. The write code
        // works out its own word count from the data, not from this field.
        int lengthWord = (membankPos == MEMBANK_RESERVED ? RESERVED_WORD_COUNT : 6);
        etLenWrite.setText(String.valueOf(lengthWord));
    }

    /**
     * 扳机键触发写入。
     */
    @Override
    public void onKeyDownTo(int keyCode) {
        super.onKeyDownTo(keyCode);
        // Only these two key codes start a write; other keys are left to the base class.
        if (keyCode == 287 || keyCode == 286) {
            write();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Either of these ids starts the same write path as the write button.
        if (id == R.id.cb_write_zh || id == R.id.btnWrite) {
            write();
        } else if (id == R.id.cbSelectWrite) {
            if (cbSelectWrite.isChecked()) {
                // The dialog opens only when the box becomes checked. It gets the current
                // selectEntity, so an earlier filter can be edited.
                SelectTagDialog.show(requireContext(), selectEntity, new SelectTagDialog.Listener() {
                    @Override
                    public void onResult(SelectEntity entity) {
                        // A null result keeps the old object but sets its length to 0, so a later
                        // selected write passes a filter of zero length.
                        if (entity == null) {
                            // 无匹配条件时把 length 设为 0
                            if (selectEntity != null) {
                                selectEntity.setLength(0);
                            }
                            return;
                        }
                        selectEntity = entity;
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling unchecks the box, so write() then passes no select target.
                        cbSelectWrite.setChecked(false);
                    }
                });
            }
        } else if (id == R.id.cb2) {
            // The mode is cached in a field when clicked; write() reads this field, not the
            // checkbox.
            bWriteByte = cbWriteByte.isChecked();
            Log.d(TAG, "bWriteByte: " + bWriteByte);
        }
    }

    /**
     * 写入入口：
     * 1) 校验数据长度
     * 2) 获取写密码
     * 3) 判断写入模式（按字/按字节）并在后台线程执行
     * 4) 通过主线程 Toast 输出结果
     */
    public void write() {
        // Stops a second write while one is still running. The flag is cleared only by the
        // Runnable passed to runSerial.
        if (running) {
            return;
        }

        String data = etDataWrite.getText().toString();

        // 若勾选 ASCII（cb3），先把 ASCII 转成 HEX
        if (cbAsciiWrite.isChecked()) {
            // ASCII text becomes two hex digits for each encoded byte, so the odd-length check
            // below can only fail on raw hex input.
            data = getHexData(data);
            Log.d(TAG, "write: ASCII 转成 16 进制 = " + data);
        }

        // The data must be whole bytes; "ABC" is rejected before any reader call.
        if (data.length() % 2 == 1) {
            toast(R.string.input_length_error);
            return;
        }

        // The hint is the default password. A typed password replaces it, but only if it is
        // exactly 8 characters long.
        String pwd = etPWDWrite.getHint().toString();
        if (!TextUtils.isEmpty(etPWDWrite.getText())) {
            pwd = etPWDWrite.getText().toString();
            if (pwd.length() != 8) {
                toast(R.string.tips);
                return;
            }
        }

        // 匹配条件：cbSelectWrite 勾选才传入
        final SelectEntity target = cbSelectWrite.isChecked() ? selectEntity : null;

        // final 变量供 Runnable 捕获
        final String finalPassword = pwd;
        final String finalData = data;

        // Byte mode needs an address typed as a decimal byte offset; the hint is not used on this
        // path, the select target is.
        if (bWriteByte) {
            // --- 按字节写入 ---
            String addrStr = etAddressWrite.getText().toString().trim();
            if (addrStr.isEmpty()) {
                toast(R.string.input_address);
                return;
            }

            final int addrByte;
            try {
                // A non-numeric address shows the same message as an empty one.
                addrByte = Integer.parseInt(addrStr);
            } catch (NumberFormatException e) {
                toast(R.string.input_address);
                return;
            }

            // The flag is set only after all checks pass, so a rejected input never leaves write()
            // locked.
            running = true;
            runSerial(new Runnable() {
                @Override
                public void run() {
                    writeByByte(finalPassword, finalData, addrByte, target);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    running = false;
                }
            });
        } else {
            // --- 按字写入 ---
            if (finalData.isEmpty()) {
                toast(R.string.no);
                return;
            }

            // Word mode uses the typed address, or the hint if it is empty or not a number, or 0
            // if both fail.
            final int address = parseIntOrHint(etAddressWrite, 0);
            // The bank is read on the main thread and captured before the background work starts.
            final int membank = spMembankWrite.getSelectedItemPosition();

            running = true;
            runSerial(new Runnable() {
                @Override
                public void run() {
                    writeByWord(finalPassword, finalData, membank, address, target);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    running = false;
                }
            });
        }
    }

    /**
     * 按字节写入：地址或长度不按 word 对齐时先读出原数据再替换。
     */
    private void writeByByte(String password, String hexData, int addrByte, SelectEntity target) {
        // The byte offset becomes a word address by integer division; byte 3 is in word 1.
        int numByte = hexData.length() / 2;
        int addrWord = addrByte / 2;
        int lenWord;
        String readData = null;
        String writeData = null;

        // Finds how many words the write covers. At odd byte 3 with 1 byte of data this gives 0 +
        // 1 = 1 word; at even byte 4 with 4 bytes it gives 2 words.
        if (addrByte % 2 == 1) {
            lenWord = numByte / 2 + 1;
        } else {
            lenWord = (numByte + 1) / 2;
        }

        Log.d(TAG, "addrByte=" + addrByte + " numByte=" + numByte);

        // A write that starts or ends inside a word needs read-modify-write, because the reader
        // writes whole words only.
        if (addrByte % 2 == 1 || numByte % 2 == 1) {
            // 需要读改写：先读出原数据，再替换对应 byte
            UHFReaderResult<String> readResult = UHFReader.getInstance().read("00000000", BYTE_MODE_MEMBANK, addrWord, lenWord, target);
            // Any read failure, or empty data, stops the write before anything is sent to the tag.
            if (readResult == null || readResult.getResultCode() != 0) {
                toastOnMain(R.string.fail);
                return;
            }
            readData = readResult.getData();
            if (TextUtils.isEmpty(readData)) {
                toastOnMain(R.string.fail);
                return;
            }

            // Both strings become byte arrays so the new bytes can be placed into the words read
            // from the tag.
            byte[] readBytes = DataConverter.hexToBytes(readData);
            byte[] dataBytes = DataConverter.hexToBytes(hexData);
            if (readBytes == null || dataBytes == null) {
                toastOnMain(R.string.fail);
                return;
            }

            // The new bytes go in at offset 0 or 1 inside the read buffer. For byte 3 and data
            // "AB", 0xAB replaces the second byte of word 1, and the first byte keeps its value.
            System.arraycopy(dataBytes, 0, readBytes, addrByte % 2, numByte);
            writeData = DataConverter.bytesToHex(readBytes);
            Log.d(TAG, "write: " + writeData);
        } else {
            // Aligned data already fills whole words, so it is written as given.
            writeData = hexData;
        }

        // The read and the write use the same addrWord and lenWord, so only the words that were
        // read are written back.
        UHFReaderResult<Boolean> writeResult = UHFReader.getInstance().write(password, BYTE_MODE_MEMBANK, addrWord, lenWord, writeData, target);
        if (writeResult == null || writeResult.getResultCode() != 0) {
            toastOnMain(R.string.fail);
            return;
        }
        toastOnMain(R.string.success);
    }

    /**
     * 按字写入：直接写入指定区域。
     */
    private void writeByWord(String password, String hexData, int membank, int address, SelectEntity target) {
        // Data that ends inside a word is completed from the tag, so that word's last byte stays.
        hexData = padStringToMultipleOfFour(address, hexData, membank, target);
        // There are four hex digits per 16-bit word, so "112233445566" gives 3 words.
        int lengthWord = hexData.length() / 4;
        Log.d(TAG, "write: membank=" + membank + " wordCount=" + lengthWord);

        // target is null unless the select box was checked, and then it holds the filter from the
        // dialog.
        UHFReaderResult<Boolean> writeResult = UHFReader.getInstance().write(password, membank, address, lengthWord, hexData, target);
        if (writeResult == null || writeResult.getResultCode() != 0) {
            toastOnMain(R.string.fail);
            return;
        }
        toastOnMain(R.string.success);
    }

    /**
     * Toast 输出到主线程（避免在非 UI 线程直接 toast）。
     */
    private void toastOnMain(final int resId) {
        // The worker methods run off the main thread, so the toast is posted to AppExecutors
        // instead of being shown directly.
        AppExecutors.post(new Runnable() {
            @Override
            public void run() {
                toast(resId);
            }
        });
    }

    /**
     * 写指定 EPC ID。
     */
    public void writeSelectEPCID() {
        // The entered text is only checked for odd length; the call below always uses its own
        // fixed arguments.
        String data = etDataWrite.getText().toString();

        if (data.length() % 2 == 1) {
            toast(R.string.input_length_error);
            return;
        }

        // This call runs on the calling thread, unlike write(), and its result is shown right
        // away.
        UHFReaderResult<Boolean> result = UHFReader.getInstance().writeEPCID("00000000", 16, "3333BBBB", "44440000");
        toast(result != null && result.getResultCode() == 0 ? R.string.success : R.string.fail);
    }

    /**
     * 填充字符串长度到 4 的倍数（不足部分用从标签读出的数据补齐）
     *
     * @param addr 起始地址
     * @param str  原始十六进制字符串
     * @param membank 写入的存储区
     * @param target  匹配条件，可为 null
     * @return 填充后的字符串
     */
    public static String padStringToMultipleOfFour(int addr, String str, int membank, SelectEntity target) {
        // 计算当前字符串长度
        int length = str.length();

        // 计算长度对 4 的余数
        int remainder = length % 4;
        // Input whose length is already a multiple of four hex digits is returned unchanged, with
        // no read.
        if (remainder == 0) {
            // 如果长度已经是 4 的倍数，则不需要填充
            return str;
        }

        // numWord counts complete groups of four digits, so the partly covered word is the one at
        // addr + numWord.
        int numWord = length / 4;

        // For 6 hex digits the remainder is 2 and numWord is 1, so the word at addr + 1 is read.
        UHFReaderResult<String> readResult = UHFReader.getInstance().read("00000000", membank, addr + numWord, 1, target);
        String readData = readResult == null ? null : readResult.getData();

        // The missing 4 - remainder digits are the trailing digits of that word; for 6 digits,
        // its last 2 are appended to make 8.
        if (!TextUtils.isEmpty(readData) && readData.length() >= 4) {
            // 填充字符串
            return str + readData.substring(remainder, 4);
        }

        // When the read fails or returns too little, the original string is returned without
        // padding.
        return str;
    }

    /**
     * ASCII -> HEX 的转换入口。
     *
     * @param data ASCII 输入
     * @return HEX 字符串
     */
    private String getHexData(String data) {
        // This is the one place write() uses to turn ASCII input into hex.
        return encode(data);
    }

    /**
     * ASCII 转 HEX。
     */
    public static String encode(String bytes) {
        // getBytes() uses the platform default charset, so a character outside ASCII may turn into
        // several bytes and several hex pairs.
        StringBuilder sb = new StringBuilder(bytes.getBytes().length * 2);
        // 将每一个字节转换为两位十六进制字符
        for (int i = 0; i < bytes.getBytes().length; i++) {
            // 先取高 4 位，再取低 4 位
            sb.append(HEX_DIGITS.charAt((bytes.getBytes()[i] & 0xf0) >> 4));
            // Masking each byte before shifting keeps negative bytes in range; "AB" becomes
            // "4142".
            sb.append(HEX_DIGITS.charAt(bytes.getBytes()[i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * 从 EditText 读取 int，优先使用文本值，若为空则使用 hint，若仍失败则返回默认值。
     */
    private static int parseIntOrHint(EditText editText, int defaultValue) {
        // The typed text comes first; if it is empty or not a number, the hint is tried next.
        String raw = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(raw)) {
            try {
                return Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
            }
        }
        // A missing hint counts as empty, so it falls through to the default.
        CharSequence hint = editText.getHint();
        String hintText = hint == null ? "" : hint.toString().trim();
        if (!TextUtils.isEmpty(hintText)) {
            try {
                return Integer.parseInt(hintText);
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        // The default is returned when neither the text nor the hint gives a number.
        return defaultValue;
    }
}
