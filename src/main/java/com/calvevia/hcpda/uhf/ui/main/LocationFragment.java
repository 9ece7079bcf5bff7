/*
 * Runs UHF tag inventory in two views that share one reader session: a list view, where reads are
 * merged by an InventoryAggregator and shown per tag, and a locate view, where a single EPC is
 * tracked by signal strength with a bar, a percentage and a beep. Start and stop always run on the
 * serial executor, so a queued stop finishes before the next start, and results come back to the
 * main thread. Reader callbacks only hand tags to the aggregator or write latestRssi and
 * lastSeenTime. A 100 ms main-thread ticker turns those two fields into the locate display and
 * sound. The scanning, locating and targetEpc flags decide which branch runs.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.Utils;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.interfaces.OnInventoryDataListener;

import java.util.List;
import java.util.Objects;

public class LocationFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private LocationAdapter adapter;
    private Button btLocStartStop, btLocClear, btLocateStartStop, btLocBack, btLocManual;
    private EditText etLocEpc;
    private TextView tvLocNumber, tvLocCount, tvLocEpc, tvLocPercent, tvLocRssi;
    private RssiBarView rssiBarView;
    private View llList, llLocate;
    private Button btLocModeEpc, btLocModeItem;
    private TextView tvLocHeader;
    private SoundPool soundPool;

    // 列表数据：由聚合器汇总后回调刷新
    private final InventoryAggregator aggregator = new InventoryAggregator();
    /**
     * Called by the aggregator with the merged rows and the total read count. It returns early
     * once the fragment is detached or the adapter is gone, so a late callback never touches dead
     * views.
     */
    private final InventoryAggregator.Sink listSink = (rows, totalReads) -> {
        if (!isAdded() || adapter == null) return;
        adapter.submitList(rows);
        if (tvLocCount != null) tvLocCount.setText(String.valueOf(totalReads));
        if (tvLocNumber != null) tvLocNumber.setText(String.valueOf(rows.size()));
    };
    /**
     * True only after the reader has reported a successful start. Cleared at once by stopScan and
     * by the auto-stop listener, which ends the ticker and any pending retry.
     */
    private boolean scanning = false;
    private boolean locating = false;

    // stopInventory 重试仍失败时置位，下次开始列表扫描前补发一次 stop
    private boolean stopUncertain = false;
    // 开始失败兜底重试计数（连续两次开始都失败时不再重试，避免死循环）
    private int startRetryCount = 0;
    // 每次开始扫描加一；停止重试据此跳过其后已发出的开始
    private int startCount = 0;

    // 寻码
    private String targetEpc = null;
    private volatile int latestRssi = 0;           // 盘点回调写，主线程定时器读
    private volatile long lastSeenTime = 0L;
    /**
     * Exponentially smoothed locate percentage in the range 0 to 100. It is reset to 0 on each
     * successful locate start, so every session rises from empty.
     */
    private float smoothPercent = 0f;
    private int beepSoundId = 0;
    /**
     * elapsedRealtime value before which the ticker must not beep. A value of 0 lets the first
     * tick over 1% beep at once.
     */
    private long nextBeepTime = 0;

    /**
     * Every delayed job (ticker, start retry, stop retry) is posted here, so removing this
     * handler's callbacks cancels them all.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 后台自动停扫后，把 scanning 标志落定为停止
    private final InventoryAutoStopBus.Listener autoStopListener = () -> handler.post(() -> {
        // This clears the flag and the ticker but leaves the aggregator and the reader calls
        // alone. The reader has already stopped on its own side.
        scanning = false;
        handler.removeCallbacks(this.locateTicker);
        btLocStartStop.setText(R.string.start);
        btLocateStartStop.setText(R.string.start);
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View root = getView();
        if (root == null) return;

        llList = root.findViewById(R.id.ll_loc_list);
        llLocate = root.findViewById(R.id.ll_loc_locate);
        recyclerView = root.findViewById(R.id.rv_location);
        btLocStartStop = root.findViewById(R.id.btLocStartStop);
        btLocClear = root.findViewById(R.id.btLocClear);
        btLocateStartStop = root.findViewById(R.id.btLocateStartStop);
        btLocBack = root.findViewById(R.id.btLocBack);
        btLocManual = root.findViewById(R.id.btLocManual);
        etLocEpc = root.findViewById(R.id.etLocEpc);
        tvLocNumber = root.findViewById(R.id.tvLocNumber);
        tvLocCount = root.findViewById(R.id.tvLocCount);
        tvLocEpc = root.findViewById(R.id.tvLocEpc);
        tvLocPercent = root.findViewById(R.id.tvLocPercent);
        tvLocRssi = root.findViewById(R.id.tvLocRssi);
        rssiBarView = root.findViewById(R.id.rssiBarView);
        btLocModeEpc = root.findViewById(R.id.bt_loc_mode_epc);
        btLocModeItem = root.findViewById(R.id.bt_loc_mode_item);
        tvLocHeader = root.findViewById(R.id.tv_loc_header);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Rows are updated several times a second while scanning. Item animations would make them
        // flicker on every submitList.
        recyclerView.setItemAnimator(null);
        // Tapping a row opens the locate view for that tag. The row's bind button opens the name
        // dialog instead.
        adapter = new LocationAdapter(tag -> enterLocateMode(tag),
                tag -> showBindDialog(tag));
        recyclerView.setAdapter(adapter);

        btLocStartStop.setOnClickListener(this);
        btLocClear.setOnClickListener(this);
        btLocateStartStop.setOnClickListener(this);
        btLocBack.setOnClickListener(this);
        btLocManual.setOnClickListener(this);
        btLocModeEpc.setOnClickListener(this);
        btLocModeItem.setOnClickListener(this);

        // 默认 EPC 模式
        switchListMode(false);

        // 提前创建 SoundPool
        getView().post(this::ensureSoundPool);
    }

    /**
     * Creates the pool lazily and only while attached. The ticker calls it again before each beep,
     * so the sound still works if the early post ran before an activity was present or after
     * onDestroyView released the pool.
     */
    private void ensureSoundPool() {
        if (soundPool == null && getActivity() != null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            beepSoundId = soundPool.load(getActivity(), R.raw.dingdj5, 1);
        }
    }

    @Override
    public void onClick(View view) {
        // Both start/stop buttons share one toggle. Whether a start is a list scan or a locate
        // scan depends only on the locating flag.
        switch (view.getId()) {
            case R.id.btLocStartStop:
            case R.id.btLocateStartStop:
                startStop();
                break;
            case R.id.btLocClear: clear(); break;
            case R.id.btLocBack: exitLocateMode(); break;
            case R.id.btLocManual: manualLocate(); break;
            case R.id.bt_loc_mode_epc: switchListMode(false); break;
            case R.id.bt_loc_mode_item: switchListMode(true); break;
        }
    }

    private void switchListMode(boolean itemMode) {
        // notifyDataSetChanged is needed because DIFF compares only tag data. The mode change
        // alone would never rebind existing rows through submitList.
        adapter.setItemMode(itemMode);
        adapter.notifyDataSetChanged();
        btLocModeEpc.setAlpha(itemMode ? 0.5f : 1.0f);
        btLocModeItem.setAlpha(itemMode ? 1.0f : 0.5f);
        tvLocHeader.setText(itemMode ? getString(R.string.bind_item_name) : "EPC");
    }

    @Override
    public void onKeyDownTo(int keycode) {
        super.onKeyDownTo(keycode);
        // The hardware key toggles scanning in whichever view is showing.
        startStop();
    }

    // --------------- 扫描控制 ---------------

    private void startStop() {
        if (scanning) {
            stopScan();
        } else {
            startScan();
        }
    }

    private void startScan() {
        startCount++;
        // The listener is replaced on every start, including retries. The lambda reads locating at
        // callback time, so tags from a stopping list scan that arrive after entering locate mode
        // go to the RSSI branch.
        UHFReader.getInstance().setOnInventoryDataListener(tags -> {
            if (tags == null || tags.isEmpty()) return;
            if (locating) {
                // 寻码模式直接更新 RSSI 字段，定时器每 100ms 统一刷新 UI
                for (UHFTagEntity tag : tags) {
                    // Tags without an EPC cannot match a target or make a beep, so they are
                    // skipped in both branches.
                    if (TextUtils.isEmpty(tag.getEcpHex())) continue;
                    // The compare ignores case, because a target typed by hand is upper-cased
                    // while reader EPCs may not be.
                    if (tag.getEcpHex().equalsIgnoreCase(targetEpc)) {
                        latestRssi = tag.getRssi();
                        lastSeenTime = SystemClock.elapsedRealtime();
                    }
                }
            } else {
                aggregator.offer(tags);
                // 每个有 EPC 的标签提示一声
                for (UHFTagEntity tag : tags) {
                    if (TextUtils.isEmpty(tag.getEcpHex())) continue;
                    Utils.play();
                }
            }
        });
        InventoryAutoStopBus.register(autoStopListener);

        // Locate filtering needs both the flag and a target. With locating set but no EPC, an
        // unfiltered list-style start is issued.
        final boolean locate = locating && targetEpc != null;

        SelectEntity selectParam = null;
        // The filter option, address and data are set only for a locate scan.
        if (locate) {
            selectParam = new SelectEntity();
            selectParam.setOption(4);
            selectParam.setAddress(32);
            // One hex digit is four bits, so a 24-digit EPC gives a length of 96.
            selectParam.setLength(targetEpc.length() * 4);
            selectParam.setData(targetEpc);
        }

        final SelectEntity finalSelect = selectParam;

        // The serial executor orders this start after any stop that is already queued, such as the
        // stop sent by the retry path or by stopScan.
        AppExecutors.serial().execute(() -> {
            // An extra stop is sent only before a list start, and only when an earlier stop never
            // got a success code. The flag is cleared first, so this happens once.
            if (!locate && stopUncertain) {
                stopUncertain = false;
                UHFReader.getInstance().stopInventory();
            }
            final UHFReaderResult<Boolean> result = locate ? UHFReader.getInstance().startInventory(finalSelect) : UHFReader.getInstance().startInventory();
            // The start result is handed back to the main thread, because onScanStarted touches
            // views and the main-thread state.
            AppExecutors.post(() -> onScanStarted(result, locate));
        });
    }

    private void onScanStarted(UHFReaderResult<Boolean> result, boolean locate) {
        // The fragment may have left while the start was running. In that case the result is
        // dropped and scanning stays false.
        if (!isAdded() || btLocStartStop == null) return;
        if (result != null && result.getResultCode() == 0) {
            scanning = true;
            // A good start clears both the stop doubt and the retry budget, so a later failure
            // gets its own single retry.
            stopUncertain = false;
            startRetryCount = 0;
            btLocStartStop.setText(R.string.stop);
            btLocateStartStop.setText(R.string.stop);
            if (!locate) {
                aggregator.start(listSink, false);
            }
            if (locate) {
                smoothPercent = 0f;
                latestRssi = 0;
                lastSeenTime = 0L;
                nextBeepTime = 0;
                // Runs the first tick at once. After that the ticker reposts itself every TICK_MS
                // until locating or scanning goes false.
                handler.post(locateTicker);
            }
        } else {
            Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
            // 兜底：0.5s 后补发一个串行 stop 并重试开始，上限 1 次（避免死循环）
            if (startRetryCount < 1) {
                startRetryCount++;
                handler.postDelayed(() -> {
                    // The retry is dropped if a scan has since started or the fragment has
                    // detached.
                    if (scanning || !isAdded()) return;
                    AppExecutors.serial().execute(() -> UHFReader.getInstance().stopInventory());
                    startScan();
                }, 500);
            } else {
                startRetryCount = 0;
            }
        }
    }

    private void stopScan() {
        // The flag and the UI change at once, before the reader confirms. The stop result is
        // handled later on the executor.
        scanning = false;
        Utils.stop();
        aggregator.stop();
        final int startsAtStop = startCount;

        AppExecutors.serial().execute(() -> {
            UHFReaderResult<Boolean> stopResult = UHFReader.getInstance().stopInventory();
            boolean stopOk = stopResult != null && stopResult.getResultCode() == 0;
            if (!stopOk) {
                // A failed stop gets one retry after 300 ms. It is skipped if a new scan has
                // been asked for in the meantime, because a stop sent then would end that scan.
                handler.postDelayed(() -> {
                    if (scanning || startCount != startsAtStop || !isAdded()) return;
                    AppExecutors.serial().execute(() -> {
                        UHFReaderResult<Boolean> retry = UHFReader.getInstance().stopInventory();
                        if (retry == null || retry.getResultCode() != 0) {
                            // Only records the doubt. The next list startScan sends the extra stop
                            // before starting.
                            stopUncertain = true;
                        }
                    });
                }, 300);
            }
        });

        // The ticker would also stop by itself on its next tick because scanning is false.
        // Removing it here avoids one stale display update.
        handler.removeCallbacks(locateTicker);
        btLocStartStop.setText(R.string.start);
        btLocateStartStop.setText(R.string.start);
    }

    // --------------- 寻码 ---------------

    private void enterLocateMode(UHFTagEntity tag) {
        // Rows without an EPC cannot be located, so the tap is ignored.
        if (tag == null || TextUtils.isEmpty(tag.getEcpHex())) return;
        enterLocateMode(tag.getEcpHex());
    }

    /**
     * 以指定 EPC 进入寻码模式（物品模式下有绑定名时以绑定名作为大标题）。
     */
    private void enterLocateMode(String epc) {
        // Any running scan is stopped first, so that the scan started below is a fresh start with
        // the EPC filter.
        if (scanning) stopScan();
        targetEpc = epc;
        locating = true;

        // 物品模式且有绑定名时显示大标题，否则显示 EPC
        String itemName = EpcBindStore.getInstance(requireContext()).getName(epc);
        if (adapter.isItemMode() && !TextUtils.isEmpty(itemName)) {
            tvLocEpc.setText(itemName);
            tvLocEpc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvLocEpc.setTextColor(0xFF1565C0); // 蓝色高亮
            tvLocEpc.setGravity(android.view.Gravity.CENTER);
        } else {
            tvLocEpc.setText("EPC: " + targetEpc);
            tvLocEpc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tvLocEpc.setTextColor(0xFF212121);
            tvLocEpc.setGravity(android.view.Gravity.START);
        }

        // The display is reset before the new scan, so nothing from an earlier target is shown
        // while waiting for the first tick.
        tvLocPercent.setText("0%");
        tvLocRssi.setText("RSSI: --");
        rssiBarView.setPercent(0f);
        llList.setVisibility(View.GONE);
        llLocate.setVisibility(View.VISIBLE);
        startScan();
    }

    private void manualLocate() {
        // The input is trimmed and upper-cased before checking. For example " e280 " becomes
        // "E280" and passes, while "ABC" fails because its length is odd, and "12G4" fails the hex
        // pattern.
        String epc = etLocEpc.getText().toString().trim().toUpperCase();
        if (TextUtils.isEmpty(epc) || epc.length() % 2 != 0 || !epc.matches("[0-9A-F]+")) {
            Toast.makeText(getActivity(), R.string.epc_input_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The keyboard is hidden so that the locate view it would cover is visible.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etLocEpc.getWindowToken(), 0);
        enterLocateMode(epc);
    }

    /**
     * Leaves the list view idle. List scanning is not restarted here; the user must press start
     * again.
     */
    private void exitLocateMode() {
        if (scanning) stopScan();
        locating = false;
        targetEpc = null;
        llLocate.setVisibility(View.GONE);
        llList.setVisibility(View.VISIBLE);
    }

    /**
     * The counters are zeroed at once instead of waiting for the next sink callback, which only
     * comes while the aggregator is running.
     */
    private void clear() {
        aggregator.clear();
        if (tvLocNumber != null) tvLocNumber.setText("0");
        if (tvLocCount != null) tvLocCount.setText("0");
    }

    // 100ms 统一刷新：进度条 + % + RSSI + 喇叭，盘点回调只写 latestRssi/lastSeenTime。
    // 信号超时 > 600ms 视为丢失，平滑逐渐消退。
    private static final long SIGNAL_TIMEOUT_MS = 600;
    /**
     * Period of the locate ticker. The smoothing factor and the beep timing assume one update per
     * tick.
     */
    private static final int TICK_MS = 100;

    private final Runnable locateTicker = new Runnable() {
        @Override
        public void run() {
            // Returning without a repost is what ends the loop. Later starts post it again.
            if (!locating || !scanning) return;
            long now = SystemClock.elapsedRealtime();
            int rssi = latestRssi;
            float target;
            // A lastSeenTime of 0 means the target has not been seen since this locate start. Both
            // that case and a silence longer than 600 ms drive the bar toward zero.
            if (now - lastSeenTime > SIGNAL_TIMEOUT_MS || lastSeenTime == 0) {
                target = 0f;
                tvLocRssi.setText("RSSI: --");
            } else {
                target = rssiToPercent(rssi);
                tvLocRssi.setText("RSSI: " + normalizeRssi(rssi) + " dBm");
            }

            // 指数平滑：新值占 0.45
            smoothPercent = smoothPercent * 0.55f + target * 0.45f;
            // Without this snap, repeated scaling by 0.55 would leave a tiny nonzero value for a
            // long time. For example, from 100 with target 0 the values are 55, 30.25, 16.6 and so
            // on, and the snap applies once the value is below 0.5.
            if (smoothPercent < 0.5f && target == 0f) smoothPercent = 0f;

            rssiBarView.setPercent(smoothPercent);
            // The cast truncates, so 69.75 is shown as 69%.
            tvLocPercent.setText((int) smoothPercent + "%");

            // 平滑值达到 1% 以上且到达下次响铃时间才响铃
            if (smoothPercent >= 1f && now >= nextBeepTime) {
                ensureSoundPool();
                if (soundPool != null && beepSoundId != 0) {
                    // The ratio runs from 0.01 to 1. The playback rate goes from just above 1.0 up
                    // to 1.4.
                    float ratio = smoothPercent / 100f;
                    // 音量与音调随距离升高：远处音量轻，到 100% 时满音量。
                    float vol = 0.2f + 0.8f * ratio;
                    soundPool.play(beepSoundId, vol, vol, 0, 0, 1f + ratio * 0.4f);
                    // 间隔随距离缩短，离得近报警极快
                    long interval = (long) (80 + (1 - ratio) * (1 - ratio) * 720);
                    // Interval = 80 + (1 − ratio)² × 720 ms. At 50%: 80 + 0.25 × 720 = 260 ms. At
                    // 100%: 80 ms. Near 1%: about 786 ms.
                    nextBeepTime = now + interval;
                }
            }

            // The ticker reposts itself even when no beep was played, so the bar keeps decaying
            // after the signal is lost.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * The map is linear between −80 and −30 dBm and clamped outside it. For example −55 gives (−55
     * + 80) × 100 / 50 = 50%.
     */
    private static float rssiToPercent(int rssi) {
        int dbm = normalizeRssi(rssi);
        if (dbm <= -80) return 0f;
        if (dbm >= -30) return 100f;
        return (dbm + 80) * 100f / 50f;
    }

    // 把 RSSI 统一换算为负 dBm。负数保持不变；正数视为无符号字节，按补码换算回 dBm。
    private static int normalizeRssi(int rssi) {
        // Example: a raw value of 200 becomes −56. A raw −60 is returned as −60.
        return rssi > 0 ? rssi - 256 : rssi;
    }

    // --------------- 生命周期 ---------------

    @Override
    public void onPause() {
        super.onPause();
        // The scan is stopped whenever the fragment is paused, so the reader is never left running
        // in the background from this screen.
        if (scanning) stopScan();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered before the views go away, so a later auto-stop cannot post work that sets
        // text on released buttons.
        InventoryAutoStopBus.unregister(autoStopListener);
        aggregator.shutdown();
        Utils.stop();
        // Passing null removes every pending job on this handler, including the ticker and any
        // start or stop retry.
        handler.removeCallbacksAndMessages(null);
        // The pool is nulled after release, so ensureSoundPool builds a new one if the view is
        // created again.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    // --------------- 绑定器物对话框 ---------------

    private void showBindDialog(UHFTagEntity tag) {
        // Needs both a context and an EPC. Without an EPC there is nothing to bind the name to.
        if (tag == null || TextUtils.isEmpty(tag.getEcpHex()) || getContext() == null) return;

        Context ctx = getContext();
        String epc = tag.getEcpHex();
        EpcBindStore store = EpcBindStore.getInstance(ctx);

        // Paddings are given in dp and multiplied by density. For example 20 dp at density 2.0
        // gives 40 px.
        float density = getResources().getDisplayMetrics().density;
        TextView tvEpc = new TextView(ctx);
        tvEpc.setText(epc);
        tvEpc.setPadding(0, 0, 0, (int) (8 * density));

        EditText etName = new EditText(ctx);
        etName.setHint(R.string.bind_item_hint);
        etName.setSingleLine();
        // An existing name is prefilled with the cursor at its end, so the dialog also works for
        // renaming.
        String existing = store.getName(epc);
        if (existing != null) {
            etName.setText(existing);
            etName.setSelection(existing.length());
        }

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * density);
        layout.setPadding(pad, (int) (12 * density), pad, 0);
        layout.addView(tvEpc);
        layout.addView(etName);

        // A null positive listener leaves the button to be wired after show. That listener does
        // not dismiss by itself.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.bind_item_title)
                .setView(layout)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The dialog must be shown before getButton, which returns the button only after the
        // dialog has been created and shown.
        dialog.show();

        // 手动绑定 positive 按钮点击，避免自动 dismiss，这样名字为空时不会关闭弹窗
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String newName = etName.getText().toString().trim();
            if (TextUtils.isEmpty(newName)) {
                Toast.makeText(ctx, R.string.bind_empty_error, Toast.LENGTH_SHORT).show();
                return; // 保持弹窗打开
            }
            // An existing name for the same EPC is replaced by the new one.
            store.bind(epc, newName);
            Toast.makeText(ctx, R.string.bind_success, Toast.LENGTH_SHORT).show();
            // Rows are rebound fully, because a name change does not alter the row data that DIFF
            // compares.
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });
    }

    // --------------- 适配器 ---------------

    private static class LocationAdapter extends ListAdapter<TagListAdapter.TagRow, LocationAdapter.ViewHolder> {

        /**
         * Rows are matched by key. Contents are equal when the rows hold the same tag object, or
         * when count, RSSI and EPC all match. Bound names and the mode are not part of the
         * compare.
         */
        private static final DiffUtil.ItemCallback<TagListAdapter.TagRow> DIFF =
                new DiffUtil.ItemCallback<TagListAdapter.TagRow>() {
                    @Override
                    public boolean areItemsTheSame(@NonNull TagListAdapter.TagRow oldItem, @NonNull TagListAdapter.TagRow newItem) {
                        return oldItem.key.equals(newItem.key);
                    }

                    @Override
                    public boolean areContentsTheSame(@NonNull TagListAdapter.TagRow oldItem, @NonNull TagListAdapter.TagRow newItem) {
                        if (oldItem.tag == newItem.tag) return true;
                        return oldItem.tag.getCount() == newItem.tag.getCount()
                                && oldItem.tag.getRssi() == newItem.tag.getRssi()
                                && Objects.equals(oldItem.tag.getEcpHex(), newItem.tag.getEcpHex());
                    }
                };

        private final OnItemClickListener listener;
        private final OnBindClickListener bindListener;
        /**
         * Read at bind time. After it changes, the owner must call notifyDataSetChanged.
         */
        private boolean itemMode = false;

        LocationAdapter(OnItemClickListener listener, OnBindClickListener bindListener) {
            super(DIFF);
            this.listener = listener;
            this.bindListener = bindListener;
        }

        void setItemMode(boolean itemMode) { this.itemMode = itemMode; }
        boolean isItemMode() { return itemMode; }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_location, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The store is read on every bind in item mode, so names always reflect the latest
            // binding.
            UHFTagEntity tag = getItem(position).tag;
            Context ctx = holder.itemView.getContext();
            // The number shown is the list position plus one, not a stored index. It changes when
            // rows move.
            holder.tvID.setText("" + (position + 1));

            if (itemMode) {
                // 物品模式：显示绑定名，未绑定显示提示，EPC 隐藏
                String name = EpcBindStore.getInstance(ctx).getName(tag.getEcpHex());
                holder.tvItemName.setVisibility(View.VISIBLE);
                holder.tvEPC.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(name)) {
                    holder.tvItemName.setText(name);
                    holder.tvItemName.setTextColor(0xFF222222);
                } else {
                    holder.tvItemName.setText(ctx.getString(R.string.bind_unbound));
                    holder.tvItemName.setTextColor(0xFF999999);
                }
            } else {
                // EPC 模式：显示 EPC，隐藏物品名
                holder.tvItemName.setVisibility(View.GONE);
                holder.tvEPC.setVisibility(View.VISIBLE);
                holder.tvEPC.setText(tag.getEcpHex());
            }

            // The listeners read getAdapterPosition at click time. The position passed to this
            // bind can be stale after later list submissions. NO_POSITION (a row being removed) is
            // ignored.
            holder.btBind.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && bindListener != null) {
                    UHFTagEntity t = getItem(pos).tag;
                    bindListener.onBindClick(t);
                }
            });
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    UHFTagEntity t = getItem(pos).tag;
                    listener.onItemClick(t);
                }
            });
        }

        /**
         * Holds the four views looked up once per inflated row, so binding does no findViewById
         * calls.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvID, tvItemName, tvEPC;
            private final Button btBind;

            ViewHolder(View itemView) {
                super(itemView);
                tvID = itemView.findViewById(R.id.tv_loc_id);
                tvItemName = itemView.findViewById(R.id.tv_loc_item_name);
                tvEPC = itemView.findViewById(R.id.tv_loc_epc);
                btBind = itemView.findViewById(R.id.bt_loc_bind);
            }
        }

        /**
         * Callbacks for a row tap and for its bind button. Both receive the tag at the clicked
         * row's current position.
         */
        interface OnItemClickListener { void onItemClick(UHFTagEntity tag); }
        interface OnBindClickListener { void onBindClick(UHFTagEntity tag); }
    }
}
