// Stand-in for Firebase Remote Config's client (not served here): the members that the app calls.
// Its server: a JSON object of key to string at the URL in the system property remoteconfig.url.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.net.URL

class FirebaseRemoteConfig private constructor(private val context: Context) {
  private val defaults = HashMap<String, String>()
  private var activated = mapOf<String, String>()

  /** Reads <defaultsMap><entry><key>…</key><value>…</value></entry>…</defaultsMap>. */
  fun setDefaultsAsync(resourceId: Int): Task<Void> {
    val parser = context.resources.getXml(resourceId)
    var tag: String? = null
    var key: String? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
      when (parser.eventType) {
        XmlPullParser.START_TAG -> tag = parser.name
        XmlPullParser.END_TAG -> tag = null
        XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value" && key != null) defaults[key] = parser.text
      }
    }
    return Tasks.forResult(null)
  }

  /** Fetches only when asked, so the fetch interval has nothing to limit. */
  fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

  /**
   * Runs the fetch on the calling thread and gives an already completed task, unlike the library,
   * whose task completes after a network call.
   */
  fun fetchAndActivate(): Task<Boolean> = try {
    val url = System.getProperty(URL_SETTING) ?: throw IOException("$URL_SETTING is not set")
    val fetched = JSONObject(URL(url).readText())
    activated = fetched.keys().asSequence().associateWith { fetched.getString(it) }
    Tasks.forResult(true)
  } catch (e: Exception) {
    Tasks.forException(e)
  }

  fun getValue(key: String) = FirebaseRemoteConfigValue(activated[key] ?: defaults[key] ?: "")

  companion object {
    const val URL_SETTING = "remoteconfig.url"

    // Builds a new instance on every call, unlike the library, which gives the default app one
    // shared instance.
    fun getInstance() = FirebaseRemoteConfig(FirebaseApp.getInstance().applicationContext)
  }
}

class FirebaseRemoteConfigValue(private val value: String) {
  fun asString() = value
}

class FirebaseRemoteConfigSettings private constructor() {
  class Builder {
    var minimumFetchIntervalInSeconds = 43200L
    fun build() = FirebaseRemoteConfigSettings()
  }
}
