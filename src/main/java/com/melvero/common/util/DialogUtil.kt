/*
 * Builds and shows alert dialogs with a message and OK/Cancel buttons, each button forwarding its
 * click to a lambda from the caller. showOKCancel needs both callbacks; showDialogOKCancel allows
 * a missing Cancel button and a missing OK action. Both show the dialog at once and return
 * nothing, so callers react only through the callbacks.
 */
package com.melvero.common.util

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Plain OK/Cancel alert dialogs for the modules.
 */
object DialogUtil {
    @JvmStatic
    fun showOKCancel(
        activity: Activity, ok: String, cancel: String, message: String,
        onOk: (DialogInterface?, Int) -> Unit, onCancel: (DialogInterface?, Int) -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(ok) { dialog, which -> onOk(dialog, which) }
            .setNegativeButton(cancel) { dialog, which -> onCancel(dialog, which) }
            .create().show()
    }

    /** A null cancel text shows no Cancel button; a null onOk only closes the dialog. */
    @JvmStatic
    fun showDialogOKCancel(
        activity: Activity, ok: String, cancel: String?, message: String?,
        onOk: ((DialogInterface?, Int) -> Unit)?
    ) {
        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(ok) { dialog, which -> onOk?.invoke(dialog, which) }
        if (cancel != null) {
            // A null listener means the Cancel button only dismisses the dialog.
            builder.setNegativeButton(cancel, null)
        }
        builder.create().show()
    }
}
