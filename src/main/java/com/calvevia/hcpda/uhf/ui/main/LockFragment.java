/*
 * Locks or unlocks one lock field of a tag (kill password, access password, EPC, TID or USER) with
 * the chosen action and the access password from the form, optionally on the tag picked by the
 * SelectTagDialog filter. The button or the scan keys start it; the reader call runs through
 * runSerial and its result is toasted.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;

/**
 * 锁标签：区域（spLockBank）+ 动作（spLockAction）+ 访问密码。
 */
public class LockFragment extends BaseFragment implements View.OnClickListener {

    private Spinner spLockBank;
    private Spinner spLockAction;
    private EditText etPWDLock;
    private CheckBox cbSelectLock;

    private SelectEntity selectEntity = null;
    private boolean running = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spLockBank = view.findViewById(R.id.spLockBank);
        spLockAction = view.findViewById(R.id.spLockAction);
        etPWDLock = view.findViewById(R.id.etPWDLock);
        cbSelectLock = view.findViewById(R.id.cbSelectLock);
        view.findViewById(R.id.btnLock).setOnClickListener(this);
        cbSelectLock.setOnClickListener(this);
    }

    @Override
    public void onKeyDownTo(int keycode) {
        super.onKeyDownTo(keycode);
        if (keycode == 287 || keycode == 286) {
            lock();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLock) {
            lock();
        } else if (v.getId() == R.id.cbSelectLock && cbSelectLock.isChecked()) {
            SelectTagDialog.show(requireContext(), selectEntity, new SelectTagDialog.Listener() {
                @Override
                public void onResult(SelectEntity entity) {
                    if (entity == null) {
                        if (selectEntity != null) selectEntity.setLength(0);
                    } else {
                        selectEntity = entity;
                    }
                }

                @Override
                public void onCancel() {
                    cbSelectLock.setChecked(false);
                }
            });
        }
    }

    /** 用表单当前内容执行一次锁操作。 */
    public void lock() {
        if (running) return;
        // 与读写页相同：空密码取 hint，输入的密码必须是 8 位
        String password = etPWDLock.getHint().toString();
        if (!TextUtils.isEmpty(etPWDLock.getText())) {
            password = etPWDLock.getText().toString();
            if (password.length() != 8) {
                toast(R.string.tips);
                return;
            }
        }
        final String finalPassword = password;
        final int bank = spLockBank.getSelectedItemPosition();
        final int action = spLockAction.getSelectedItemPosition();
        final SelectEntity target = cbSelectLock.isChecked() ? selectEntity : null;

        running = true;
        runSerial(() -> {
            UHFReaderResult<Boolean> result = UHFReader.getInstance().lock(finalPassword, bank, action, target);
            AppExecutors.post(() -> {
                running = false;
                toast(result != null && result.getResultCode() == 0 ? R.string.success : R.string.fail);
            });
        }, null);
    }
}
