/*
 * Activity base that passes each base context through LocaleHelper.wrap before the superclass
 * attaches it.
 */
package com.brivetor.encoderapp

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }
}
