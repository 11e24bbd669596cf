package com.ixreno.forerider.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixreno.forerider.adapter.SettingClearTripDialogAdapter;

/**
 * Dialogs of the settings screens.
 */
public class DialogHelper {

    /**
     * Shows a titled list of the items with a cancel button. A row tap closes the dialog and
     * reports the row's position.
     *
     * @param cancelable whether back or a tap outside may close the dialog
     */
    public static Dialog showTripClearDialog(Context context, boolean cancelable, String title, String[] items,
                                             String cancelText, final OnCusDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new SettingClearTripDialogAdapter(context, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onContentListItemClick(which);
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelClick();
                    }
                })
                .setCancelable(cancelable)
                .create();
        dialog.show();
        return dialog;
    }
}
