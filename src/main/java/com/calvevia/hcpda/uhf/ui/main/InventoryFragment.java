/*
 * Drives continuous and single-round UHF tag inventory from a screen with start/stop, clear, sort
 * and single buttons plus option checkboxes. Reader calls are submitted to AppExecutors.serial(),
 * and their results come back through AppExecutors.post before any view is touched. Tag batches
 * from the reader listener go to the aggregator, which hands row snapshots to the sink; the sink
 * updates the list, the counters and the activity's tagEntityList. The volatile stop and starting
 * flags are shared between the listener thread and view code, and every stop path (button, key,
 * timer, pause, bus callback) ends in handleStopped. Static helpers at the end compare, sort and
 * hex-convert EPC strings.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvevia.hcpda.uhf.MainActivity;
import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.Utils;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.core.UhfConnectionManager;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.interfaces.OnInventoryDataListener;
import com.calvevia.hcpda.uhf.module.UHFReaderSLR1200;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 盘点界面。
 *
 * <p>数据流先聚合后送 UI：见 {@link InventoryAggregator}。
 *
 * <p>停止类型（手动 / 定时 / 超温）由 {@link #handleStopped(boolean)} 统一处理。
 */
public class InventoryFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "InventoryFragment";
    /**
     * Compared with UHFReaderSLR1200.lastErrorCode in handleStopped to decide whether an auto-stop
     * shows the overheat toast.
     */
    private static final int ERROR_CODE_OVERHEAT = 1284;
    /**
     * Upper bound for the timed-stop delay, 86,400,000 ms; a longer entered duration is clamped to
     * this.
     */
    private static final long MAX_TIMED_STOP_MS = 24 * 60 * 60 * 1000L;
    /**
     * Lookup table for encode and decode: index 0 to 15 maps to one uppercase hex digit and back.
     */
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private MainActivity mainActivity;
    private TagListAdapter adapter;
    /**
     * One instance per fragment, shut down in onDestroyView; start, stop, offer, sort and clear
     * all go through it.
     */
    private final InventoryAggregator aggregator = new InventoryAggregator();

    private RecyclerView recyclerView;
    private Button btExit;
    private Button btSort;
    private Button btStartStop;
    private Button btClear;
    private Button btnSingle;
    private TextView tvNumber;
    private TextView tvTime;
    private TextView tvCount;
    private CheckBox cbStopTime;
    private CheckBox cbMoreTag;
    private EditText etStopTime;
    private CheckBox cbAscii;
    private CheckBox cbUpcParse;

    /**
     * Mirror the checkboxes, and seed the adapter when onViewCreated builds it.
     */
    public boolean isAscii = false;
    public boolean isUpcParse = false;
    /**
     * Set from cb_stopTime and read only after a start succeeds, so toggling it during a run
     * affects only the next start.
     */
    private boolean needStop = false;
    /** 已止（含手动/定时/超温）；volatile 保证子线程读写立即可见 */
    private volatile boolean stop = true;
    /** 已发 startInventory 且尚未回到 UI 线程落定，避免重复连发 */
    private volatile boolean starting = false;
    /**
     * Seconds shown in tvTime; the ticker increments it, and every start, stop and clear resets it
     * to 0.
     */
    private int timeKeeping = 0;

    /**
     * Holds the latest timed-stop runnable so that handleStopped and onDestroyView can cancel it.
     */
    private Runnable timedStop;
    /**
     * Built in onViewCreated; reposts itself every 1000 ms and ends on its own once stop is true.
     */
    private Runnable ticker;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView; the callback is reposted
     * through AppExecutors.post before handleStopped(true), the same path the start result takes
     * to reach the views.
     */
    private final InventoryAutoStopBus.Listener autoStopListener =
            new InventoryAutoStopBus.Listener() {
                @Override
                public void onAutoStopped() {
                    AppExecutors.post(new Runnable() {
                        @Override
                        public void run() {
                            handleStopped(true);
                        }
                    });
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inventory, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        btExit = view.findViewById(R.id.btExport);
        btSort = view.findViewById(R.id.bt_sort);
        recyclerView = view.findViewById(R.id.recyclerview);
        btClear = view.findViewById(R.id.btClear);
        btStartStop = view.findViewById(R.id.btStartStop);
        btnSingle = view.findViewById(R.id.btnSingle);
        tvNumber = view.findViewById(R.id.tvNumber);
        tvTime = view.findViewById(R.id.tvTime);
        cbStopTime = view.findViewById(R.id.cb_stopTime);
        cbMoreTag = view.findViewById(R.id.cb_moreTag);
        etStopTime = view.findViewById(R.id.et_stopTime);
        cbAscii = view.findViewById(R.id.cb_ascii);
        cbUpcParse = view.findViewById(R.id.cb_upc_parse);
        tvCount = view.findViewById(R.id.tvCount);

        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        recyclerView.addItemDecoration(new DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(false);
        // With no item animator, each submitted snapshot redraws rows without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setItemViewCacheSize(12);
        // The adapter starts with the current display flags; the checkbox listeners below keep it
        // in sync afterwards.
        adapter = new TagListAdapter(isAscii, isUpcParse, UHFReader.isLedKLV);
        recyclerView.setAdapter(adapter);

        btnSingle.setOnClickListener(this);
        btStartStop.setOnClickListener(this);
        btClear.setOnClickListener(this);
        btExit.setOnClickListener(this);
        btSort.setOnClickListener(this);
        cbStopTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                needStop = isChecked;
            }
        });
        cbMoreTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Target changes are submitted to the same serial executor as the start and stop
                // calls. Checked selects the static target with multi-tag mode; unchecked restores
                // the dynamic target.
                AppExecutors.serial().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            UHFReader.getInstance().setStaticTarget(0);
                            UHFReader.getInstance().setIsMoreTag(true);
                        } else {
                            UHFReader.getInstance().setDynamicTarget(0);
                            UHFReader.getInstance().setIsMoreTag(false);
                        }
                    }
                });
            }
        });
        cbAscii.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAscii = isChecked;
                if (adapter != null) {
                    adapter.setAsciiMode(isChecked);
                }
            }
        });
        cbUpcParse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isUpcParse = isChecked;
                if (adapter != null) {
                    adapter.setUpcMode(isChecked);
                }
            }
        });

        ticker = new Runnable() {
            @Override
            public void run() {
                // Checking stop first lets a stale post left over from an earlier run end without
                // touching the counter.
                if (stop) {
                    return;
                }
                timeKeeping++;
                if (tvTime != null) {
                    tvTime.setText(String.valueOf(timeKeeping));
                }
                AppExecutors.postDelayed(this, 1000);
            }
        };

        InventoryAutoStopBus.register(autoStopListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InventoryAutoStopBus.unregister(autoStopListener);
        // The pending ticker and timed stop are cancelled so they cannot fire after the view is
        // gone.
        AppExecutors.removeCallbacks(ticker);
        AppExecutors.removeCallbacks(timedStop);
        // A running inventory is marked stopped and the reader stop is queued, without the button
        // and toast updates that handleStopped performs.
        if (!stop) {
            stop = true;
            stopInventoryAsync();
        }
        aggregator.shutdown();
        // Nulling the adapter makes later sink snapshots skip the list update.
        adapter = null;
        recyclerView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always ends a running inventory; the beep, counter and button are
        // then reset even when nothing was running.
        if (!stop) {
            handleStopped(false);
        }
        AppExecutors.removeCallbacks(ticker);
        Utils.stop();
        timeKeeping = 0;
        updateStartStopUi(false);
    }

    @Override
    public void onKeyDownTo(int keycode) {
        super.onKeyDownTo(keycode);
        // A hardware key toggles exactly as the start/stop button does.
        startStop();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btClear) {
            clear();
        } else if (id == R.id.btStartStop) {
            startStop();
        } else if (id == R.id.bt_sort) {
            aggregator.sortByEpc();
        } else if (id == R.id.btExport) {
            UhfConnectionManager.get().disconnect();
            if (mainActivity != null) {
                mainActivity.finish();
            }
        } else if (id == R.id.btnSingle) {
            singleInventory();
        }
    }

    private boolean isStartButton() {
        // The running state is read from the button label, so the text set by updateStartStopUi is
        // what decides between starting and stopping.
        return btStartStop.getText().equals(getResources().getString(R.string.start));
    }

    private void startStop() {
        if (isStartButton()) {
            startInventory();
        } else {
            handleStopped(false);
        }
    }

    private void startInventory() {
        if (starting) {
            // 上一次启动还没回调，忽略本次
            return;
        }
        // stop is cleared before the worker runs, so the listener accepts batches as soon as the
        // reader produces them.
        starting = true;
        stop = false;
        timeKeeping = 0;

        // LED 模式：在 UI 线程同步取「当前界面勾选集合」，与列表展示一致
        List<String> checkedEpcList = null;
        if (UHFReader.isLedKLV && adapter != null) {
            List<String> checked = adapter.getCheckedEpcHexList();
            if (checked != null && !checked.isEmpty()) {
                checkedEpcList = checked;
            }
            adapter.setLedMode(true);
            // Only a non-empty selection is pushed to the adapter; with an empty one the reader
            // later receives null as its LED filter.
            if (checkedEpcList != null) {
                adapter.setCheckedEpcs(checkedEpcList);
            }
        } else if (adapter != null) {
            adapter.setLedMode(false);
        }

        // 冻结按钮直到返回，避免用户连点
        btStartStop.setEnabled(false);
        final List<String> list = checkedEpcList;
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                if (UHFReader.isLedKLV) {
                    if (list != null) {
                        Log.d(TAG, "多标签LED模式，过滤标签数: " + list.size());
                        UHFReader.getInstance().setLedFilterEpcList(list);
                    } else {
                        Log.d(TAG, "LED模式开启但没有勾选任何标签");
                        UHFReader.getInstance().setLedFilterEpcList(null);
                    }
                }

                // TID mode counts only when the query returns code 0 with data TRUE; a null or
                // failed result gives false, which is passed to aggregator.start.
                final boolean tidMode = queryTidMode();

                UHFReader.getInstance().setOnInventoryDataListener(new OnInventoryDataListener() {
                    @Override
                    public void onInventoryData(List<UHFTagEntity> tagEntityList) {
                        // The listener runs off the UI thread, hence the volatile stop check;
                        // batches arriving after a stop are dropped. Utils.play() fires once per
                        // tag with a non-empty EPC, so a batch of three readable tags plays three
                        // times.
                        if (stop || tagEntityList == null || tagEntityList.isEmpty()) {
                            return;
                        }
                        for (int k = 0; k < tagEntityList.size(); k++) {
                            UHFTagEntity tag = tagEntityList.get(k);
                            if (tag != null && !TextUtils.isEmpty(tag.getEcpHex())) {
                                Utils.play();
                            }
                        }
                        aggregator.offer(tagEntityList);
                    }
                });

                // The aggregator is started before the reader, so the first batch already has a
                // running sink.
                aggregator.start(sink, tidMode);

                final UHFReaderResult<Boolean> readerResult = UHFReader.getInstance().startInventory();
                Log.d(TAG, "startInventory resultCode=" + readerResult.getResultCode());

                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        // starting is released only here, after the reader replied, so repeat
                        // presses in between are ignored.
                        starting = false;
                        if (btStartStop == null) {
                            return;
                        }
                        btStartStop.setEnabled(true);
                        boolean ok = readerResult.getResultCode() == 0;
                        // If a stop happened while the start was in flight, ok is true but stop is
                        // also true, so neither the ticker nor the timer starts and the button
                        // stays at start.
                        if (ok && !stop) {
                            updateStartStopUi(true);
                            AppExecutors.post(ticker);
                            scheduleTimedStopIfNeeded();
                        } else if (!ok) {
                            // 开启失败也要让聚合器收尾
                            stop = true;
                            aggregator.stop();
                            // The reader's own message is shown when present; otherwise the
                            // generic fail string is used.
                            String msg = readerResult.getMessage();
                            toast(TextUtils.isEmpty(msg) ? getString(R.string.fail) : msg);
                        }
                    }
                });
            }
        });
    }

    /** 读写器当前是否为 TID 模式；查询失败按 false。 */
    private static boolean queryTidMode() {
        UHFReaderResult<Boolean> tidModel = UHFReader.getInstance().getInventoryTidModel();
        return tidModel != null
                && tidModel.getResultCode() == 0
                && Boolean.TRUE.equals(tidModel.getData());
    }

    private void scheduleTimedStopIfNeeded() {
        // No timer without the checkbox. The field is whole seconds: "30" gives 30000 ms, empty,
        // non-numeric or 0 gives 10 s, and 100000 gives 100,000,000 ms, which is clamped to
        // 86,400,000.
        if (!needStop) {
            return;
        }
        long seconds;
        try {
            seconds = Long.parseLong(etStopTime.getText().toString().trim());
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        if (seconds <= 0) {
            seconds = 10;
        }
        long delay = Math.min(seconds * 1000L, MAX_TIMED_STOP_MS);
        // Timed stops go through the manual path with fromAutoStop false, so they never show the
        // overheat message.
        timedStop = new Runnable() {
            @Override
            public void run() {
                handleStopped(false);
            }
        };
        AppExecutors.postDelayed(timedStop, delay);
    }

    /**
     * 统一的停止收尾：任何停止路径（手动 / 定时 / 超温）都走这里。
     *
     * @param fromAutoStop 是否来自自动停止回调
     */
    private void handleStopped(boolean fromAutoStop) {
        // Does nothing until onViewCreated has bound the button.
        if (btStartStop == null) {
            return;
        }
        // Overheat is reported only for the bus callback, and only when the module's last error
        // code equals ERROR_CODE_OVERHEAT.
        boolean overheat = fromAutoStop
                && UHFReaderSLR1200.lastErrorCode == ERROR_CODE_OVERHEAT;
        // wasRunning is captured before stop is set, so a repeated stop (a timer firing after a
        // manual stop, for example) does not stop the aggregator twice.
        boolean wasRunning = !stop;
        stop = true;
        timeKeeping = 0;
        Utils.stop();
        AppExecutors.removeCallbacks(ticker);
        AppExecutors.removeCallbacks(timedStop);
        updateStartStopUi(false);
        if (wasRunning) {
            // 只有之前确实在盘点才需要停止聚合器
            aggregator.stop();
        }
        // The reader stop is queued on every call, even when nothing was running.
        stopInventoryAsync();
        if (overheat) {
            toast(getString(R.string.overheat_stopped));
        }
    }

    private void stopInventoryAsync() {
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                // Submitted to the same executor as the startInventory worker and the target
                // changes.
                UHFReader.getInstance().stopInventory();
            }
        });
    }

    private void updateStartStopUi(boolean running) {
        if (btStartStop == null) {
            return;
        }
        btStartStop.setText(running ? R.string.stop : R.string.start);
        if (btnSingle != null) {
            // 连续盘点时禁用「单轮」
            btnSingle.setEnabled(!running);
        }
        // On stop the time label shows timeKeeping, which callers reset to 0 first.
        if (tvTime != null && !running) {
            tvTime.setText(String.valueOf(timeKeeping));
        }
    }

    private void singleInventory() {
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                // One single-tag read on the executor; the posted runnable checks the result, and
                // a null result, a non-zero code or a missing tag shows the fail toast.
                final UHFReaderResult<UHFTagEntity> result = UHFReader.getInstance().singleTagInventory();
                final boolean tidMode = queryTidMode();
                AppExecutors.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || result.getResultCode() != 0 || result.getData() == null) {
                            toast(getString(R.string.fail));
                            return;
                        }
                        Utils.play();
                        // A hit is passed to the aggregator like continuous data, so it is merged
                        // into the same list and counters.
                        // The aggregator flushes only while started (the single button is off
                        // during a continuous run), so start it and stop it for one flush.
                        aggregator.start(sink, tidMode);
                        aggregator.offer(Collections.singletonList(result.getData()));
                        aggregator.stop();
                    }
                });
            }
        });
    }

    public void clear() {
        if (mainActivity != null) {
            // Empties the activity's mirror list and the aggregator and resets counters and
            // checked EPCs; a running inventory is not stopped.
            mainActivity.tagEntityList.clear();
        }
        aggregator.clear();
        if (tvNumber != null) {
            tvNumber.setText("0");
        }
        if (tvTime != null) {
            tvTime.setText("0");
        }
        if (tvCount != null) {
            tvCount.setText("0");
        }
        timeKeeping = 0;
        if (adapter != null) {
            adapter.clearChecked();
        }
    }

    /**
     * 给 {@link #aggregator} 注入 UI 回调。
     */
    private final InventoryAggregator.Sink sink = new InventoryAggregator.Sink() {
        @Override
        public void onSnapshot(List<TagListAdapter.TagRow> rows, int totalReads) {
            // Skips updates once the fragment is detached; rows.size() goes to tvNumber and
            // totalReads to tvCount.
            if (!isAdded()) {
                return;
            }
            if (adapter != null) {
                adapter.submitList(rows);
            }
            if (tvCount != null) {
                tvCount.setText(String.valueOf(totalReads));
            }
            if (tvNumber != null) {
                tvNumber.setText(String.valueOf(rows.size()));
            }
            if (mainActivity != null) {
                // tagEntityList 与列表保持一致
                mainActivity.tagEntityList.clear();
                for (int i = 0; i < rows.size(); i++) {
                    mainActivity.tagEntityList.add(rows.get(i).tag);
                }
            }
        }
    };

    /** 返回当前标签快照。 */
    public List<UHFTagEntity> snapshotTags() {
        // The returned list is new; the tag objects in it are the ones the rows hold.
        List<TagListAdapter.TagRow> rows = aggregator.getSnapshot();
        List<UHFTagEntity> out = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            out.add(rows.get(i).tag);
        }
        return out;
    }

    public static String getDBFileDir() {
        // Builds the export directory under external storage and creates it with mkdirs; the
        // mkdirs result is not checked, so the path is returned either way.
        String dbFilePath = Environment.getExternalStorageDirectory().getPath() + "/扫描导出记录/";
        File f = new File(dbFilePath);
        f.mkdirs();
        return dbFilePath;
    }

    public int checkIsExist(String epc) {
        // A null or empty EPC returns -1 without reading the snapshot; otherwise the result is the
        // index of the first snapshot tag whose EPC matches exactly, or -1.
        if (TextUtils.isEmpty(epc)) {
            return -1;
        }
        List<UHFTagEntity> tags = snapshotTags();
        List<String> epcs = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            epcs.add(tags.get(i).getEcpHex());
        }
        return indexOf(epcs, epc);
    }

    static int indexOf(List<String> array, String src) {
        // Scans front to back, so the list need not be sorted; when EPCs repeat, the first match
        // wins.
        for (int i = 0; i < array.size(); i++) {
            if (compareString(array.get(i), src)) {
                return i;
            }
        }
        return -1;
    }

    static boolean compareString(String str1, String str2) {
        // Null on either side never matches, not even null against null. The length and hash
        // checks reject most mismatches before the char-by-char loop.
        if (str1 == null || str2 == null) {
            return false;
        }
        if (str1.length() != str2.length()) {
            return false;
        }
        if (str1.hashCode() != str2.hashCode()) {
            return false;
        }
        char[] value1 = str1.toCharArray();
        char[] value2 = str2.toCharArray();
        for (int i = 0, size = value1.length; i < size; i++) {
            if (value1[i] != value2[i]) {
                return false;
            }
        }
        return true;
    }

    public static List<UHFTagEntity> listSorting(List<UHFTagEntity> tags) {
        // Orders tags by the value of the last (up to five) hex digits of the EPC: "...0ABCDE"
        // sorts by 0xABCDE = 703710. Five digits stay below 0x100000, inside int range. A null EPC
        // counts as empty, and an empty or non-hex tail counts as 0.
        Comparator<UHFTagEntity> comparator = new Comparator<UHFTagEntity>() {
            @Override
            public int compare(UHFTagEntity details1, UHFTagEntity details2) {
                String o1EcpHex = details1.getEcpHex();
                String o2EcpHex = details2.getEcpHex();
                if (o1EcpHex == null) {
                    o1EcpHex = "";
                }
                if (o2EcpHex == null) {
                    o2EcpHex = "";
                }
                int tailLen1 = Math.min(5, o1EcpHex.length());
                int tailLen2 = Math.min(5, o2EcpHex.length());
                int tailValue1 = 0;
                int tailValue2 = 0;
                try {
                    tailValue1 = Integer.parseInt(o1EcpHex.substring(o1EcpHex.length() - tailLen1), 16);
                } catch (NumberFormatException ignored) {
                }
                try {
                    tailValue2 = Integer.parseInt(o2EcpHex.substring(o2EcpHex.length() - tailLen2), 16);
                } catch (NumberFormatException ignored) {
                }
                return Integer.compare(tailValue1, tailValue2);
            }
        };
        // Sorts the given list in place and returns the same instance.
        Collections.sort(tags, comparator);
        return tags;
    }

    public static String encode(String str) {
        // Uses the platform default charset; each byte becomes two uppercase hex digits, high
        // nibble first, so "A" (0x41) gives "41".
        byte[] bytes = str.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX_DIGITS.charAt((bytes[i] & 0xf0) >> 4));
            sb.append(HEX_DIGITS.charAt(bytes[i] & 0xf));
        }
        return sb.toString();
    }

    public static String decode(String bytes) {
        if (bytes == null) {
            return "";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
        String upper = bytes.toUpperCase(Locale.US);
        // Reads hex-digit pairs case-insensitively, so "4a" becomes byte 0x4A, and a trailing odd
        // digit is ignored. The bytes become a String in the platform default charset; null input
        // yields "".
        for (int i = 0; i + 1 < upper.length(); i += 2) {
            baos.write((HEX_DIGITS.indexOf(upper.charAt(i)) << 4)
                    | HEX_DIGITS.indexOf(upper.charAt(i + 1)));
        }
        return new String(baos.toByteArray());
    }
}
