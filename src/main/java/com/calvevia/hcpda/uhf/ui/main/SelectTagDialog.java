/*
 * Builds and shows a dialog that edits a SelectEntity filter. It prefills the fields from the
 * current filter, converts between dropdown index and option code, and checks the length against
 * the data when OK is pressed. Results go only through the Listener: onResult(null) for length 0,
 * onResult(entity) for a new filter, and onCancel for the negative button or invalid input. A new
 * entity is created each time, and the current one is never modified.
 */
package com.calvevia.hcpda.uhf.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calvevia.hcpda.uhf.R;
import com.calvevia.hcpda.uhf.entity.SelectEntity;

/**
 * Modal that collects the Select-before-read/write filter (membank +
 * address + mask + length) from the user and hands it back through a
 * callback, so each fragment owns its own filter.
 */
final class SelectTagDialog {

    /**
     * onCancel is also called for rejected input while the dialog stays open, so callers cannot
     * assume it has closed.
     */
    interface Listener {
        /** null = clear filter; non-null = new filter (option, length, address, data). */
        void onResult(SelectEntity entity);
        void onCancel();
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SelectTagDialog() {
    }

    static void show(Context context,
                     SelectEntity current,
                     Listener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View menuView = inflater.inflate(R.layout.select, null);
        final EditText etSelectAddress = menuView.findViewById(R.id.etSelectAddress);
        final EditText etSelectLen = menuView.findViewById(R.id.etSelectLen);
        final EditText etSelectData = menuView.findViewById(R.id.etSelectData);
        final Spinner spSelectMembank = menuView.findViewById(R.id.spSelectMembank);
        etSelectData.requestFocus();

        // Without a current filter the fields keep their layout defaults.
        if (current != null) {
            etSelectAddress.setText(String.valueOf(current.getAddress()));
            etSelectLen.setText(String.valueOf(current.getLength()));
            etSelectData.setText(current.getData() + "");
            spSelectMembank.setSelection(membankPosition(current.getOption()));
        }

        // The positive button gets no listener here. Its real handler is attached after show so
        // that input errors can leave the dialog open.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(menuView)
                .setTitle(R.string.select)
                .setPositiveButton(R.string.sure, null)
                .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                })
                .create();
        dialog.show();
        // getWindow is used after show, and keeps the keyboard visible while the dialog is up.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Replacing the button's own click listener stops AlertDialog from dismissing
        // automatically, so only the branches below close it.
        final Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int address = parseIntOrHint(etSelectAddress, 0);
                int len = parseIntOrHint(etSelectLen, 0);
                // A length of 0, whether typed or taken from the hint, clears the filter instead
                // of building one.
                if (len == 0) {
                    dialog.dismiss();
                    listener.onResult(null);
                    return;
                }

                String data = etSelectData.getText().toString();
                // Length counts bits and the data counts hex characters. For example, 12 bits need
                // 2 bytes, so at least 4 hex characters; extra characters are accepted.
                int bytes = len / 8;
                if (len % 8 > 0) bytes++;
                if (TextUtils.isEmpty(data)) {
                    Toast.makeText(context, R.string.no, Toast.LENGTH_SHORT).show();
                    // Invalid input reports onCancel but keeps the dialog open for correction.
                    listener.onCancel();
                    return;
                }
                if (data.length() / 2 < bytes) {
                    Toast.makeText(context, R.string.nono, Toast.LENGTH_SHORT).show();
                    listener.onCancel();
                    return;
                }

                SelectEntity entity = new SelectEntity();
                entity.setOption(optionOf(spSelectMembank.getSelectedItemPosition()));
                entity.setLength(len);
                entity.setAddress(address);
                entity.setData(data);
                dialog.dismiss();
                listener.onResult(entity);
            }
        });
    }

    /**
     * Uses the same text, hint, fallback order as ReadFragment's version.
     */
    private static int parseIntOrHint(EditText et, int fallback) {
        String text = et.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
            }
        }
        String hint = et.getHint() == null ? "" : et.getHint().toString().trim();
        if (!TextUtils.isEmpty(hint)) {
            try {
                return Integer.parseInt(hint);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** Map the dropdown index to the underlying memory-bank code. */
    static int optionOf(int membankIndex) {
        // Index 0 and any unknown index give 4; membankPosition below must stay its inverse.
        int option = 4;
        switch (membankIndex) {
            case 0:
                option = 4;
                break;
            case 1:
                option = 2;
                break;
            case 2:
                option = 3;
                break;
            default:
                option = 4;
        }
        return option;
    }

    /**
     * Unknown option codes show the first dropdown entry.
     */
    private static int membankPosition(int option) {
        switch (option) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
            default:
                return 0;
        }
    }
}
