/*
 * Function object that dismisses the given AlertDialog when invoked.
 */
package com.brivetor.encoderapp

import android.app.AlertDialog

internal class DismissDialogAction(private val dialog: AlertDialog) : () -> Unit {
    override fun invoke() { dialog.dismiss() }
}
