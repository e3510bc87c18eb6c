/*
 * Decides whether the app runs on a TV-like device, and dumps the inputs of that decision as text.
 * isTV tries its checks in a fixed order and returns at the first decisive one: television UI
 * mode, leanback features, absence of both touchscreen and telephony, then a connected input
 * device with D-pad and button sources. If none of these applies, it reports false.
 */
package com.brivetor.encoderapp

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.InputDevice

object DeviceHelper {
    fun isTV(context: Context): Boolean {
        val uiManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true

        val pm = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) return true

        val hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        val isPhoneFeature = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // A device with neither a touchscreen nor telephony is treated as a TV without looking at
        // input devices.
        if (!hasTouch && !isPhoneFeature) return true

        for (id in InputDevice.getDeviceIds()) {
            val device = InputDevice.getDevice(id) ?: continue
            if (device.sources and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD &&
                device.sources and InputDevice.SOURCE_CLASS_BUTTON ==
                InputDevice.SOURCE_CLASS_BUTTON) {
                // Reaching this point means the device has touch or telephony, so a D-pad device
                // counts only when there is no touch. For example, telephony plus a D-pad and no
                // touchscreen gives true.
                return !hasTouch
            }
        }
        return false
    }

    fun debugInfo(context: Context): String {
        val pm = context.packageManager
        val uiManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return buildString {
            appendLine("uiMode=${uiManager?.currentModeType}")
            appendLine("LEANBACK=${pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)}")
            appendLine("TOUCHSCREEN=${pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)}")
            appendLine("TELEPHONY=${pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)}")
            // This reuses isTV, so it reflects all of that method's checks, though LEANBACK_ONLY
            // and input devices are not listed separately.
            appendLine("isTV=${isTV(context)}")
        }
    }
}
