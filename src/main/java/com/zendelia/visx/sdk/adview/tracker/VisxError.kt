package com.zendelia.visx.sdk.adview.tracker

import java.util.HashMap

/**
 * Error Codes for VIS.X SDK.
 *
 *
 * Requesting (healthy) will permit errors of:
 *
 * * 100s: Network / Request
 * * 200s: Network / Response
 * * 300s: Mediation
 * * 400s: Rendering
 *
 *
 * Once the ad has been rendered, all further errors will be reported as:
 *
 * * 500s: LifeTime
 */
enum class VisxError(
    /**
     * @return Error Message for this VISX Error.
     */
    val message: String,
    /**
     * @return Error Code for this VISX Error.
     */
    val code: Int,
    /**
     * @return Error Category for this VISX Error.
     */
    val category: String,
    /**
     * @return Error Description for this VISX Error.
     */
    val description: String
) {
    /**
     * Whenever an exception happens that is not further characterized.
     */
    GENERIC_ERROR("", -1, "Network / Request", "Generic error"),


    /**
     * Whenever an exception happens for the request.
     */
    AD_REQUEST_EXCEPTION(
        "VIS.X: Ad request has failed due to an exception. See stack trace for additional information.",
        100, "Network / Request", "Request failed with uncaught exception"
    ),

    /**
     * Whenever the request has timed out.
     */
    AD_REQUEST_TIMEOUT(
        "VIS.X: Ad was requested, but did not receive respond in time. Check the network connection and try again.",
        101, "Network / Request", "Request has timed out"
    ),

    /**
     * Ad Server Issue: Whenever ad request results in 5xx Error Code
     */
    AD_REQUEST_SERVER_ISSUE(
        "VIS.X: Ad was requested, but server has responded with HTTP Status Code 5xx. Try again later.",
        102, "Network / Request", "Request is giving 5xx"
    ),

    /**
     * Bad Config: Whenever ad request results in 4xx Error Code
     */
    AD_REQUEST_BAD_RESPONSE(
        "VIS.X: Ad was requested, but server has responded with HTTP Status Code 4xx. Please ensure proper integration and try again. If this error remains, get in touch with Acme to validate your integration.",
        103, "Network / Request", "Request is giving 4xx"
    ),


    /**
     * Whenever an exception happens for the response.
     */
    AD_RESPONSE_EXCEPTION(
        "VIS.X: Ad response has failed due to an exception. See stack trace for additional information.",
        200, "Network / Response", "Response failed with uncaught exception"
    ),

    /**
     * Whenever ad response is malformed.
     */
    INVALID_JSON(
        "VIS.X: Ad response contains malformed JSON. Get in touch with Acme to validate your integration.",
        201, "Network / Response", "Ad Response contains malformed JSON"
    ),

    /**
     * Whenever there is no ad on the response.
     */
    NO_AD(
        "VIS.X: There is no ad to show.",
        202, "Network / Response", "Ad Response has no ad to deliver "
    ),

    /**
     * Whenever an exception happens for the mediation.
     */
    MEDIATION_EXCEPTION(
        "VIS.X: Mediation has failed due to an exception. See stack trace for additional information",
        300, "Mediation", "Mediation has failed with uncaught exception"
    ),

    /**
     * Whenever a mediation partner has timed out.
     */
    MEDIATION_TIMEOUT("Mediation partner has a timeout", 301, "Mediation", "VIS.X: Mediation Partner did not receive respond in time and will be skipped."),

    /**
     * Whenever a mediation partner is not included in the project.
     */
    MEDIATION_CLASS_NOT_FOUND(
        "VIS.X: Mediation object received, but the class is not found in your project. Please get in touch with Acme for additional support.",
        302, "Mediation", "Mediation Received, but Adapter missing"
    ),

    /**
     * Whenever a mediation ends with no ad to display.
     */
    MEDIATION_NO_AD("VIS.X: Mediation was activated, but there is no ad to show.", 303, "Mediation", "Mediation Waterfall ended with NoAd"),

    /**
     * Whenever an exception happens for rendering.
     */
    AD_RENDERING_EXCEPTION(
        "VIS.X: Initiating the AdView and / or WebView has failed due to an exception. See stack trace for additional information.",
        400, "Rendering", "Rendering Failed with uncaught exception"
    ),

    /**
     * Whenever the AdView and / or WebView crashes after rendering.
     */
    AD_VIEW_EXCEPTION(
        "VIS.X: VisxAdView and / or WebView has crashed due to an exception. See stack trace for additional information.",
        500, "LifeTime", "The AdView or WebView has crashed uncaught exception"
    ),

    /**
     * Whenever an ad expired.
     */
    AD_VIEW_EXPIRED(
        "VIS.X: Ad has been rendered but impression is already expired. Please make sure to display called ads within expiration timeout. Get in touch with Acme additional support.",
        501, "LifeTime", "Impression expired"
    ),

    /**
     * Whenever an interstitial was interrupted.
     */
    INTERSTITIAL_INTERRUPTED(
        "VIS.X: Interstitial started to be loaded, but was was interrupted to finish properly.",
        503, "LifeTime", "Interstitial is loading into an Activity, but the Activity is destroyed before Creative is displayed."
    );

    /**
     * These lookup tables are filled once, the first time the companion object is used.
     */
    companion object {
        private val errorsByMessage = HashMap<String, VisxError>()
        /**
         * Categories are shared by several entries, and put() overwrites, so each category keeps
         * only the last constant declared with it. For example, "Network / Request" ends up mapped
         * to AD_REQUEST_BAD_RESPONSE (103), not GENERIC_ERROR, and "LifeTime" maps to
         * INTERSTITIAL_INTERRUPTED.
         */
        private val errorsByCategory = HashMap<String, VisxError>()
        private val errorsByDescription = HashMap<String, VisxError>()
        /**
         * Codes are unique across the constants (-1, 100–103, 200–202, 300–303, 400, 500, 501,
         * 503), so every code maps back to exactly one error.
         */
        private val errorsByCode = HashMap<Int, VisxError>()

        init {
            // values() returns constants in declaration order, which decides which entry wins when
            // a key repeats. Reordering the constants changes the category lookups.
            for (visxError in VisxError.values()) {
                errorsByMessage.put(visxError.message, visxError)
                errorsByCategory.put(visxError.category, visxError)
                errorsByDescription.put(visxError.description, visxError)
                errorsByCode.put(visxError.code, visxError)
            }
        }
    }
}
