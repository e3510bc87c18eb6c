/*
 * Puts a chosen file URL into etUrl, placing the cursor after its last character.
 */
package com.brivetor.encoderapp

import android.widget.EditText

internal class FileUrlSelectedHandler(private val etUrl: EditText) : (String) -> Unit {
    override fun invoke(fileUrl: String) {
        etUrl.setText(fileUrl)
        etUrl.setSelection(etUrl.text.length)
    }
}
