/*
 * Helpers shared by AppTest and LaunchApp for driving MainActivity under Robolectric. launch must
 * come first, because it starts Firebase and sets the SIMs before the activity is created. grant
 * then answers whatever the activity asked for last, and boxes and text read what the four boxes
 * show.
 */
package cz.jalmevel.icom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseApp
import kotlinx.android.synthetic.main.activity_main.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

fun sim(id: Int, operator: String, number: String): SubscriptionInfo =
  SubscriptionInfoBuilder.newBuilder().setId(id).setDisplayName(operator).setNumber(number).buildSubscriptionInfo()

/** Starts FirebaseApp as FirebaseInitProvider would, puts in the SIMs, opens MainActivity. */
fun launch(vararg sims: SubscriptionInfo, intent: Intent? = null) = RuntimeEnvironment.getApplication().let {
  // Clearing first lets each launch initialise the default app again, which Firebase refuses while
  // one exists.
  FirebaseApp.clearInstancesForTest()
  FirebaseApp.initializeApp(it)
  shadowOf(it.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*sims)
  // setup takes the activity through create, start and resume, so its first permission request is
  // already made on return.
  Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Allows what the activity asked for last, if anything. */
fun grant(activity: Activity) {
  val request = shadowOf(activity).lastRequestedPermission ?: return
  // The permission is recorded on the application before the callback, so checks the activity
  // makes inside it already pass.
  shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
  // 0 is PERMISSION_GRANTED
  activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
  // Runs work that the callback posted to the main looper, such as toasts, before the caller
  // asserts.
  shadowOf(Looper.getMainLooper()).idle()
}

/** The four boxes, top to bottom. */
fun boxes(activity: Activity) = listOf(activity.txt_unique_id, activity.txt_imei, activity.txt_phone_number_driver, activity.txt_phone_number_central)

/**
 * Reads the value line of a box by default; passing R.id.textView_title reads its title instead.
 */
fun text(box: View, id: Int = R.id.textView_text) = box.findViewById<TextView>(id).text.toString()
