/*
 * Keeps one process-wide record of whether the UHF reader is connected, runs connect and
 * disconnect work on AppExecutors.serial(), and reports each outcome to registered listeners
 * through AppExecutors.post. The connected flag and the connecting guard are shared between
 * callers and the background task. connect() sets the guard before queuing work, and the task
 * clears it only after recording the result. After a successful reader connect, restoreSavedConfig
 * writes the stored "pda" preferences to the reader before the success is announced.
 */
package com.calvevia.hcpda.uhf.core;

import android.content.Context;
import android.util.Log;

import com.calvevia.hcpda.uhf.HcPreferences;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.enums.InventoryModeForPower;
import com.calvevia.hcpda.uhf.enums.UHFRfMode;
import com.calvevia.hcpda.uhf.enums.UHFSession;
import com.calvevia.hcpda.uhf.module.UHFReaderSLR;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 全局UHF连接管理器。<p>
 *
 * 维护全局唯一的连接状态，并提供监听器让页面获知模块的最新状态。<p>
 *
 * 关键特性：
 * <ul>
 *   <li>连接是幂等的：重复调用 connect() 不会重复连接，只会回调监听器当前状态</li>
 *   <li>在后台线程跑连接和SDK配置，回调通过 AppExecutors.post 派发</li>
 *   <li>支持通过 HcPreferences 在连接成功后自动应用之前保存的设置（功率/频段/会话等）</li>
 * </ul>
 */
public final class UhfConnectionManager {

    /**
     * A finished connect or disconnect delivers its callback through AppExecutors.post, but a
     * repeated connect() call made while connected or connecting invokes it on the caller's thread
     * with a null message.
     */
    public interface Listener {
        void onConnectionChanged(boolean connected, String message);
    }

    private static final UhfConnectionManager INSTANCE = new UhfConnectionManager();

    private static final String TAG = "UhfConnectionManager";
    public static final String PREF_PATH = "pda";

    /**
     * Prevents overlapping attempts: only the caller whose compareAndSet flips this from false to
     * true starts a connect task.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the background task writes it and any caller may read it.
     */
    private volatile boolean connected = false;

    private UhfConnectionManager() {
    }

    public static UhfConnectionManager get() {
        return INSTANCE;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting.get();
    }

    public void addListener(Listener listener) {
        // Duplicates are ignored, so a listener registered twice is still called once per
        // notification.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * 建立 UHF 连接。如果已连接或连接中，直接回调当前状态；
     * 否则在后台线程连接并立即应用持久化配置。
     */
    public void connect(Context context) {
        // While an attempt is running, connected is still false, so the caller that is turned away
        // has its listeners told false rather than a final result.
        if (connected || !connecting.compareAndSet(false, true)) {
            // 已连接或已有连接在跑，回调当前状态
            notifyListeners(connected, null);
            return;
        }

        // The task captures only the application context, so the Context that was passed in is not
        // held while the connect runs.
        final Context appContext = context.getApplicationContext();
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String message = null;
                try {
                    UHFReaderResult<Boolean> result = UHFReader.getInstance().connect();
                    // A result code of 0 counts as success, and a null result fails with a null
                    // message. Any exception thrown by restoreSavedConfig is caught below and
                    // leaves success false.
                    if (result != null && result.getResultCode() == 0) {
                        restoreSavedConfig(appContext);
                        success = true;
                    } else {
                        message = result == null ? null : result.getMessage();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "connect failed", t);
                    message = t.getMessage();
                } finally {
                    // connected is written before connecting is cleared, so a caller that finds
                    // connecting false also sees the outcome of this attempt.
                    connected = success;
                    connecting.set(false);
                    final boolean finalSuccess = success;
                    final String finalMessage = message;
                    AppExecutors.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyListeners(finalSuccess, finalMessage);
                        }
                    });
                }
            }
        });
    }

    public void disconnect() {
        // Cleared at once on the caller's thread, before the queued disconnect runs, so
        // isConnected() reports false immediately.
        connected = false;
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                // Cleared again here, because a connect task queued before this one may have set
                // it meanwhile.
                connected = false;
                try {
                    UHFReader.getInstance().disConnect();
                } catch (Throwable t) {
                    Log.e(TAG, "disconnect failed", t);
                } finally {
                    // Listeners always hear false, even when disConnect threw.
                    AppExecutors.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyListeners(false, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * 把持久化在 HcPreferences 中的功率、频段、会话、Q、保留区等设置重新应用到模块。
     */
    public static void restoreSavedConfig(Context context) {
        HcPreferences prefs = HcPreferences.getInstance();

        // 节能模式：根据模块型号强制开启
        UHFReaderSLR.getInstance();
        // getInstance() is called just before this line and its result is discarded; only then is
        // the static is5300 flag read.
        if (UHFReaderSLR.is5300) {
            Log.d(TAG, "restoreSavedConfig: power saving mode");
            UHFReader.getInstance().setInventoryModeForPower(
                    InventoryModeForPower.POWER_SAVING_MODE);
        }

        // 功率
        int power = prefs.getInt(context, PREF_PATH, "power", 33);
        UHFReader.getInstance().setPower(power);

        // Applied every time, and unlike the other settings it is not read from preferences.
        UHFReader.getInstance().setDynamicTarget(0);

        // 频段
        int freqIndex = prefs.getInt(context, PREF_PATH, "frequency_band", 0);
        int freqValue;
        // Maps the stored index to the value passed to setFrequencyRegion. For example, index 2
        // gives 8, and any index outside 1 to 4, including a negative one, gives 1.
        switch (freqIndex) {
            case 1: freqValue = 6;   break;
            case 2: freqValue = 8;   break;
            case 3: freqValue = 10;  break;
            case 4: freqValue = 255; break;
            case 0: default: freqValue = 1; break;
        }
        UHFReader.getInstance().setFrequencyRegion(freqValue);

        // 会话
        int sessionIndex = prefs.getInt(context, PREF_PATH, "session", 0);
        UHFReader.getInstance().setSession(UHFSession.getValue(sessionIndex));

        // TID
        boolean inventoryTid = prefs.getBoolean(context, PREF_PATH, "inventory_tid", false);
        UHFReader.getInstance().setInventoryTid(inventoryTid);

        // KLV
        boolean klvLed = prefs.getBoolean(context, PREF_PATH, "klv_led", false);
        UHFReader.getInstance().setKLVLED(klvLed);

        // Reserved 区域
        int reservedStartAddr = prefs.getInt(context, PREF_PATH, "reserved_start_addr", 0);
        UHFReader.getInstance().setReservedStartAddress(reservedStartAddr);
        int reservedReadLen = prefs.getInt(context, PREF_PATH, "reserved_read_len", 1);
        UHFReader.getInstance().setReservedReadLength(reservedReadLen);

        // RF 模式（保持用户上次选择的，硬件不支持时记录但不强制改写）
        UHFRfMode savedRf = UHFRfMode.fromId(
                prefs.getInt(context, PREF_PATH, "rf_mode",
                        UHFRfMode.RFMODE_7.getId()));
        // fromId can return null for an unknown stored id, and then the RF mode is left untouched.
        // After the mode is set it is read back, and a mismatch is only logged; the saved
        // preference is not changed.
        if (savedRf != null) {
            UHFReader.getInstance().setRfMode(savedRf);
            UHFReaderResult<UHFRfMode> rfState =
                    UHFReader.getInstance().getRfMode();
            if (rfState != null && rfState.getResultCode() == 0 && rfState.getData() != null
                    && rfState.getData() != savedRf) {
                Log.w(TAG, "restoreSavedConfig: RFMODE " + savedRf.getId()
                        + " not supported, module reports " + rfState.getData().getId());
            }
        }

        // Q 调节
        int qPosition = prefs.getInt(context, PREF_PATH, "q_position", 0);
        // Position 0 or below becomes setQ(0, -1), and a positive position p becomes setQ(1, p -
        // 1), so position 3 sends 2.
        if (qPosition <= 0) {
            UHFReader.getInstance().setQ(0, -1);
        } else {
            UHFReader.getInstance().setQ(1, qPosition - 1);
        }
    }

    private void notifyListeners(boolean isConnected, String message) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners may add or remove themselves
        // during the callback. Each call is wrapped so that one throwing listener does not stop
        // the rest.
        for (Listener l : listeners) {
            try {
                l.onConnectionChanged(isConnected, message);
            } catch (Throwable t) {
                Log.e(TAG, "listener error", t);
            }
        }
    }
}
