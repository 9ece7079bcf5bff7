/*
 * Shows scanned UHF tags as RecyclerView rows and keeps the row updates small. Callers submit
 * lists of TagRow, each with a stable key and a tag entity. The DiffUtil callback matches rows by
 * key and works out a payload bitmask from the fields that changed. The payload bind then redraws
 * only those views. Three display flags (ASCII, UPC, LED checkbox) and a set of checked EPC hex
 * strings are kept in the adapter; changing them rebinds every row. Check state is stored per EPC,
 * not per position, so it follows a tag when the list is reordered.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * 标签列表适配器：基于 ListAdapter + DiffUtil
 *
 * - 仅对改变的 item 进行更新（通过 payload），或自动计算最小更新集合。
 */
public class TagListAdapter extends ListAdapter<TagListAdapter.TagRow, TagListAdapter.ViewHolder> {

    /** HEX 解码用的字符集合。 */
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Each payload flag is its own bit, so several changes can be ORed into one int; RSSI and
     * count changing together gives 1 | 2 = 3.
     */
    private static final int PAYLOAD_RSSI = 1;
    private static final int PAYLOAD_COUNT = 1 << 1;
    private static final int PAYLOAD_TEXT = 1 << 2;
    /** Sent to every row after a new list is shown, so that rows that shifted are renumbered. */
    private static final int PAYLOAD_POSITION = 1 << 3;

    /** DiffUtil 回调：判断“同一个标签”与“内容是否变化”。 */
    private static final DiffUtil.ItemCallback<TagRow> DIFF_CALLBACK = new DiffUtil.ItemCallback<TagRow>() {
        @Override
        public boolean areItemsTheSame(@NonNull TagRow oldItem, @NonNull TagRow newItem) {
            // Rows count as the same item only by key, so a tag whose key stays the same keeps its
            // ViewHolder and gets a partial update rather than a remove and insert.
            return oldItem.key.equals(newItem.key);
        }

        @Override
        public boolean areContentsTheSame(@NonNull TagRow oldItem, @NonNull TagRow newItem) {
            // 同一引用，快速判定
            if (oldItem.tag == newItem.tag) {
                // When both rows hold the same entity instance, no fields are compared, so a
                // change has to arrive as a new entity object to be noticed here.
                return true;
            }

            // The contents are equal exactly when getPayload finds no changed field, so this check
            // and getChangePayload always agree.
            return getPayload(oldItem, newItem) == 0;
        }

        @Override
        public Object getChangePayload(@NonNull TagRow oldItem, @NonNull TagRow newItem) {
            int payload = getPayload(oldItem, newItem);
            // Returning null when nothing differs makes RecyclerView fall back to a full bind
            // instead of sending an empty payload.
            return payload == 0 ? null : payload;
        }
    };

    /**
     * Builds the bitmask by comparing RSSI, count and the three hex strings of the two entities; a
     * change in any text field sets one shared bit.
     */
    private static int getPayload(TagRow oldItem, TagRow newItem) {
        UHFTagEntity a = oldItem.tag;
        UHFTagEntity b = newItem.tag;

        int payload = 0;

        if (a.getRssi() != b.getRssi()) {
            payload |= PAYLOAD_RSSI;
        }

        if (a.getCount() != b.getCount()) {
            payload |= PAYLOAD_COUNT;
        }

        // EPC/TID/Reserved 任一变化都需要刷新展示与 UPC/ASCII 解析
        if (!Objects.equals(a.getEcpHex(), b.getEcpHex())
                || !Objects.equals(a.getTidHex(), b.getTidHex())
                || !Objects.equals(a.getReservedHex(), b.getReservedHex())) {
            payload |= PAYLOAD_TEXT;
        }

        return payload;
    }

    /**
     * 用于 DiffUtil 的列表单元。
     */
    public static final class TagRow {
        /** 稳定 key。 */
        public final String key;

        /** 标签数据实体。 */
        public final UHFTagEntity tag;

        /**
         * Both fields are final, so the key DiffUtil matches on cannot change after the row is
         * created.
         */
        public TagRow(String key, UHFTagEntity tag) {
            this.key = key;
            this.tag = tag;
        }
    }

    /** 是否展示 ASCII 译文。 */
    private boolean asciiMode;

    /** 是否展示 UPC 解析结果。 */
    private boolean upcMode;

    /** 是否展示 LED 选择框。 */
    private boolean ledMode;

    /** 多选勾选集合（以 EPC HEX 为键）。 */
    private final HashSet<String> checkedEpcs = new HashSet<>();

    /**
     * 构造方法。
     *
     * @param asciiMode 是否开启 ASCII 模式。
     * @param upcMode   是否开启 UPC 模式。
     * @param ledMode   是否开启 LED 模式。
     */
    public TagListAdapter(boolean asciiMode, boolean upcMode, boolean ledMode) {
        // All three flags only decide how views are bound, so setting them before any list is
        // submitted needs no notify.
        super(DIFF_CALLBACK);
        this.asciiMode = asciiMode;
        this.upcMode = upcMode;
        this.ledMode = ledMode;
    }

    /**
     * Does nothing when the value is unchanged; otherwise every visible row is rebound, because
     * the ASCII line is shown or hidden during binding.
     */
    public void setAsciiMode(boolean asciiMode) {
        if (this.asciiMode == asciiMode) {
            return;
        }
        this.asciiMode = asciiMode;
        notifyDataSetChanged();
    }

    public void setUpcMode(boolean upcMode) {
        if (this.upcMode == upcMode) {
            return;
        }
        this.upcMode = upcMode;
        notifyDataSetChanged();
    }

    /**
     * Unlike the other setters, this one always notifies, and turning LED mode off also drops
     * every check, so re-enabling it starts with nothing selected.
     */
    public void setLedMode(boolean ledMode) {
        this.ledMode = ledMode;
        if (!ledMode) {
            checkedEpcs.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 判断某一行是否被勾选。
     *
     * @param position 列表位置。
     * @return true 表示已勾选。
     */
    public boolean isItemChecked(int position) {
        // Positions outside the current list give false instead of throwing, which lets the
        // background code call this with stale positions.
        if (position < 0 || position >= getItemCount()) {
            return false;
        }
        // The lookup is by EPC, so two rows with the same EPC share one check state; a row with a
        // null EPC is never checked.
        String epcHex = getItem(position).tag.getEcpHex();
        return epcHex != null && checkedEpcs.contains(epcHex);
    }

    /**
     * 设置某一行的勾选状态。
     *
     * @param position 列表位置。
     * @param checked  是否勾选。
     */
    public void setItemChecked(int position, boolean checked) {
        // Out-of-range positions and null EPCs are ignored without notifying, so nothing is
        // redrawn in those cases.
        if (position < 0 || position >= getItemCount()) {
            return;
        }

        String epcHex = getItem(position).tag.getEcpHex();
        if (epcHex == null) {
            return;
        }

        if (checked) {
            checkedEpcs.add(epcHex);
        } else {
            checkedEpcs.remove(epcHex);
        }

        // Only this row is rebound, with no payload, so it goes through the full bind and picks up
        // both the checkbox and the background.
        notifyItemChanged(position);
    }

    /**
     * 获取所有已勾选标签的 EPC HEX。
     *
     * @return EPC HEX 数组列表。
     */
    public List<String> getCheckedEpcHexList() {
        // Returns a copy, so callers may change the list without touching the adapter's set; the
        // order follows the HashSet, not the list order.
        return new ArrayList<>(checkedEpcs);
    }

    /**
     * 设置需要勾选的 EPC 列表。
     *
     * @param epcHexs EPC HEX 列表。
     */
    public void setCheckedEpcs(List<String> epcHexs) {
        // Replaces the whole selection rather than merging; a null list just clears it.
        checkedEpcs.clear();
        if (epcHexs != null) {
            checkedEpcs.addAll(epcHexs);
        }
        notifyDataSetChanged();
    }

    /**
     * 清空勾选集合。
     */
    public void clearChecked() {
        // Skips the full rebind when there is nothing to clear.
        if (!checkedEpcs.isEmpty()) {
            checkedEpcs.clear();
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A plain bind with no payload always redraws every field of the row.
        TagRow row = getItem(position);
        bindFull(holder, position, row);
    }

    @Override
    public void onCurrentListChanged(@NonNull List<TagRow> previousList, @NonNull List<TagRow> currentList) {
        // DiffUtil rebinds only rows whose contents changed, so rows shifted by an insert, a
        // removal or a move would keep their old numbers.
        notifyItemRangeChanged(0, currentList.size(), PAYLOAD_POSITION);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView may batch several payloads for one row, so they are ORed together; for
        // example [1, 4] gives 5, which refreshes RSSI and the text.
        int payload = 0;
        for (Object o : payloads) {
            if (o instanceof Integer) {
                payload |= (Integer) o;
            }
        }

        // No integer payload means a full rebind was requested, so this goes to the one-argument
        // bind.
        if (payload == 0) {
            onBindViewHolder(holder, position);
            return;
        }

        // A partial bind leaves the LED checkbox alone; it changes only on a full bind.
        TagRow row = getItem(position);
        UHFTagEntity tag = row.tag;

        if ((payload & PAYLOAD_POSITION) != 0) {
            holder.tvID.setText(String.valueOf(position + 1));
        }

        if ((payload & PAYLOAD_RSSI) != 0) {
            holder.tvRssi.setText(String.valueOf(tag.getRssi()));
        }
        if ((payload & PAYLOAD_COUNT) != 0) {
            holder.tvCount.setText(String.valueOf(tag.getCount()));
        }
        if ((payload & PAYLOAD_TEXT) != 0) {
            bindText(holder, tag);
        }

        // 文本变化时同时刷新选中背景
        if ((payload & PAYLOAD_TEXT) != 0) {
            // The background depends on the EPC, so it is reapplied only when the text bit shows
            // the EPC may have changed.
            applyCheckedBackground(holder, position);
        }
    }

    private void bindFull(@NonNull ViewHolder holder, int position, TagRow row) {
        UHFTagEntity tag = row.tag;

        // The row number shown is the position plus one, so the first row reads 1.
        holder.tvID.setText(String.valueOf(position + 1));
        holder.tvRssi.setText(String.valueOf(tag.getRssi()));
        holder.tvCount.setText(String.valueOf(tag.getCount()));

        bindText(holder, tag);
        // The checkbox is bound before the background so that both read the same checkedEpcs state
        // for this EPC.
        bindLedCheckBox(holder, tag.getEcpHex());
        applyCheckedBackground(holder, position);
    }

    private void bindText(@NonNull ViewHolder holder, UHFTagEntity tag) {
        // TID 非空时显示 EPC + TID（Reserved 非空时追加 Reserved），否则只显示 EPC
        if (tag.getTidHex() != null) {
            // With a TID the view shows labelled lines: EPC, then TID, then Reserved only when
            // that string is not empty.
            StringBuilder str = new StringBuilder();
            str.append("EPC:").append(tag.getEcpHex())
                    .append("\n").append("TID:").append(tag.getTidHex());

            if (!TextUtils.isEmpty(tag.getReservedHex())) {
                str.append("\n").append("Reserved:").append(tag.getReservedHex());
            }

            holder.tvEPC.setText(str.toString());
        } else {
            String epc = tag.getEcpHex();
            // Without a TID only the bare EPC is shown, and a null EPC becomes an empty string
            // rather than the text null.
            holder.tvEPC.setText(epc == null ? "" : epc);
        }

        // The UPC and ASCII lines are always built from the EPC alone, whatever TID or Reserved
        // hold.
        bindUpc(holder, tag.getEcpHex());
        bindAscii(holder, tag.getEcpHex());
    }

    private void bindAscii(@NonNull ViewHolder holder, String epcHex) {
        // Visibility is set only when it actually differs, so rebinding an already hidden view
        // does not trigger a layout pass.
        if (!asciiMode) {
            if (holder.tvAscii.getVisibility() != View.GONE) {
                holder.tvAscii.setVisibility(View.GONE);
            }
            return;
        }

        // decode turns a null EPC into an empty string, so this line then reads only the prefix.
        holder.tvAscii.setText("ASCII: " + decode(epcHex));
        if (holder.tvAscii.getVisibility() != View.VISIBLE) {
            holder.tvAscii.setVisibility(View.VISIBLE);
        }
    }

    private void bindUpc(@NonNull ViewHolder holder, String epcHex) {
        if (!upcMode) {
            if (holder.tvUpc.getVisibility() != View.GONE) {
                holder.tvUpc.setVisibility(View.GONE);
            }
            return;
        }

        // The placeholder stays when either ParseUpc call throws, so an EPC that can't be parsed
        // shows a dash instead of breaking the bind.
        String upcText = "UPC: --";
        try {
            upcText = "UPC: " + ParseUpc.parseToGtin14(epcHex)
                    + "\n" + holder.itemView.getContext().getString(R.string.serial_number)
                    + ": " + ParseUpc.parseSerialNumber(epcHex);
        } catch (Exception ignored) {
            // 忽略解析异常，避免列表渲染中断
        }

        holder.tvUpc.setText(upcText);
        if (holder.tvUpc.getVisibility() != View.VISIBLE) {
            holder.tvUpc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holders are reused across tags, so the checkbox is fully reset in both branches.
     */
    private void bindLedCheckBox(@NonNull ViewHolder holder, String epcHex) {
        if (!ledMode) {
            holder.cbSelectLed.setVisibility(View.GONE);
            // 解绑，避免复用造成误回调
            holder.cbSelectLed.setOnCheckedChangeListener(null);
            holder.cbSelectLed.setChecked(false);
            return;
        }

        holder.cbSelectLed.setVisibility(View.VISIBLE);
        // The old listener is removed before setChecked; otherwise it would fire for the previous
        // tag's EPC and change checkedEpcs.
        holder.cbSelectLed.setOnCheckedChangeListener(null);
        holder.cbSelectLed.setChecked(epcHex != null && checkedEpcs.contains(epcHex));

        // The listener captures this bind's EPC, so a toggle always changes the tag that is shown.
        // It updates only the background, not the whole row.
        holder.cbSelectLed.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (epcHex == null) {
                return;
            }
            if (isChecked) {
                checkedEpcs.add(epcHex);
            } else {
                checkedEpcs.remove(epcHex);
            }

            // 这里 position 可能因列表变化而变化，取当前 bindingAdapterPosition
            int pos = holder.getBindingAdapterPosition();
            // NO_POSITION means the holder was removed or is waiting for a layout, so there is no
            // row to recolor.
            if (pos != RecyclerView.NO_POSITION) {
                applyCheckedBackground(holder, pos);
            }
        });
    }

    /**
     * Checked rows get the item_checked_bg color; all other rows are made transparent, so a
     * recycled view never keeps an old highlight.
     */
    private void applyCheckedBackground(@NonNull ViewHolder holder, int position) {
        boolean checked = isItemChecked(position);
        int bgColor = checked
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.item_checked_bg)
                : Color.TRANSPARENT;
        // The color goes on the inner item_root layout, not on itemView.
        holder.itemRoot.setBackgroundColor(bgColor);
    }

    /**
     * ViewHolder。
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder and reused on every bind.
         */
        private final TextView tvID;
        private final CheckBox cbSelectLed;
        private final TextView tvEPC;
        private final TextView tvRssi;
        private final TextView tvCount;
        private final TextView tvUpc;
        private final TextView tvAscii;
        private final LinearLayout itemRoot;

        /**
         * 构造方法。
         *
         * @param itemView Item 根视图。
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvID = itemView.findViewById(R.id.tvID);
            cbSelectLed = itemView.findViewById(R.id.cb_select_led);
            tvEPC = itemView.findViewById(R.id.tvEPC);
            tvRssi = itemView.findViewById(R.id.tvRssi);
            tvCount = itemView.findViewById(R.id.tvCount);
            tvUpc = itemView.findViewById(R.id.tv_upc);
            tvAscii = itemView.findViewById(R.id.tv_ascii);
            itemRoot = itemView.findViewById(R.id.item_root);
        }
    }

    /**
     * 将 HEX 字符串每两位解码为一个 ASCII 字符，
     * 不可打印或非法的字符输出 '.'
     *
     * @param bytes HEX 字符串
     * @return ASCII 解码结果
     */
    public static String decode(String bytes) {
        // A null input gives an empty string rather than throwing.
        if (bytes == null) {
            return "";
        }

        // 先统一大写
        bytes = bytes.toUpperCase(Locale.US);

        // The output has one character for each pair of hex digits, so the builder is sized to
        // half the input length.
        StringBuilder sb = new StringBuilder(bytes.length() / 2);
        // 将每2位16进制整数组装成一个字节
        for (int i = 0; i + 1 < bytes.length(); i += 2) {
            // The loop condition i + 1 < length drops a trailing unpaired digit, so "414" decodes
            // to "A".
            int hi = HEX_DIGITS.indexOf(bytes.charAt(i));
            int lo = HEX_DIGITS.indexOf(bytes.charAt(i + 1));

            // A pair with any non-hex character becomes one dot and the decoding goes on with the
            // next pair.
            if (hi < 0 || lo < 0) {
                // 非法字符输出 '.'
                sb.append('.');
                continue;
            }

            // The high digit is shifted by four bits and ORed with the low digit; "4" and "1" give
            // 0x41, which is 65, the letter A.
            int dec = (hi << 4) | lo;
            // Only printable ASCII from 32 to 126 is kept; "0A" gives 10 and is shown as a dot.
            if (dec < 32 || dec > 126) {
                sb.append('.');
            } else {
                sb.append((char) dec);
            }
        }

        return sb.toString();
    }
}
