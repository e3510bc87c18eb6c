/*
 * Robolectric tests cover LicenseActivity's start, register and key panels against
 * StandIns.useLicenseServer() with no argument, whose answers these tests expect to be refusals.
 * Input checks set field errors without sending anything, and the server's text reaches the user
 * as a toast. A refused key is not saved, the activity stays open and no next screen starts. A key
 * stored as the last licence is tried again on open and left in the field.
 */
package com.brivetor.encoderapp

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.brivetor.encoderapp.StandIns.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {

    private val licencePrefs get() =
        RuntimeEnvironment.getApplication().getSharedPreferences(LicenseActivity.PREFS_LICENSE, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        StandIns.device()
        StandIns.useLicenseServer()
    }

    private fun LicenseActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun LicenseActivity.click(id: Int) = findViewById<Button>(id).performClick()
    private fun LicenseActivity.field(id: Int) = findViewById<EditText>(id)
    /**
     * Waits until any toast exists, then returns its text; this relies on Robolectric clearing
     * toasts between tests.
     */
    private fun awaitToast() = waitUntil("a toast") { ShadowToast.getTextOfLatestToast() != null }.let { ShadowToast.getTextOfLatestToast() }

    @Test
    fun registrationNeedsNameAndPhoneThenShowsTheServersAnswer() {
        val screen = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        assertEquals(true, screen.shown(R.id.layoutStart))
        screen.click(R.id.btnRegister)
        assertEquals(true, screen.shown(R.id.layoutRegister))

        // The name is checked before the phone, so the phone error appears only once a name is
        // entered.
        screen.click(R.id.btnSubmitRegister)
        assertEquals(screen.getString(R.string.err_name_required), screen.field(R.id.etFullName).error)
        screen.field(R.id.etFullName).setText("Somchai")
        screen.click(R.id.btnSubmitRegister)
        assertEquals(screen.getString(R.string.err_phone_required), screen.field(R.id.etPhone).error)

        screen.field(R.id.etPhone).setText("0812345678")
        screen.click(R.id.btnSubmitRegister)
        // The server's refusal text is shown as given, and the register panel stays open.
        assertEquals("Registration refused for Somchai", awaitToast())
        assertEquals(true, screen.shown(R.id.layoutRegister))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun activationNeedsATwelveCharacterKeyThenShowsTheServersRefusal() {
        val screen = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        screen.click(R.id.btnHaveKey)
        assertEquals(true, screen.shown(R.id.layoutLicense))

        screen.click(R.id.btnActivate)
        assertEquals(screen.getString(R.string.err_key_required), screen.field(R.id.etLicenseKey).error)
        // A three-character key gives err_key_format; no toast follows, so the local check stops
        // the request.
        screen.field(R.id.etLicenseKey).setText("ABC")
        screen.click(R.id.btnActivate)
        assertEquals(screen.getString(R.string.err_key_format), screen.field(R.id.etLicenseKey).error)
        assertNull(ShadowToast.getTextOfLatestToast())

        // The lowercase key reaches the server uppercased, as the refusal message shows; that
        // refusal leaves KEY_LICENSE empty.
        screen.field(R.id.etLicenseKey).setText("abcdef123456")
        screen.click(R.id.btnActivate)
        assertEquals("❌ License key not found: ABCDEF123456", awaitToast())
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("", licencePrefs.getString(LicenseActivity.KEY_LICENSE, ""))
    }

    @Test
    fun theLastKeyIsTriedAgainOnOpenAndLeftInTheFieldWhenRefused() {
        StandIns.television()
        // KEY_LAST_LICENSE is the slot MainActivityTest shows being filled when a saved key is
        // cleared as expired.
        licencePrefs.edit().putString(LicenseActivity.KEY_LAST_LICENSE, "ABCDEF123456").apply()
        val screen = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        assertTrue(DeviceHelper.isTV(screen))
        // On open the key panel appears by itself with the stored key, and the refusal starts
        // nothing.
        waitUntil("the key panel") { screen.shown(R.id.layoutLicense) }
        assertEquals("ABCDEF123456", screen.field(R.id.etLicenseKey).text.toString())
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
