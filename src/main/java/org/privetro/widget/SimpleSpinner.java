/*
 * An image button that works as a compact drop-down: a click that nothing else handles opens a
 * single-choice dialog of localized strings with the current index checked. Picking an item stores
 * its index, closes the dialog and passes the dialog and index on to the select listener.
 */
package org.privetro.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageButton;

public class SimpleSpinner extends ImageButton {
    /**
     * Null until setOptionsIds is called.
     */
    private String[] mOptions = null;
    /**
     * Index that is checked when the dialog opens; a dialog pick or setSelection changes it.
     */
    private int mSelection = 0;

    private AlertDialog mPopup;
    private OnSelectListener mOnSelectListener;

    public SimpleSpinner(Context context) {
        super(context);
    }

    public void setOptionsIds(int[] options) {
        mOptions = getLocalizedOptions(options);
    }

    /**
     * Translated (localized) options as an array of strings.
     *
     * @return translated options array
     */
    private String[] getLocalizedOptions(int[] resIds) {
        String[] options = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            options[i] = getContext().getString(resIds[i]);
        }
        return options;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes a dialog that is still open when the view leaves its window.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
            mPopup = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        // The dialog opens only when super reports the click unhandled; with an OnClickListener
        // set, super returns true and no dialog appears.
        boolean handled = super.performClick();
        if (!handled) {
            handled = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            mPopup = builder.setSingleChoiceItems(
                    mOptions,
                    mSelection,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored before the listener runs, so the listener sees the new index
                            // through getSelection.
                            mSelection = which;
                            mPopup.dismiss();
                            if (mOnSelectListener != null) {
                                mOnSelectListener.onClick(dialog, which);
                            }
                        }
                    }
            ).show();
        }
        return handled;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    public void setSelection(int pos) {
        mSelection = pos;
    }

    public int getSelection() {
        return mSelection;
    }

    /**
     * Receives the dialog and the picked index.
     */
    public interface OnSelectListener extends DialogInterface.OnClickListener {
    }
}
