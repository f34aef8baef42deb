/*
 * Collects the phone's active SIM subscriptions, its hardware identifier, an app-level unique id
 * and the central phone number, shows them in labelled boxes, and sends one SMS to the central
 * number carrying these values plus the typed personal number. onCreate restores saved state,
 * wires the send button and starts a Remote Config fetch, and that fetch's completion triggers
 * readPhoneInformation. Both readPhoneInformation and sendSms ask for their permission when it is
 * missing, and EasyPermissions calls them again once it is granted. Sending depends on
 * readPhoneInformation having already recorded at least one subscription id.
 */
package cz.jalmevel.icom

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import kotlinx.android.synthetic.main.activity_main.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity() {

  private var centralPhoneNumber: String? = null
  /**
   * These three lists are filled together in subscription order, so one index refers to the same
   * SIM in each list.
   */
  private val driverPhoneNumbers = ArrayList<String>()
  private val driverPhoneNumberOperator = ArrayList<String>()
  private val driverPhoneNumberSubscriptionId = ArrayList<Int>()
  private lateinit var remoteConfig: FirebaseRemoteConfig
  private var uniqueId: String? = null
  private var imei: String? = null
  private var personalNumber: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    // On recreation the saved value replaces the intent extra, even when the saved value is null.
    // readPhoneInformation falls back to Remote Config only while this value is null.
    centralPhoneNumber = intent.extras?.getString(NEW_CENTRAL_PHONE_NUMBER)
    if (savedInstanceState != null) {
      centralPhoneNumber = savedInstanceState.getString(CENTRAL_PHONE_NUMBER)
      edit_text.setText(savedInstanceState.getString(PERSONAL_NUMBER))
    }
    txt_unique_id.findViewById<TextView>(R.id.textView_title).text = appContext.getString(R.string.unique_id)
    txt_imei.findViewById<TextView>(R.id.textView_title).text = appContext.getString(R.string.imei)
    txt_phone_number_driver.findViewById<TextView>(R.id.textView_title).text = appContext.getString(R.string.driver_phone_number)
    txt_phone_number_central.findViewById<TextView>(R.id.textView_title).text = appContext.getString(R.string.central_phone_number)

    edit_text.requestFocus()
    edit_text.requestFocusFromTouch()

    btn_send.setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // Padding happens on every click, so "123" is sent as "00000123".
        personalNumber = fillZeros(edit_text.text.toString())
        sendSms()
      }
    })

    remoteConfig = Firebase.remoteConfig
    val configSettings = remoteConfigSettings {
      // A one-second minimum interval means nearly every launch fetches again instead of reusing
      // cached values.
      minimumFetchIntervalInSeconds = 1L
    }
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    remoteConfig.setConfigSettingsAsync(configSettings)

    // The completion listener runs on success and on failure alike, so the fields are always
    // filled. A failure also shows the toast.
    remoteConfig.fetchAndActivate().addOnCompleteListener(this, object : OnCompleteListener<Boolean> {
      override fun onComplete(task: Task<Boolean>) {
        readPhoneInformation()
      }
    }).addOnFailureListener(this, object : OnFailureListener {
      override fun onFailure(e: Exception) {
        Toast.makeText(appContext, appContext.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
      }
    })
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Forwarding the result lets EasyPermissions call again whichever method is annotated with the
    // matching request code.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
  }


  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString(CENTRAL_PHONE_NUMBER, centralPhoneNumber)
    outState.putString(PERSONAL_NUMBER, edit_text.text.toString())
  }

  // Left-pads the personal number with zeros up to ID_LENGTH digits
  private fun fillZeros(personalNumber: String): String {
    // A zero or negative count gives the empty range 1..0, so input of eight or more characters
    // comes back unchanged; "4521" gains four zeros and becomes "00004521".
    val numbersToAdd = ID_LENGTH - personalNumber.length
    var prependString = ""
    for (x in 1..numbersToAdd) {
      prependString += "0"
    }
    return prependString + personalNumber
  }

  /**
   * After RC_SMS is granted, EasyPermissions calls this method again.
   */
  @AfterPermissionGranted(RC_SMS)
  private fun sendSms() {
    val perms = Manifest.permission.SEND_SMS
    if (EasyPermissions.hasPermissions(this, perms)) {
      // If no subscription id has been collected, the method returns without sending anything or
      // showing any message.
      val smsManager = SmsManager.getSmsManagerForSubscriptionId(driverPhoneNumberSubscriptionId.firstOrNull() ?: return)
      val message = appContext.getString(R.string.message_text_imei_id_personal, imei, uniqueId, personalNumber)
      // Text longer than one SMS is split into parts. No sent or delivery intents are passed, so
      // the outcome is not tracked.
      val parts = smsManager.divideMessage(message)
      smsManager.sendMultipartTextMessage(centralPhoneNumber, null, parts, null, null)
      closeKeyboard()
      Toast.makeText(appContext, getString(R.string.sms_sent), Toast.LENGTH_SHORT).show()
      // The activity closes right after the send is queued.
      finish()
    } else {
      EasyPermissions.requestPermissions(this, getString(R.string.sms_req_perm), RC_SMS, perms)
    }
  }

  @SuppressLint("HardwareIds")
  @AfterPermissionGranted(RC_TELEPHONE)
  fun readPhoneInformation() {
    val perms = Manifest.permission.READ_PHONE_STATE
    if (EasyPermissions.hasPermissions(this, perms)) {
      val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

      var subscriptionManager: SubscriptionManager
      // Versions above M get the manager by class, and older versions use
      // SubscriptionManager.from.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        subscriptionManager = getSystemService(SubscriptionManager::class.java)
      } else {
        subscriptionManager = SubscriptionManager.from(applicationContext)
      }
      val subInfoList = subscriptionManager.activeSubscriptionInfoList

      if (!(subInfoList.isNullOrEmpty())) {
        subInfoList.forEach {
          driverPhoneNumberOperator.add(it.displayName.toString())
          driverPhoneNumbers.add(it.number ?: "")
          driverPhoneNumberSubscriptionId.add(it.subscriptionId)
        }
        // Only the first subscription is shown, together with the total count, which decides
        // whether the text gets the SIM1 prefix.
        txt_phone_number_driver.findViewById<TextView>(R.id.textView_text).text =
          createTextToPhoneNumberDriverBox(subInfoList.size, driverPhoneNumberOperator[0], driverPhoneNumbers[0])
      } else {
        txt_phone_number_driver.findViewById<TextView>(R.id.textView_text).text =
          appContext.getString(R.string.no_sim)
      }

      if (centralPhoneNumber == null) {
        // When the fetch failed, the value comes from the XML defaults or from previously
        // activated values.
        centralPhoneNumber = remoteConfig[PHONE_NUMBER].asString()
      }

      // From Android Q on, ordinary apps cannot read the IMEI, so a fixed text is stored and the
      // IMEI box is hidden.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        imei = "Nezname"
        txt_imei.visibility = View.GONE
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From O on, imei is used; older releases use deviceId instead.
        imei = telephonyManager.imei
      } else {
        imei = telephonyManager.deviceId
      }
      uniqueId = DeviceID.getUniqueId()
      println("xxxxxxx - $uniqueId")
      txt_imei.findViewById<TextView>(R.id.textView_text).text = imei
      txt_phone_number_central.findViewById<TextView>(R.id.textView_text).text = centralPhoneNumber
      txt_unique_id.findViewById<TextView>(R.id.textView_text).text = uniqueId
    } else {
      EasyPermissions.requestPermissions(this, getString(R.string.phone_req_perm), RC_TELEPHONE, perms)
    }
  }

  /**
   * A single SIM with operator "Op" and number "123" gives "Op (123)". With two SIMs and a blank
   * number the result is "SIM1 - Op". A blank number is left out in both cases.
   */
  private fun createTextToPhoneNumberDriverBox(
    subInfoListSize: Int, driverOperatorName: String, driverPhoneNumber: String
  ): String {

    var driverPhoneNumberOperatorText = driverOperatorName
    if (subInfoListSize == 1) {
      if (driverPhoneNumber.trim() != "") {
        driverPhoneNumberOperatorText += " ($driverPhoneNumber)"
      }
    } else {
      if (driverPhoneNumber.trim() != "") {
        driverPhoneNumberOperatorText = "SIM1 - $driverOperatorName ($driverPhoneNumber)"
      } else {
        driverPhoneNumberOperatorText = "SIM1 - $driverOperatorName"
      }
    }
    return driverPhoneNumberOperatorText
  }

  private fun closeKeyboard() {
    // The keyboard is hidden only when some view currently has focus.
    val view = this.currentFocus
    view?.let { v ->
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(v.windowToken, 0)
    }
  }

  companion object {
    /**
     * PHONE_NUMBER is the Remote Config key. The two uppercase keys name Bundle entries, and the
     * RC values tell the two permission requests apart.
     */
    private const val PHONE_NUMBER = "phone_number"
    private const val CENTRAL_PHONE_NUMBER = "CENTRAL_PHONE_NUMBER"
    private const val PERSONAL_NUMBER = "PERSONAL_NUMBER"
    private const val ID_LENGTH = 8
    private const val RC_TELEPHONE = 1338
    private const val RC_SMS = 1475
  }
}
