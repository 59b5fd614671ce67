/*
 * Builds the feature map that StorePictureHandler reads for "storePicture". Only "sms" and
 * "storePicture" depend on the device; every other entry is fixed to true.
 */
package com.zendelia.visx.sdk.mraid.nativefeature

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object NativeFeatureUtil {

	fun getSupportedFeatures(context: Context): HashMap<String, Any> {
		return HashMap<String, Any>().apply {
			val packageManager: PackageManager = context.packageManager

			val hasPhone = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
			put("sms", hasPhone)
			put("tel", true)

			put("calendar", true)

			val permissionResult = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			// True only when the calling process or this app holds WRITE_EXTERNAL_STORAGE.
			put("storePicture", (permissionResult == PackageManager.PERMISSION_GRANTED))

			put("inlineVideo", true)

			put("location", true)
		}
	}
}
