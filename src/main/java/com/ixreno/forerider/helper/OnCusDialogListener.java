package com.ixreno.forerider.helper;

/**
 * Callbacks of a list dialog from DialogHelper.
 */
public interface OnCusDialogListener {

    /** A row was tapped; the dialog closes. */
    void onContentListItemClick(int itemPosition);

    /** The cancel button was tapped. */
    void onCancelClick();
}
