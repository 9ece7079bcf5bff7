/*
 * Fans the reader's single auto-stop callback out to many listeners: loading this class installs a
 * Runnable in the static UHFReader.onInventoryAutoStopped field, and fire then walks the
 * registered list.
 */
package com.calvevia.hcpda.uhf.ui.main;

import com.calvevia.hcpda.uhf.UHFReader;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 盘存自动停止事件总线：把 {@code UHFReader.onInventoryAutoStopped} 回调
 * 转发给所有已注册的监听者。
 */
final class InventoryAutoStopBus {

    interface Listener {
        void onAutoStopped();
    }

    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    static {
        // Set in the class initialiser, so the hook only exists after this class is first used,
        // and it replaces any runnable already stored there.
        UHFReader.onInventoryAutoStopped = new Runnable() {
            @Override
            public void run() {
                fire();
            }
        };
    }

    private InventoryAutoStopBus() {}

    static void register(Listener l) {
        // The contains check keeps a listener that is registered twice from being notified twice.
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void unregister(Listener l) {
        LISTENERS.remove(l);
    }

    private static void fire() {
        // The copy-on-write iterator walks a snapshot, so listeners may unregister themselves
        // inside the callback.
        for (Listener l : LISTENERS) {
            try {
                l.onAutoStopped();
            } catch (Throwable ignored) {
                // 单个监听者异常不影响其他监听者
            }
        }
    }
}
