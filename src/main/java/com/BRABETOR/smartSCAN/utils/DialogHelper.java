/*
 * Static helpers that build AlertDialogs with a title resource and an optional message. The yes/no
 * and OK helpers use the platform's own button strings and return a dialog that is not yet shown.
 * The error helper instead shows its dialog at once and adds no buttons.
 */
package com.BRABETOR.smartSCAN.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    /**
     * Only builds the dialog; the caller must call show().
     */
    public static AlertDialog createYesNoAlertDialog(
            int dialogTitleId,
            Context context,
            DialogInterface.OnClickListener yesClickListener,
            DialogInterface.OnClickListener noClickListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(dialogTitleId);
        // Either listener may be null, and a click on that button then only dismisses the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.yes, yesClickListener);
        alertDialogBuilder.setNegativeButton(android.R.string.no, noClickListener);
        return alertDialogBuilder.create();
    }

    public static AlertDialog createOkAlertDialog(
            int dialogTitleId,
            Context context,
            DialogInterface.OnClickListener okClickListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(dialogTitleId);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, okClickListener);
        return alertDialogBuilder.create();
    }

    /**
     * Same as the form above, plus a message body under the title.
     */
    public static AlertDialog createOkAlertDialog(
            int dialogTitleId,
            String message,
            Context context,
            DialogInterface.OnClickListener okClickListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(dialogTitleId);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, okClickListener);
        return alertDialogBuilder.create();
    }

    public static AlertDialog showErrorAlertDialog(
            int errorHeaderResId,
            String errorMessage,
            Context context)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(errorHeaderResId);
        alertDialogBuilder.setMessage(errorMessage);
        // Builder.show() creates and displays the dialog in one step, so the returned dialog is
        // already visible. With no buttons, the user can only cancel it, for example with back.
        return alertDialogBuilder.show();
    }
}
