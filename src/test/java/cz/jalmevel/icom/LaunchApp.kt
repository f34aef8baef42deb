/*
 * Prints what MainActivity shows when launched with one O2 SIM and READ_PHONE_STATE granted: each
 * box's title and value, marked when hidden. If the system property personal is set, it types that
 * value, sends, grants SEND_SMS and prints the SMS taken from subscription 1. Last it prints the
 * latest toast.
 */
package cz.jalmevel.icom

import android.telephony.SmsManager
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start (README): not a test, it asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
  @Test
  fun launch() {
    val activity = launch(sim(1, "O2", "+420777000111")).get()
    grant(activity)
    for (box in boxes(activity)) {
      println(text(box, R.id.textView_title) + ": " + text(box) + if (box.isShown) "" else " (hidden)")
    }
    System.getProperty("personal")?.let {
      activity.edit_text.setText(it)
      activity.btn_send.performClick()
      grant(activity)
      val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).lastSentMultipartTextMessageParams
      println("SMS to ${sms.destinationAddress}:\n${sms.parts.joinToString("")}")
    }
    println("Toast: " + ShadowToast.getTextOfLatestToast())
  }
}
