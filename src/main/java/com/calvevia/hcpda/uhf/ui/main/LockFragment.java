/*
 * Locks or unlocks one lock field of a tag (kill password, access password, EPC, TID or USER) with
 * the chosen action and the access password from the form, optionally on the tag picked by the
 * select filter.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;

import java.util.concurrent.Callable;

/**
 * 锁标签：区域（spLockBank）+ 动作（spLockAction）+ 访问密码。
 */
public class LockFragment extends TagActionFragment {

    private Spinner spLockBank;
    private Spinner spLockAction;

    public LockFragment() {
        super(R.layout.fragment_lock, R.id.etPWDLock, R.id.cbSelectLock, R.id.btnLock,
                R.string.success, R.string.fail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spLockBank = view.findViewById(R.id.spLockBank);
        spLockAction = view.findViewById(R.id.spLockAction);
    }

    @Override
    Callable<UHFReaderResult<Boolean>> action(String password, SelectEntity target) {
        final int bank = spLockBank.getSelectedItemPosition();
        final int action = spLockAction.getSelectedItemPosition();
        return () -> UHFReader.getInstance().lock(password, bank, action, target);
    }
}
