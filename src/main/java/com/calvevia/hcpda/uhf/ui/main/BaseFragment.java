/*
 * Gives subclasses empty hardware-key hooks that the hosting activity calls, a toast helper that
 * does nothing once the fragment is detached, and runSerial, which runs work on a shared serial
 * background executor and then posts a completion callback to the main thread.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvevia.hcpda.uhf.core.AppExecutors;

/**
 * Fragment 基类：提供按键回调供子类选择性重写。
 * Activity 在按下时调用 onKeyDownTo，松开时调用 onKeyUpTo。
 */
public class BaseFragment extends Fragment {

    /** 按键按下时由 Activity 调用。keyCode 为硬件 KeyEvent.KEYCODE_* */
    public void onKeyDownTo(int keyCode) {}

    /** 按键松开时由 Activity 调用。keyCode 为硬件 KeyEvent.KEYCODE_* */
    public void onKeyUpTo(int keyCode) {}

    /** 显示短 Toast，Fragment 内部复用 */
    public void toast(int resId) {
        // getString needs a host, so a detached fragment stops here.
        if (!isAdded()) return;
        toast(getString(resId));
    }

    public void toast(CharSequence text) {
        // A completion posted from the background can arrive after the user has left the screen,
        // so a detached fragment shows no toast.
        if (text == null || !isAdded() || getActivity() == null) return;
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 把 work 提交到后台串行线程池执行，
     * 完成后（无论是否异常）在主线程跑 {@code onDone}。
     */
    protected void runSerial(final Runnable work, final Runnable onDone) {
        if (work == null) return;
        AppExecutors.serial().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    // Because this sits in finally, onDone is posted even when work throws.
                    if (onDone != null) {
                        AppExecutors.post(onDone);
                    }
                }
            }
        });
    }
}
