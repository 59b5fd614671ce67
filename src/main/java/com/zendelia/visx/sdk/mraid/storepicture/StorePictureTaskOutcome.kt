package com.zendelia.visx.sdk.mraid.storepicture

/**
 * Result of a StorePictureTask. Every outcome but SUCCESS carries the message sent to the creative.
 */
enum class StorePictureTaskOutcome(val errorMessage: String?) {
    SUCCESS(null),
    ERROR_INVALID_ARGUMENT("Image URL is invalid."),
    ERROR_CONNECTION("Image could not be downloaded."),
    ERROR_NO_SD_CARD("No external storage is available."),
    ERROR_SAVING("Image could not be saved."),
    ERROR_IMAGE_TOO_BIG("Image is too big to be saved.")
}
