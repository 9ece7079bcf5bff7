/*
 * Kills a tag with the kill password from the form, optionally the tag picked by the select
 * filter; the result is toasted as successKill or killerr.
 */
package com.calvevia.hcpda.uhf.ui.main;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.UHFReader;
import com.calvevia.hcpda.uhf.entity.SelectEntity;
import com.calvevia.hcpda.uhf.entity.UHFReaderResult;

import java.util.concurrent.Callable;

/**
 * 灭活标签：需要非零的灭活密码。
 */
public class KillFragment extends TagActionFragment {

    public KillFragment() {
        super(R.layout.fragment_kill, R.id.etPWDKill, R.id.cbSelectKill, R.id.btnKill,
                R.string.successKill, R.string.killerr);
    }

    @Override
    Callable<UHFReaderResult<Boolean>> action(String password, SelectEntity target) {
        return () -> UHFReader.getInstance().kill(password, target);
    }
}
