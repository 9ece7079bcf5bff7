/*
 * Kills a tag with the kill password from the form, optionally the tag picked by the
 * SelectTagDialog filter. The button or the scan keys start it; the reader call runs through
 * runSerial and the result is toasted as successKill or killerr.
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
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.core.AppExecutors;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;

/**
 * 灭活标签：需要非零的灭活密码。
 */
public class KillFragment extends BaseFragment implements View.OnClickListener {

    private EditText etPWDKill;
    private CheckBox cbSelectKill;

    private SelectEntity selectEntity = null;
    private boolean running = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kill, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etPWDKill = view.findViewById(R.id.etPWDKill);
        cbSelectKill = view.findViewById(R.id.cbSelectKill);
        view.findViewById(R.id.btnKill).setOnClickListener(this);
        cbSelectKill.setOnClickListener(this);
    }

    @Override
    public void onKeyDownTo(int keycode) {
        super.onKeyDownTo(keycode);
        if (keycode == 287 || keycode == 286) {
            kill();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnKill) {
            kill();
        } else if (v.getId() == R.id.cbSelectKill && cbSelectKill.isChecked()) {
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
                    cbSelectKill.setChecked(false);
                }
            });
        }
    }

    /** 用表单当前的灭活密码执行一次灭活。 */
    public void kill() {
        if (running) return;
        String password = etPWDKill.getHint().toString();
        if (!TextUtils.isEmpty(etPWDKill.getText())) {
            password = etPWDKill.getText().toString();
            if (password.length() != 8) {
                toast(R.string.tips);
                return;
            }
        }
        final String finalPassword = password;
        final SelectEntity target = cbSelectKill.isChecked() ? selectEntity : null;

        running = true;
        runSerial(() -> {
            UHFReaderResult<Boolean> result = UHFReader.getInstance().kill(finalPassword, target);
            AppExecutors.post(() -> {
                running = false;
                toast(result != null && result.getResultCode() == 0 ? R.string.successKill : R.string.killerr);
            });
        }, null);
    }
}
