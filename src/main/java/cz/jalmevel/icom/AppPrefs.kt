/*
 * Saves and reads one phone number string in a private SharedPreferences file named after the
 * package, which is opened lazily on first use.
 */
package cz.jalmevel.icom

import android.content.Context
import android.content.SharedPreferences

class AppPrefs {

    companion object {
        private const val PHONE_NUMBER = "PHONE_NUMBER"
        private val prefs: SharedPreferences by lazy {
            appContext.getSharedPreferences(appContext.packageName + ".settings", Context.MODE_PRIVATE)
        }

        fun setPhoneNumber(phoneNumber: String) {
            val editor = prefs.edit()
            editor.putString(PHONE_NUMBER, phoneNumber).commit()
            editor.apply()
        }

        fun getPhoneNumber(): String? {
            // Returns null until a number has been saved.
            return prefs.getString(PHONE_NUMBER, null);
        }

    }
}
