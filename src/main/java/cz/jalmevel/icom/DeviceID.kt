/*
 * Derives a device identifier by reading the Widevine DRM device-unique ID and hashing it with
 * SHA-256 into lowercase hex. If any step throws, a fixed fallback string is returned, and the
 * finally block frees any MediaDrm that was created.
 */
package cz.jalmevel.icom

import android.media.MediaDrm
import android.os.Build
import java.security.MessageDigest
import java.util.UUID

object DeviceID {

    // Widevine DRM scheme UUID
    private val drmWidevineUUID: UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

    private const val hashAlgorithm: String = "SHA-256"

    fun getUniqueId(): String {
        var drm: MediaDrm? = null
        var uniqueDeviceID: String
        try {
            drm = MediaDrm(drmWidevineUUID)
            // Get the device unique ID.
            val uniqueId: ByteArray = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // Hash the raw device ID
            val messageDigest: MessageDigest = MessageDigest.getInstance(hashAlgorithm)
            messageDigest.update(uniqueId)
            // The 32 digest bytes become 64 hex characters.
            uniqueDeviceID = messageDigest.digest().toHexString()

        } catch (ex: Exception) {
            println("xxxxx - " + ex.message)
            uniqueDeviceID = "Nepovedlo se získat"
        } finally {
            // MediaDrm.close() exists from API 28 (P); older versions use release().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (drm != null) {
                    drm.close()
                }
            } else {
                if (drm != null) {
                    drm.release()
                }
            }
        }
        return uniqueDeviceID
    }
}

fun ByteArray.toHexString() : String {
    // Using %02x keeps leading zeros, so 0x0a becomes "0a", and a negative byte such as -1 prints
    // as "ff".
    return this.joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
}
