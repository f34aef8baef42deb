// Stand-in for the properties that kotlin-android-extensions generates from layout/activity_main.xml
// (its compiler plugin does not run in this Maven build): each view of the layout, found by its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import cz.jalmevel.icom.R

/**
 * Finds the view anew on every read, where the plugin's properties cache views per activity.
 */
val Activity.edit_text: EditText get() = findViewById(R.id.edit_text)
val Activity.btn_send: Button get() = findViewById(R.id.btn_send)
val Activity.txt_unique_id: View get() = findViewById(R.id.txt_unique_id)
val Activity.txt_imei: View get() = findViewById(R.id.txt_imei)
val Activity.txt_phone_number_driver: View get() = findViewById(R.id.txt_phone_number_driver)
val Activity.txt_phone_number_central: View get() = findViewById(R.id.txt_phone_number_central)
