/*
 * Base of the pages that act on one tag with a password (lock, kill): the password check of the
 * read and write pages, the SelectTagDialog behind the select checkbox, the scan keys 286 and 287,
 * and one reader call at a time through runSerial with its result toasted.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;

import java.util.concurrent.Callable;

/**
 * 带密码的单标签操作页（锁 / 灭活）的公共部分。
 */
abstract class TagActionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Resource ids supplied by each subclass; this class inflates and wires them, so a subclass
     * only supplies ids and its action.
     */
    private final int layoutId;
    private final int passwordId;
    private final int selectId;
    private final int buttonId;
    private final int successText;
    private final int failText;

    private EditText etPassword;
    private CheckBox cbSelect;
    /**
     * The last filter picked in SelectTagDialog; it is kept while the checkbox is toggled and
     * handed back to the dialog as its starting value.
     */
    private SelectEntity selectEntity = null;
    /**
     * Blocks a second start while a call is in flight; it is set on the main thread and cleared by
     * the posted result.
     */
    private boolean running = false;

    TagActionFragment(int layoutId, int passwordId, int selectId, int buttonId,
                      int successText, int failText) {
        this.layoutId = layoutId;
        this.passwordId = passwordId;
        this.selectId = selectId;
        this.buttonId = buttonId;
        this.successText = successText;
        this.failText = failText;
    }

    /** 在主线程取表单，返回在串行线程执行的读写器调用。 */
    abstract Callable<UHFReaderResult<Boolean>> action(String password, SelectEntity target);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etPassword = view.findViewById(passwordId);
        cbSelect = view.findViewById(selectId);
        view.findViewById(buttonId).setOnClickListener(this);
        cbSelect.setOnClickListener(this);
    }

    @Override
    public void onKeyDownTo(int keycode) {
        super.onKeyDownTo(keycode);
        // Either key code runs the same action as the button.
        if (keycode == 287 || keycode == 286) {
            start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == buttonId) {
            start();
        } else if (v.getId() == selectId && cbSelect.isChecked()) {
            SelectTagDialog.show(requireContext(), selectEntity, new SelectTagDialog.Listener() {
                @Override
                public void onResult(SelectEntity entity) {
                    if (entity == null) {
                        // A null result clears the filter by setting its length to 0 instead of
                        // dropping the object.
                        if (selectEntity != null) selectEntity.setLength(0);
                    } else {
                        selectEntity = entity;
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling unchecks the box, so start sends no filter.
                    cbSelect.setChecked(false);
                }
            });
        }
    }

    /** 用表单当前内容执行一次操作。 */
    void start() {
        if (running) return;
        // 与读写页相同：空密码取 hint，输入的密码必须是 8 位
        String password = etPassword.getHint().toString();
        if (!TextUtils.isEmpty(etPassword.getText())) {
            password = etPassword.getText().toString();
            if (password.length() != 8) {
                toast(R.string.tips);
                return;
            }
        }
        // action runs here on the main thread, so subclasses read their spinners before the serial
        // task starts.
        final Callable<UHFReaderResult<Boolean>> call =
                action(password, cbSelect.isChecked() ? selectEntity : null);

        running = true;
        runSerial(() -> {
            UHFReaderResult<Boolean> result;
            // An exception from the call is treated like a null result, so the running flag is
            // still reset and the fail text shown.
            try {
                result = call.call();
            } catch (Exception e) {
                result = null;
            }
            final boolean ok = result != null && result.getResultCode() == 0;
            AppExecutors.post(() -> {
                // Cleared on the main thread, the same thread that checks it in start.
                running = false;
                toast(ok ? successText : failText);
            });
        }, null);
    }
}
