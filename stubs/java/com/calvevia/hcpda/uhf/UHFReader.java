/*
 * Stand-in for the UHF reader module's SDK: the reader, driven by the field file named by the
 * system property "uhf.field" (tags, temperature, return loss) instead of a radio.
 */
package com.calvevia.hcpda.uhf;

import com.calvevia.hcpda.DeviceConfigManage;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;
import com.calvevia.hcpda.uhf.entity.UHFTagEntity;
import com.calvevia.hcpda.uhf.entity.UHFVersionInfo;
import com.calvevia.hcpda.uhf.entity.VswrEntity;
import com.calvevia.hcpda.uhf.enums.InventoryModeForPower;
import com.calvevia.hcpda.uhf.enums.UHFRfMode;
import com.calvevia.hcpda.uhf.enums.UHFSession;
import com.calvevia.hcpda.uhf.interfaces.OnInventoryDataListener;
import com.calvevia.hcpda.uhf.module.UHFReaderSLR;
import com.calvevia.hcpda.uhf.module.UHFReaderSLR1200;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static com.calvevia.hcpda.uhf.Field.ERR_FIELD;
import static com.calvevia.hcpda.uhf.Field.ERR_NOT_CONNECTED;
import static com.calvevia.hcpda.uhf.Field.ERR_NO_TAG;
import static com.calvevia.hcpda.uhf.Field.ERR_PARAM;
import static com.calvevia.hcpda.uhf.Field.ERR_PASSWORD;

/**
 * Most settings and tag operations go through run, which fails when not connected and otherwise
 * runs the operation while holding mem, turning a Field.Failure into a result with its code.
 * connect reloads the field and resets the settings only when the resolved path changes. Inventory
 * runs on one daemon thread that, every 100 ms, collects the matching tags that are not killed
 * while holding mem, then passes the batch to the listener after releasing it. stopThread takes
 * the thread out under invLock, unparks it and joins it. When the temperature reaches the overheat
 * value, the thread clears itself, sets lastErrorCode to 1284 and runs onInventoryAutoStopped.
 */
public class UHFReader {

    public static volatile boolean isLedKLV;
    public static volatile Runnable onInventoryAutoStopped;

    private static final int ERROR_OVERHEAT = 1284;
    private static final UHFReader INSTANCE = new UHFReader();
    /** Region code, first point (kHz), step (kHz), number of points. */
    private static final int[][] REGIONS = {
            {1, 920125, 250, 20}, {6, 902750, 500, 50}, {8, 865700, 600, 4},
            {10, 840125, 250, 20}, {255, 840000, 5000, 25}};

    private interface Op<T> {
        T call() throws Field.Failure;
    }

    /** Guards the field (tag memory) and the settings; never held while waiting for a thread. */
    private final Object mem = new Object();
    private final Object invLock = new Object();
    private volatile boolean connected;
    private volatile OnInventoryDataListener listener;
    private Inventory inventory;
    private String fieldPath;
    private Field field;

    private int power;
    private int region;
    private int point;
    private UHFSession session;
    private int rfLink;
    private UHFRfMode rfMode;
    private boolean tidMode;
    private int reservedStart;
    private int reservedLength;
    private volatile List<String> ledFilterEpcList;
    private volatile boolean dynamicTarget;
    private volatile boolean moreTag;

    private UHFReader() {
    }

    public static UHFReader getInstance() {
        return INSTANCE;
    }

    public synchronized UHFReaderResult<Boolean> connect() {
        String name = System.getProperty("uhf.field");
        if (name == null || name.isBlank()) {
            return new UHFReaderResult<>(ERR_FIELD, "system property uhf.field is not set", false);
        }
        try {
            String path = Path.of(name).toAbsolutePath().normalize().toString();
            if (!path.equals(fieldPath)) {
                Field loaded = Field.load(Path.of(path));
                stopThread();
                synchronized (mem) {
                    field = loaded;
                    fieldPath = path;
                    resetSettings();
                }
            }
        } catch (IOException e) {
            return new UHFReaderResult<>(ERR_FIELD, "cannot read field file " + name + ": " + e, false);
        } catch (IllegalArgumentException e) {
            return new UHFReaderResult<>(ERR_FIELD, "bad field file " + name + ": " + e.getMessage(), false);
        }
        DeviceConfigManage.module_type = field.moduleType;
        UHFReaderSLR.is5300 = field.moduleType.contains("5300");
        connected = true;
        return new UHFReaderResult<>(0, "ok", true);
    }

    public synchronized UHFReaderResult<Boolean> disConnect() {
        if (!connected) {
            return new UHFReaderResult<>(ERR_NOT_CONNECTED, "not connected", false);
        }
        stopThread();
        connected = false;
        return new UHFReaderResult<>(0, "ok", true);
    }

    private void resetSettings() {
        power = 33;
        region = 1;
        point = 0;
        session = UHFSession.S0;
        rfLink = 0;
        rfMode = supports(UHFRfMode.RFMODE_7) ? UHFRfMode.RFMODE_7 : UHFRfMode.fromId(field.rfModes[0]);
        tidMode = false;
        reservedStart = 0;
        reservedLength = 1;
        isLedKLV = false;
        ledFilterEpcList = null;
        dynamicTarget = true;
        moreTag = false;
    }

    private <T> UHFReaderResult<T> run(Op<T> op) {
        if (!connected) {
            return new UHFReaderResult<>(ERR_NOT_CONNECTED, "not connected", null);
        }
        try {
            synchronized (mem) {
                return new UHFReaderResult<>(0, "ok", op.call());
            }
        } catch (Field.Failure f) {
            return new UHFReaderResult<>(f.code, f.getMessage(), null);
        }
    }

    private UHFReaderResult<Boolean> set(boolean valid, String what, Runnable apply) {
        return run(() -> {
            check(valid, "invalid " + what);
            apply.run();
            return true;
        });
    }

    private static void check(boolean ok, String message) throws Field.Failure {
        if (!ok) {
            throw new Field.Failure(ERR_PARAM, message);
        }
    }

    private boolean supports(UHFRfMode mode) {
        for (int id : field.rfModes) {
            if (mode != null && id == mode.getId()) {
                return true;
            }
        }
        return false;
    }

    private static int[] regionPoints(int region) {
        for (int[] r : REGIONS) {
            if (r[0] == region) {
                int[] points = new int[r[3]];
                for (int i = 0; i < points.length; i++) {
                    points[i] = r[1] + r[2] * i;
                }
                return points;
            }
        }
        return null;
    }

    public UHFReaderResult<Boolean> setPower(int dBm) {
        return set(dBm >= 5 && dBm <= 33, "power", () -> power = dBm);
    }

    public UHFReaderResult<Integer> getPower() {
        return run(() -> power);
    }

    public UHFReaderResult<Boolean> setFrequencyRegion(int code) {
        return set(regionPoints(code) != null, "region", () -> {
            if (code != region) {
                region = code;
                point = 0;
            }
        });
    }

    public UHFReaderResult<Integer> getFrequencyRegion() {
        return run(() -> region);
    }

    public UHFReaderResult<Boolean> setFrequencyPoint(int kHz) {
        return run(() -> {
            boolean valid = kHz == 0;
            for (int p : regionPoints(region)) {
                valid |= p == kHz;
            }
            check(valid, "frequency point for region " + region);
            point = kHz;
            return true;
        });
    }

    public UHFReaderResult<Integer> getFrequencyPoint() {
        return run(() -> point);
    }

    public UHFReaderResult<Boolean> setSession(UHFSession value) {
        return set(value != null, "session", () -> session = value);
    }

    public UHFReaderResult<UHFSession> getSession() {
        return run(() -> session);
    }

    public UHFReaderResult<Boolean> setQ(int mode, int value) {
        return set(mode == 0 && value == -1 || mode == 1 && value >= 0 && value <= 15, "Q", () -> { });
    }

    public UHFReaderResult<Boolean> setRFLink(int index) {
        return set(index >= 0 && index <= 3, "RF link", () -> rfLink = index);
    }

    public UHFReaderResult<Integer> getRFLink() {
        return run(() -> rfLink);
    }

    public UHFReaderResult<Boolean> setRfMode(UHFRfMode mode) {
        return set(mode != null, "RF mode", () -> {
            if (supports(mode)) {
                rfMode = mode;
            }
        });
    }

    public UHFReaderResult<UHFRfMode> getRfMode() {
        return run(() -> rfMode);
    }

    public UHFReaderResult<Boolean> saveRfModeToFlash(UHFRfMode mode) {
        return run(() -> {
            check(supports(mode), "RF mode " + mode + " (not supported by the module)");
            rfMode = mode;
            return true;
        });
    }

    public UHFReaderResult<Boolean> setInventoryTid(boolean enabled) {
        return set(true, "TID mode", () -> tidMode = enabled);
    }

    public UHFReaderResult<Boolean> getInventoryTidModel() {
        return run(() -> tidMode);
    }

    public UHFReaderResult<Boolean> setReservedStartAddress(int word) {
        return set(word >= 0 && word <= 3, "reserved start", () -> reservedStart = word);
    }

    public UHFReaderResult<Boolean> setReservedReadLength(int words) {
        return set(words >= 1 && words <= 4, "reserved length", () -> reservedLength = words);
    }

    public UHFReaderResult<Boolean> setKLVLED(boolean enabled) {
        return set(true, "KLV LED", () -> isLedKLV = enabled);
    }

    public UHFReaderResult<Boolean> setLedFilterEpcList(List<String> epcs) {
        return set(true, "LED filter", () -> ledFilterEpcList = epcs == null ? null : new ArrayList<>(epcs));
    }

    public List<String> getLedFilterEpcList() {
        return ledFilterEpcList;
    }

    public UHFReaderResult<Boolean> setDynamicTarget(int value) {
        return set(value == 0 || value == 1, "target", () -> dynamicTarget = true);
    }

    public UHFReaderResult<Boolean> setStaticTarget(int value) {
        return set(value == 0 || value == 1, "target", () -> dynamicTarget = false);
    }

    public boolean isDynamicTarget() {
        return dynamicTarget;
    }

    public UHFReaderResult<Boolean> setIsMoreTag(boolean value) {
        return set(true, "multi-tag", () -> moreTag = value);
    }

    public boolean isMoreTag() {
        return moreTag;
    }

    public UHFReaderResult<Boolean> setInventoryModeForPower(InventoryModeForPower mode) {
        return set(mode != null, "power mode", () -> { });
    }

    public UHFReaderResult<UHFVersionInfo> getVersions() {
        return run(() -> new UHFVersionInfo(field.firmware));
    }

    public UHFReaderResult<Integer> getTemperature() {
        return run(() -> field.temperature);
    }

    public UHFReaderResult<List<VswrEntity>> getVswr(int ant, int regionCode) {
        return run(() -> {
            int[] points = regionPoints(regionCode);
            check(ant == 1, "antenna " + ant);
            check(points != null, "region " + regionCode);
            List<VswrEntity> list = new ArrayList<>();
            for (int i = 0; i < points.length; i++) {
                list.add(new VswrEntity(points[i], field.returnLoss[i % field.returnLoss.length]));
            }
            return list;
        });
    }

    private Field.Tag find(Field.Filter filter) throws Field.Failure {
        for (Field.Tag t : field.tags) {
            if (!t.killed && (filter == null || filter.matches(t))) {
                return t;
            }
        }
        throw new Field.Failure(ERR_NO_TAG, "no tag");
    }

    private static int password(String hex) throws Field.Failure {
        check(hex != null && hex.length() == 8 && Field.isHex(hex), "password (8 hex digits)");
        return (int) Long.parseLong(hex, 16);
    }

    private static int[] words(String hex, int count) throws Field.Failure {
        check(count > 0 && hex != null && hex.length() >= count * 4 && Field.isHex(hex), "data");
        return Field.words(hex.substring(0, count * 4));
    }

    private UHFTagEntity entity(Field.Tag t) {
        UHFTagEntity e = new UHFTagEntity();
        e.setEcpHex(t.epcHex());
        e.setPcHex(Field.hex(t.epc, 1, 1));
        e.setRssi(t.rssi);
        e.setAnt(1);
        e.setCount(1);
        if (tidMode) {
            e.setTidHex(Field.hex(t.tid, 0, t.tid.length));
            e.setReservedHex(t.reservedView(reservedStart, reservedLength));
        }
        return e;
    }

    public UHFReaderResult<UHFTagEntity> singleTagInventory() {
        return run(() -> entity(find(null)));
    }

    public UHFReaderResult<String> read(String password, int bank, int startWord, int wordCount,
                                        SelectEntity select) {
        return run(() -> {
            int pwd = password(password);
            Field.Tag t = find(Field.Filter.of(select));
            return Field.hex(t.read(bank, startWord, wordCount, t.isSecured(pwd)), 0, wordCount);
        });
    }

    public UHFReaderResult<Boolean> write(String password, int bank, int startWord, int wordCount,
                                          String hexData, SelectEntity select) {
        return run(() -> {
            int pwd = password(password);
            int[] data = words(hexData, wordCount);
            Field.Tag t = find(Field.Filter.of(select));
            t.write(bank, startWord, data, t.isSecured(pwd));
            return true;
        });
    }

    public UHFReaderResult<Boolean> writeEPCID(String password, int selectBits, String selectEpcHex,
                                               String newEpcHex) {
        return run(() -> {
            int pwd = password(password);
            check(newEpcHex != null && newEpcHex.length() % 4 == 0, "new EPC (whole words)");
            int[] epc = words(newEpcHex, newEpcHex.length() / 4);
            check(epc.length <= 31, "new EPC (at most 31 words)");
            Field.Tag t = find(Field.Filter.of(4, 32, selectBits, selectEpcHex));
            t.write(1, 2, epc, t.isSecured(pwd));
            t.write(1, 1, new int[] {(t.epc[1] & 0x07FF) | epc.length << 11}, t.isSecured(pwd));
            return true;
        });
    }

    public UHFReaderResult<Boolean> lock(String accessPassword, int lockBank, int action,
                                         SelectEntity select) {
        return run(() -> {
            int pwd = password(accessPassword);
            check(lockBank >= 0 && lockBank <= 4, "lock bank " + lockBank);
            check(action >= 0 && action <= 3, "lock action " + action);
            Field.Tag t = find(Field.Filter.of(select));
            if (!t.isSecured(pwd)) {
                throw new Field.Failure(ERR_PASSWORD, "wrong password");
            }
            t.lock(lockBank, action);
            return true;
        });
    }

    public UHFReaderResult<Boolean> kill(String killPassword, SelectEntity select) {
        return run(() -> {
            int pwd = password(killPassword);
            if (pwd == 0) {
                throw new Field.Failure(ERR_PASSWORD, "kill password must not be zero");
            }
            Field.Tag t = find(Field.Filter.of(select));
            if (pwd != t.killPassword()) {
                throw new Field.Failure(ERR_PASSWORD, "wrong password");
            }
            t.killed = true;
            return true;
        });
    }

    public void setOnInventoryDataListener(OnInventoryDataListener l) {
        listener = l;
    }

    public synchronized UHFReaderResult<Boolean> startInventory() {
        return startInventory(null);
    }

    public synchronized UHFReaderResult<Boolean> startInventory(SelectEntity select) {
        UHFReaderResult<Field.Filter> filter = run(() -> Field.Filter.of(select));
        if (filter.getResultCode() != 0) {
            return new UHFReaderResult<>(filter.getResultCode(), filter.getMessage(), false);
        }
        stopThread();
        UHFReaderSLR1200.lastErrorCode = 0;
        Inventory inv = new Inventory(filter.getData());
        synchronized (invLock) {
            inventory = inv;
        }
        inv.thread.start();
        return new UHFReaderResult<>(0, "ok", true);
    }

    public UHFReaderResult<Boolean> stopInventory() {
        if (!connected) {
            return new UHFReaderResult<>(ERR_NOT_CONNECTED, "not connected", false);
        }
        stopThread();
        return new UHFReaderResult<>(0, "ok", true);
    }

    private void stopThread() {
        Inventory inv;
        synchronized (invLock) {
            inv = inventory;
            inventory = null;
        }
        if (inv == null) {
            return;
        }
        inv.stopped = true;
        LockSupport.unpark(inv.thread);
        boolean interrupted = false;
        while (Thread.currentThread() != inv.thread && inv.thread.isAlive()) {
            try {
                inv.thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Inventory implements Runnable {
        final Field.Filter filter;
        final Thread thread = new Thread(this, "uhf-inventory");
        volatile boolean stopped;

        Inventory(Field.Filter filter) {
            this.filter = filter;
            thread.setDaemon(true);
        }

        @Override
        public void run() {
            while (!stopped) {
                List<UHFTagEntity> batch = new ArrayList<>();
                boolean overheated;
                synchronized (mem) {
                    overheated = field.temperature >= field.overheat;
                    for (Field.Tag t : field.tags) {
                        if (!t.killed && (filter == null || filter.matches(t))) {
                            batch.add(entity(t));
                        }
                    }
                }
                if (overheated) {
                    autoStop();
                    return;
                }
                OnInventoryDataListener l = listener;
                if (l != null && !batch.isEmpty() && !stopped) {
                    l.onInventoryData(batch);
                }
                LockSupport.parkNanos(100_000_000L);
            }
        }

        private void autoStop() {
            synchronized (invLock) {
                if (inventory != this) {
                    return;
                }
                inventory = null;
            }
            UHFReaderSLR1200.lastErrorCode = ERROR_OVERHEAT;
            Runnable callback = onInventoryAutoStopped;
            if (callback != null) {
                callback.run();
            }
        }
    }
}
