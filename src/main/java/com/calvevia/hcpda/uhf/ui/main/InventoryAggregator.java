/*
 * Turns a stream of raw tag reads into deduplicated display rows. Callers enqueue reads from any
 * thread, and one scheduled worker drains them, folds each read into a per-tag Row keyed by TID or
 * EPC, and posts a fresh list to the Sink on the main thread. Only the worker touches index,
 * totalReads and the Rows, so merging needs no locks, while start, stop and shutdown lock the
 * instance to guard the schedule handle and the sink. Snapshots reuse copies of unchanged rows,
 * and the getters return the last published list without waiting for the worker.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.util.Log;

import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 库存聚合器：把读到的 {@link UHFTagEntity} 先入队，
 * 由独立 worker 线程按 {@link #FLUSH_INTERVAL_MS} 节奏做一次 merge + 快照，
 * 再把 {@code List<TagListAdapter.TagRow>} 通过主线程交给 {@link Sink}。
 * <p>
 * 线程模型：
 * <ul>
 *   <li>{@link #offer(List)} 只把条目塞进 ConcurrentLinkedQueue。</li>
 *   <li>worker（单线程 ScheduledExecutor）以固定间隔 drain → merge → 生成新快照 → 调 sink。</li>
 *   <li>{@link #clear()} / {@link #sortByEpc()} / {@link #start(Sink, boolean)} / {@link #stop()} 的实际工作也都走 worker 执行。</li>
 *   <li>{@link #getSnapshot()} / {@link #getTotalReads()} 返回的是上次快照的引用。</li>
 * </ul>
 */
final class InventoryAggregator {

    /** flush 间隔。 */
    static final long FLUSH_INTERVAL_MS = 150L;

    private static final String TAG = "InventoryAggregator";

    /** flush 完成后回调到 UI 线程。rows 是新列表。 */
    interface Sink {
        void onSnapshot(List<TagListAdapter.TagRow> rows, int totalReads);
    }

    /**
     * A single thread is what lets index, totalReads and the Rows go without synchronisation,
     * because every task that touches them runs here.
     */
    private final ScheduledExecutorService worker = AppExecutors.single("uhf-inv-agg");

    /** 入队条目，避免在调用方线程做 merge。 */
    private final ConcurrentLinkedQueue<UHFTagEntity> inbox = new ConcurrentLinkedQueue<>();

    /** 已 merge 的索引，LinkedHashMap 保证插入顺序（sortByEpc 会重排）。 */
    private final LinkedHashMap<String, Row> index = new LinkedHashMap<>();

    /** 当前 sink。 */
    private Sink sink;

    /** 是否走 TID key 模式，由 {@link #start(Sink, boolean)} 设置。 */
    private boolean tidMode;

    /**
     * Worker-only; rises by one per queued entry, not by each entry's count.
     */
    private int totalReads;
    /**
     * Guarded by the instance lock; null or cancelled means no periodic flush is running.
     */
    private ScheduledFuture<?> flushFuture;
    /**
     * Volatile so the getters on the main thread see the list the worker last published.
     */
    private volatile List<TagListAdapter.TagRow> lastSnapshot = Collections.emptyList();
    private volatile int lastTotalReads;

    /** 标记为 true 后不再启动 flush，也不再向 worker 提交任务。 */
    private volatile boolean shutdown;

    /** 设置 sink 并启动周期性 flush（→ sink）；已在调度中时不重复调度。 */
    synchronized void start(Sink sink, boolean tidMode) {
        if (shutdown) return;
        this.sink = sink;
        this.tidMode = tidMode;
        // A second start only swaps sink and tidMode while the existing schedule keeps running,
        // and rows already in index keep the keys they were created under.
        if (flushFuture == null || flushFuture.isCancelled()) {
            // Fixed delay, not fixed rate, so a slow drain pushes the next flush back instead of
            // letting runs pile up.
            flushFuture = worker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    drainAndEmit();
                }
            }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** 停止本轮 schedule 的 flush；保留已 merge 的状态，供下一轮 {@link #start} 继续累加。 */
    synchronized void stop() {
        if (flushFuture != null) {
            // cancel(false) lets a flush that is already running finish rather than interrupting
            // it mid-merge.
            flushFuture.cancel(false);
            flushFuture = null;
        }
        // This check comes after the cancel, so stopping a shut-down aggregator still clears the
        // handle but submits nothing to the dead executor.
        if (shutdown) return;
        // 让 worker 把 inbox 里最后一批数据 flush 掉，保证 stop 不丢数据
        worker.execute(new Runnable() {
            @Override
            public void run() {
                drainAndEmit();
            }
        });
    }

    /** 彻底关闭底层线程并清空 sink / inbox。 */
    void shutdown() {
        // emit's posted runnable reads sink under this same lock, so a snapshot already queued to
        // the main thread finds null and is dropped.
        synchronized (this) {
            shutdown = true;
            if (flushFuture != null) {
                flushFuture.cancel(false);
                flushFuture = null;
            }
            sink = null;
        }
        // shutdownNow discards queued clear, sort or flush tasks, and clearing inbox afterwards
        // frees entries that no task will drain.
        worker.shutdownNow();
        inbox.clear();
    }

    /** 入口 —— 只入队，不做任何 merge 计算；EPC 为空的条目丢弃。 */
    void offer(List<UHFTagEntity> tags) {
        if (tags == null || tags.isEmpty()) return;
        for (UHFTagEntity u : tags) {
            // Entries without an EPC are dropped even in TID mode, where the key would be the TID.
            if (u == null || u.getEcpHex() == null || u.getEcpHex().isEmpty()) continue;
            inbox.add(u);
        }
    }

    /** 清空盘点表 / inbox，通过 sink 通知 UI。 */
    void clear() {
        if (shutdown) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Because this runs on the worker, reads that were offered before clear but not
                // yet merged are discarded along with the table.
                inbox.clear();
                index.clear();
                totalReads = 0;
                lastSnapshot = Collections.emptyList();
                lastTotalReads = 0;
                emit(Collections.<TagListAdapter.TagRow>emptyList(), 0);
            }
        });
    }

    /** 按 EPC 数值升序重排，保持每行内部数据不变。 */
    void sortByEpc() {
        if (shutdown) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                drainInbox();
                List<Map.Entry<String, Row>> list = new ArrayList<>(index.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, Row>>() {
                    @Override
                    public int compare(Map.Entry<String, Row> a, Map.Entry<String, Row> b) {
                        // This compares the row's EPC rather than the map key, because in TID mode
                        // the key holds the TID.
                        return compareEpc(a.getValue().live.getEcpHex(), b.getValue().live.getEcpHex());
                    }
                });
                // LinkedHashMap cannot reorder in place, so the order is rebuilt by reinserting;
                // tags first seen later are still appended after the sorted block.
                index.clear();
                for (Map.Entry<String, Row> e : list) index.put(e.getKey(), e.getValue());
                emit(buildSnapshot(), totalReads);
            }
        });
    }

    /** 当前快照。 */
    List<TagListAdapter.TagRow> getSnapshot() {
        return lastSnapshot;
    }

    int getTotalReads() {
        return lastTotalReads;
    }

    int getUniqueCount() {
        return lastSnapshot.size();
    }

    // ---- worker 内部 ----

    private void drainAndEmit() {
        boolean anyChange = drainInbox();
        // When nothing was drained, no snapshot is posted.
        if (!anyChange) return;   // 没新数据直接不重建快照
        emit(buildSnapshot(), totalReads);
    }

    /** 把 inbox 里的条目合入 index。 */
    private boolean drainInbox() {
        boolean any = false;
        UHFTagEntity u;
        while ((u = inbox.poll()) != null) {
            merge(u);
            any = true;
        }
        return any;
    }

    private void merge(UHFTagEntity u) {
        totalReads++;
        String key = keyOf(u);
        Row row = index.get(key);
        if (row == null) {
            row = new Row(key);
            copyInto(row.live, u);  // 拷贝入参，避免外部引用复用
            // Marked dirty so the next buildSnapshot copies it.
            row.dirty = true;
            index.put(key, row);
        } else {
            // Example: live count 3 plus incoming count 2 gives 5, while totalReads rises by only
            // 1.
            row.live.setCount(row.live.getCount() + u.getCount());
            // RSSI always shows the latest read, not a maximum or average.
            row.live.setRssi(u.getRssi());
            if (tidMode) {
                // In TID mode the key stays the TID, so a tag whose EPC changes keeps its row and
                // shows the newest EPC; reserved data is only overwritten when the read carries
                // some.
                row.live.setEcpHex(u.getEcpHex());
                if (u.getReservedHex() != null) row.live.setReservedHex(u.getReservedHex());
            }
            row.dirty = true;
        }
    }

    private String keyOf(UHFTagEntity u) {
        String tid = u.getTidHex();
        // Example: in TID mode, TID "ABCD" gives key "T:ABCD", and a read without a TID falls back
        // to "E:" plus its EPC; the prefixes keep the two kinds of key from colliding.
        if (tidMode && tid != null && !tid.isEmpty()) return "T:" + tid;
        return "E:" + u.getEcpHex();
    }

    /** 生成最新快照。只对 dirty 行重拷贝，其它行复用旧快照实例，减少分配。 */
    private List<TagListAdapter.TagRow> buildSnapshot() {
        List<TagListAdapter.TagRow> out = new ArrayList<>(index.size());
        for (Row r : index.values()) {
            if (r.dirty || r.snapshot == null) {
                // The UI gets copies, never live, so later merges cannot change a list that has
                // already been handed out.
                r.snapshot = copyOf(r.live);
                r.dirty = false;
            }
            out.add(new TagListAdapter.TagRow(r.key, r.snapshot));
        }
        lastSnapshot = out;
        lastTotalReads = totalReads;
        return out;
    }

    private void emit(final List<TagListAdapter.TagRow> rows, final int reads) {
        lastSnapshot = rows;
        lastTotalReads = reads;
        // rows and reads are captured per call, so the main thread delivers this flush's values
        // even if the worker has published a newer list by then.
        AppExecutors.post(new Runnable() {
            @Override
            public void run() {
                // 在主线程读取 sink —— shutdown() 置 null 后不再回调
                Sink s;
                synchronized (InventoryAggregator.this) {
                    s = sink;
                }
                if (s != null) {
                    try {
                        s.onSnapshot(rows, reads);
                    } catch (Throwable t) {
                        Log.e(TAG, "sink error", t);
                    }
                }
            }
        });
    }

    // ---- 内部结构 ----

    private static final class Row {
        final String key;
        final UHFTagEntity live;
        /**
         * Shared with the UI once emitted; it is replaced by a new copy, never modified.
         */
        UHFTagEntity snapshot;
        boolean dirty;

        Row(String key) {
            this.key = key;
            this.live = new UHFTagEntity();
        }
    }

    /** 把 src 各字段拷贝到 dst，引入新字段时这里同步加即可。 */
    private static void copyInto(UHFTagEntity dst, UHFTagEntity src) {
        dst.setEcpHex(src.getEcpHex());
        dst.setTidHex(src.getTidHex());
        dst.setPcHex(src.getPcHex());
        dst.setUserHex(src.getUserHex());
        dst.setReservedHex(src.getReservedHex());
        dst.setRssi(src.getRssi());
        dst.setAnt(src.getAnt());
        dst.setCount(src.getCount());
    }

    private static UHFTagEntity copyOf(UHFTagEntity src) {
        UHFTagEntity dst = new UHFTagEntity();
        copyInto(dst, src);
        return dst;
    }

    /** 按 EPC 的 16 进制数值比较；null 靠前，无法解析时退回字符串比较。 */
    private static int compareEpc(String a, String b) {
        if (a == null && b == null) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        try {
            // Example: "FF" against "100" is 255 against 256 as numbers, so "FF" sorts first,
            // while a string comparison would put "100" first.
            return new BigInteger(a, 16).compareTo(new BigInteger(b, 16));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
