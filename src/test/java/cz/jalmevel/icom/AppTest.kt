/*
 * Robolectric tests that drive MainActivity through the helpers in Host.kt: launch with shadow
 * SIMs, answer the activity's latest permission request with grant, then read the boxes. Remote
 * config is served by writing a JSON file and pointing the URL_SETTING system property at it.
 * Tests that call nothing clear the property after each test, so the fetch fails and the app has
 * to cope without a served number. The tests cover READ_PHONE_STATE being asked for at start and
 * SEND_SMS on send, the texts the boxes show, the SMS sent through subscription 7, recreation, the
 * device ID hash and AppPrefs.
 */
package cz.jalmevel.icom

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.media.MediaDrm
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig.Companion.URL_SETTING
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A MediaDrm whose Widevine device ID is the bytes 01 ff 10. */
@Implements(MediaDrm::class)
class DeviceIdShadow {
  /**
   * Replaces the constructor with one that does nothing, so building a MediaDrm needs no DRM
   * support.
   */
  @Implementation
  fun __constructor__(uuid: java.util.UUID) {}

  /**
   * Gives the same three bytes whatever property name is asked for.
   */
  @Implementation
  fun getPropertyByteArray(name: String) = byteArrayOf(1, -1, 16)

  @Implementation
  fun close() {}
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Subscription 7 is the one sentSms reads, so tests that check the SMS put o2 first; vodafone is
   * 8.
   */
  private val o2 = sim(7, "O2", "777111222")
  private val vodafone = sim(8, "Vodafone", "608000000")

  private fun serve(centralNumber: String) {
    // The stub reads this file through its file: URI with URL.readText, so each call serves
    // exactly this one key.
    val file = File.createTempFile("config", ".json").apply { writeText("""{"phone_number": "$centralNumber"}""") }
    System.setProperty(URL_SETTING, file.toURI().toString())
  }

  @After
  fun stopServing() {
    // Without clearing, a later test would fetch an earlier test's number instead of failing.
    System.clearProperty(URL_SETTING)
  }

  private fun sentSms() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).lastSentMultipartTextMessageParams

  @Test
  fun opensWithFourTitledBoxesFocusAndSend() {
    val activity = launch(o2).get()
    val titles = listOf(R.string.unique_id, R.string.imei, R.string.driver_phone_number, R.string.central_phone_number)
    assertEquals(titles.map(app::getString), boxes(activity).map { text(it, R.id.textView_title) })
    assertTrue(activity.edit_text.hasFocus())
    assertEquals(app.getString(R.string.send), activity.btn_send.text)
  }

  @Test
  fun failedFetchShowsNoInternetAndReadsPhoneOnceReadPhoneStateIsGranted() {
    val activity = launch(o2).get()
    // No URL is set, so fetchAndActivate fails, and that is the toast checked here.
    assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
    assertArrayEquals(arrayOf(READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    // The driver box stays empty until READ_PHONE_STATE is granted.
    assertEquals("", text(activity.txt_phone_number_driver))
    grant(activity)
    assertEquals("O2 (777111222)", text(activity.txt_phone_number_driver))
    // Nothing is served in this test, so this number is not a fetched one.
    assertEquals("+420123456789", text(activity.txt_phone_number_central))
    assertEquals("Nezname", text(activity.txt_imei))
    assertFalse(activity.txt_imei.isShown)
    assertEquals("Nepovedlo se získat", text(activity.txt_unique_id))
  }

  @Test
  fun driverBoxNamesTheFirstSim() {
    // Launches with the given SIMs, grants READ_PHONE_STATE and reads the driver box.
    fun driverBox(vararg sims: SubscriptionInfo) = text(launch(*sims).get().also(::grant).txt_phone_number_driver)
    assertEquals("O2", driverBox(sim(7, "O2", "")))
    // With two SIMs the first is prefixed "SIM1 - ", and an empty number drops the parenthesised
    // part, as the lines around show.
    assertEquals("SIM1 - O2 (777111222)", driverBox(o2, vodafone))
    assertEquals("SIM1 - O2", driverBox(sim(7, "O2", ""), vodafone))
    assertEquals(app.getString(R.string.no_sim), driverBox())
  }

  @Test
  fun centralNumberIsIntentsElseFetched() {
    serve("+420555000555")
    assertEquals("+420555000555", text(launch(o2).get().also(::grant).txt_phone_number_central))
    // The extra wins over the served number checked just above.
    val intent = Intent(app, MainActivity::class.java).putExtra(NEW_CENTRAL_PHONE_NUMBER, "+420999000999")
    assertEquals("+420999000999", text(launch(o2, intent = intent).get().also(::grant).txt_phone_number_central))
  }

  @Test
  fun sendsPaddedNumberThroughFirstSimOnceSendSmsIsGranted() {
    serve("+420555000555")
    // This grant answers READ_PHONE_STATE; the one after the click answers SEND_SMS.
    val activity = launch(o2, vodafone).get().also(::grant)
    activity.edit_text.setText("123")
    activity.btn_send.performClick()
    assertArrayEquals(arrayOf(SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    // Until SEND_SMS is granted nothing is sent and the activity stays open.
    assertFalse(activity.isFinishing)
    grant(activity)
    assertEquals("+420555000555", sentSms().destinationAddress)
    // "123" is padded with leading zeros to eight digits, "00000123"; the first two arguments are
    // the texts shown in the IMEI and unique ID boxes.
    val message = app.getString(R.string.message_text_imei_id_personal, "Nezname", "Nepovedlo se získat", "00000123")
    assertEquals(message, sentSms().parts.joinToString(""))
    assertEquals(app.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast())
    assertTrue(activity.isFinishing)
  }

  @Test
  fun personalNumberOfMoreThanEightDigitsIsKeptWhole() {
    // With both granted up front, nothing is requested, so one click sends at once.
    shadowOf(app).grantPermissions(READ_PHONE_STATE, SEND_SMS)
    launch(o2).get().apply { edit_text.setText("1234567890") }.btn_send.performClick()
    // Ten digits are sent as typed, with no cut to eight.
    assertTrue(sentSms().parts.joinToString("").endsWith(": 1234567890"))
  }

  @Test
  fun sendWithNoSimSendsNothing() {
    shadowOf(app).grantPermissions(READ_PHONE_STATE, SEND_SMS)
    // Launched with no SIM, the click leaves the activity open.
    assertFalse(launch().get().apply { btn_send.performClick() }.isFinishing)
  }

  @Test
  fun recreatingKeepsCentralAndPersonalNumber() {
    serve("+420555000555")
    val controller = launch(o2).also { grant(it.get()) }
    controller.get().edit_text.setText("42")
    // With serving stopped, a fresh fetch would fail, so the number seen after recreate must have
    // been kept.
    stopServing()
    controller.recreate()
    assertEquals("+420555000555", text(controller.get().txt_phone_number_central))
    assertEquals("42", controller.get().edit_text.text.toString())
  }

  @Test
  @Config(shadows = [DeviceIdShadow::class])
  fun uniqueIdIsSha256HexOfDeviceId() {
    // The expected value is the lowercase hex SHA-256 of the shadow's three bytes.
    assertEquals("a2a0a99877426de267915a0c84238e8ef8c1b0eb07c92e6f37af1720c9af0f73", DeviceID.getUniqueId())
  }

  @Test
  fun appPrefsKeepsThePhoneNumber() {
    assertNull(AppPrefs.getPhoneNumber())
    AppPrefs.setPhoneNumber("777111222")
    assertEquals("777111222", AppPrefs.getPhoneNumber())
  }
}
