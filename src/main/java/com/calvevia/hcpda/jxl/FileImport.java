/*
 * Writes the inventory list as a CSV file into the export folder: a header row, then one row per
 * tag with its EPC, TID, RSSI and read count, and in ASCII mode the EPC's decoded text as well.
 */
package com.calvevia.hcpda.jxl;

import android.util.Log;

import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.ui.main.InventoryFragment;
import com.calvevia.hcpda.uhf.ui.main.TagListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 导出 CSV。
 */
public final class FileImport {

    private static final String TAG = "FileImport";

    private FileImport() {
    }

    /**
     * 导出标签列表到 {@link InventoryFragment#getDBFileDir()} 下的 fileName。
     *
     * @return 写成功返回 true
     */
    public static boolean daochu(String fileName, List<UHFTagEntity> tags, boolean ascii) {
        File file = new File(InventoryFragment.getDBFileDir(), fileName);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(ascii ? "EPC,TID,RSSI,Count,ASCII\n" : "EPC,TID,RSSI,Count\n");
            for (UHFTagEntity tag : tags) {
                w.write(cell(tag.getEcpHex()) + "," + cell(tag.getTidHex()) + ","
                        + tag.getRssi() + "," + tag.getCount());
                if (ascii) {
                    w.write("," + cell(TagListAdapter.decode(tag.getEcpHex())));
                }
                w.write("\n");
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "export failed: " + file, e);
            return false;
        }
    }

    /** 含逗号、引号或换行的值加引号，引号加倍。 */
    private static String cell(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
