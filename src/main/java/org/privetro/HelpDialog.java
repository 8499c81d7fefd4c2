/*
 * An alert dialog that shows the help title and text with one OK button.
 */
package org.privetro;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.privetro.pro.R;

/**
 * The app's help text, opened from the Create panel.
 */
public class HelpDialog extends AlertDialog {

	public HelpDialog(Privetro context) {
		super(context);
		setTitle(R.string.help);
		setMessage(context.getString(R.string.help_text));
		// The cast picks the listener overload over the Message one; a null listener leaves OK to
		// just close the dialog.
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
