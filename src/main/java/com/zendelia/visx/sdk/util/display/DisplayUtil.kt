package com.zendelia.visx.sdk.util.display

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.GridView
import android.widget.ListView
import android.widget.ScrollView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.zendelia.visx.sdk.VisxAdSDKManager
import com.zendelia.visx.sdk.logger.VISXLog
import com.zendelia.visx.sdk.util.CreativeSizeModifier
import com.zendelia.visx.sdk.util.JSONEnv

import kotlin.math.roundToInt

/**
 * Most helpers need an Activity or Application context; getAbsoluteSize, getVisibleArea and
 * getInterstitialRect need an Activity. For any other context they log a warning and return 0, an
 * empty Size or Rect, or a density of 1.
 */
object DisplayUtil {

    private val logTag = DisplayUtil::class.simpleName

    /**
     *
     * Function to check if [context] is of Activity or Application Type.
     *
     * @return 'true' if [context] is of type Activity or Application.
     *         'false' if [context] is of any other type.
     */
    private fun isActivityOrApplication(context: Context): Boolean      {
        return context is Activity || context is Application
    }

    /**
     *
     * Function to log a warning when the provided context isn't of Activity or Application Type.
     *
     * @param tag is the parameter that mentions the name of the function from where the call has been initiated.
     */
    private fun logContextError(tag: String)                      {
        VISXLog.logWarning(
            "$logTag Function:$tag - Provided Context in not of type " +
                    "Activity or Application OR Context type is null"
        )
    }

    /**
     *
     * Function to get screen width  pixels from the screen.
     *
     * @param activity is the object of visible activity.
     * @return the value of screen width in pixels
     */
    fun getScreenWidthPixels(activity: Activity): Int      {
        // On API 30+ the left and right system bar insets are subtracted, e.g. bounds 1080 with
        // insets 0/0 give 1080. Older versions read the default display metrics. Any exception
        // yields 0.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                windowMetrics.bounds.width() - insets.left - insets.right
            } else {
                DisplayMetrics().let {
                    @Suppress("DEPRECATION")
                    activity.windowManager.defaultDisplay.getMetrics(it)
                    it.widthPixels
                }
            }
        } catch (e: Exception) {
            VISXLog.logWarning("$logTag Function:getScreenWidthPixels - Provided Activity issue - Exception: $e")
            0
        }
    }

    /**
     *
     * Function to get screen height  pixels from the screen.
     *
     * @param activity is the object of visible activity.
     * @return the value of screen height in pixels
     */
    fun getScreenHeightPixels(activity: Activity): Int     {
        // On API 30+ the full window bounds height is returned, with no insets subtracted. Any
        // exception yields 0.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                windowMetrics.bounds.height()
            } else {
                DisplayMetrics().let {
                    @Suppress("DEPRECATION")
                    activity.windowManager.defaultDisplay.getMetrics(it)
                    it.heightPixels
                }
            }
        } catch (e: Exception) {
            VISXLog.logWarning("$logTag Function:getScreenWidthPixels - Provided Activity issue - Exception: $e")
            0
        }
    }


    /**
     * Without an activity, or if the display cannot be obtained, the returned metrics keep their
     * zero defaults.
     */
    fun getRealDisplayMetrics(activity: Activity?): DisplayMetrics {
        val result = DisplayMetrics()
        activity?.let { getActivityDisplay(it) }?.getRealMetrics(result)
        return result
    }

    fun getActivityDisplay(activity: Activity): Display? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display
            } else {
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay
            }
        } catch (e: Exception) {
            VISXLog.logWarning("$logTag Function:getScreenWidthPixels - Provided Activity issue - Exception: $e")
            null
        }
    }

    /**
     *
     * Function to convert from pixels to density independent pixels.
     *
     * @param pixels is parameter which is needed to be converted from pixels to density independent pixels.
     * @return the value that is received after converting [pixels] value.
     */
    fun pixelsToDips(pixels: Int, context: Context): Int           {
        // Divides by density and rounds, e.g. 451 px at density 3.0 gives 150.33, which rounds to
        // 150 dp.
        return if (isActivityOrApplication(context)) {
            (pixels / getDensity(context)).roundToInt()
        } else {
            logContextError("pixelsToIntDips")
            0
        }
    }

    /**
     *
     * Function to convert from density independent pixels to pixels.
     *
     * @param dips is parameter which is needed to be converted from density independent pixels to pixels.
     * @return the value that is received after converting [dips] value.
     */
    fun dipsToPixels(dips: Int, context: Context): Int             {
        // Multiplies by density and rounds half up, e.g. 150 dp at 2.75 gives 412.5, which becomes
        // 413 px.
        return if (isActivityOrApplication(context)) {
            (getDensity(context) * dips).roundToInt()
        } else {
            logContextError("pixelsToIntDips")
            0
        }
    }


    /**
     *
     * Function to get the height of the navigation bar when it is displayed.
     *
     * @return a value equal to height of navigation bar.
     */
    fun getNavigationBarHeight(context: Context): Int              {
        // Real height minus usable height minus the top cutout, e.g. 2400 - 2232 - 80 = 88 px. The
        // cutout only counts on API 29+ with an Activity context.
        val useableSize = getAppUsableScreenSize(context)
        val realSize = getRealScreenSize(context)
        var displayCutoutHeight = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (context is Activity) {
                context.window?.decorView?.rootWindowInsets?.displayCutout?.let { displayCutout ->
                    displayCutoutHeight = displayCutout.boundingRectTop.height()
                }
            }
        }
        // Yields 0 when the usable height is not smaller than the real height.
        return if (useableSize.height < realSize.height) {
            (realSize.height - useableSize.height - displayCutoutHeight)
        } else {
            0
        }
    }

    /**
     *
     * Function to get pixel density of the display screen.
     *
     * @param context is the object of current visible activity.
     * @return the value of pixel density.
     */
    private fun getDensity(context: Context): Float                {
        // The fallback of 1 leaves values unscaled instead of failing.
        return if (isActivityOrApplication(context))
            context.resources.displayMetrics.density
        else
            logContextError("getDensity").let { 1F }
    }

    /**
     * Pixel size of the window. Width excludes side bars on API 30+, but height never excludes
     * insets.
     */
    fun getAbsoluteSize(context: Context): Size                    {
        return if (context is Activity)
            Size(getScreenWidthPixels(context), getScreenHeightPixels(context))
        else
            logContextError("getAbsoluteSize").let { Size(0, 0) }
    }

    private fun getRealScreenSize(context: Context): Size          {
        var size = Size(0, 0)
        if (isActivityOrApplication(context)) {
            // Includes system decorations. A missing window manager or display gives 0x0.
            size = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.let {
                val point = Point()
                it.getRealSize(point)
                Size(point.x, point.y)
            } ?: Size(0, 0)
        } else
            logContextError("getRealScreenSize")
        return size
    }

    private fun getAppUsableScreenSize(context: Context): Size     {
        var size = Size(0, 0)
        if (isActivityOrApplication(context)) {
            // Excludes the navigation bar, so the difference from the real size is the bar height.
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(point)
            size = Size(point.x, point.y)
        } else
            logContextError("getAppUsableScreenSize")
        return size
    }

    /**
     *
     * Function to get the height of the status bar, with 24dp as fallback.
     */
    private fun getStatusBarHeight(): Int                          {
        // Uses the system status_bar_height dimension. If it is missing, 24dp is used, e.g. 72 px
        // at density 3.
        val resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            Resources.getSystem().getDimensionPixelSize(resourceId)
        } else {
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24F, Resources.getSystem().displayMetrics).toInt()
        }
    }

    /**
     *
     * Function to get the height of the action bar from the theme, with 56dp as fallback.
     */
    private fun getToolbarHeight(context: Context): Int            {
        var toolbarHeight = 0
        if (isActivityOrApplication(context)) {
            val typedValue = TypedValue()
            // Resolves the theme's actionBarSize. If it is unresolved, 56dp is used.
            toolbarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
            } else {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56F, context.resources.displayMetrics).toInt()
            }
        } else
            logContextError("getToolbarHeight")
        return toolbarHeight
    }

    /**
     *
     * Function to get the screen area without status bar, navigation bar and toolbar, in density independent pixels.
     */
    private fun getVisibleArea(context: Context): Size             {
        var size = Size(0, 0)
        if (context is Activity) {
            val screenWidth = getScreenWidthPixels(context)
            val screenHeight = getScreenHeightPixels(context)
            // Example: 2400 - 72 - 88 = 2240 px. Subtracting a 168 px toolbar leaves 2072 px,
            // about 691 dp at density 3.
            val usableHeight = screenHeight - getStatusBarHeight() - getNavigationBarHeight(context)
            val toolbarHeight = getToolbarHeight(context)
            size = Size(
                pixelsToDips(screenWidth, context),
                pixelsToDips(usableHeight - toolbarHeight, context)
            )
        } else
            logContextError("getVisibleArea")
        return size
    }

    fun getRootViewRect(context: Context, targetView: View?): Rect {
        return if (isActivityOrApplication(context)) {
            // Without an anchor view, positions are measured against the whole window root.
            if (targetView != null) {
                val location = IntArray(2)
                targetView.getLocationOnScreen(location)
                val x = location[0]
                val y = location[1]
                Rect(
                    x,
                    y,
                    x + targetView.width,
                    y + targetView.height
                )
            } else {
                getInterstitialRect(context)
            }
        } else {
            logContextError("getRootViewRect")
            Rect()
        }
    }

    fun getInterstitialRect(context: Context): Rect {
        return if (context is Activity) {
            // Root view of the content view, in screen coordinates.
            val container = context.findViewById<View>(android.R.id.content)
            val rootView = container!!.rootView
            val location = IntArray(2)
            rootView.getLocationOnScreen(location)
            Rect(
                location[0],
                location[1],
                location[0] + rootView.width,
                location[1] + rootView.height
            )
        } else {
            logContextError("getInterstitialRect")
            Rect()
        }
    }

    /**
     * Returns an empty Rect when view is null.
     */
    fun getVisibleRect(view: View?) = Rect().also { view?.getGlobalVisibleRect(it) }

    /**
     * Returns pixels. The interstitial branch leaves actualSizeModifier untouched. The universal
     * branch rewrites it whenever a fallback is taken.
     */
    fun computeAdSize(sdkManager: VisxAdSDKManager): Size {
        val targetWidth: Int
        val adjustedAdHeight: Int

        when {
            // INTERSTITIAL
            sdkManager.isInterstitial -> {
                val rect = getInterstitialRect(sdkManager.context)
                targetWidth = rect.width()
                adjustedAdHeight = rect.height()
            }
            // UNIVERSAL AD
            sdkManager.isUniversalAd -> {
                val targetElement = if (sdkManager.anchorView != null) {
                    val anchorView = sdkManager.anchorView
                    // For scrolling anchors the anchor itself is measured. Otherwise the ad
                    // container's parent is measured.
                    if (anchorView is ScrollView
                        || anchorView is RecyclerView
                        || anchorView is NestedScrollView
                        || anchorView is ListView
                        || anchorView is GridView
                    ) {
                        sdkManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualSizeModifier", CreativeSizeModifier.API_SCALED.name)
                        anchorView
                    } else {
                        sdkManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualSizeModifier", CreativeSizeModifier.CONTAINER.name)
                        sdkManager.adContainer.parent as View?
                    }
                } else {
                    // No anchor view: use the parent of the container wrapper
                    sdkManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualSizeModifier", CreativeSizeModifier.CONTAINER.name)
                    sdkManager.containerWrapper?.parent as View?
                }

                val targetHeight = targetElement?.height ?: 0
                // Width prefers the ad container's parent even when a scrolling anchor was chosen,
                // then the target width, then 0.
                val containerWidth = (sdkManager.adContainer.parent as View?)?.width ?: targetElement?.width ?: 0
                // Both offsets are subtracted, e.g. 1800 - 120 - 0 = 1680 px.
                val containerHeight = targetHeight - sdkManager.offsets[0] - sdkManager.offsets[1]

                // Fall back to the visible screen area, then to publisher values, if the size is invalid
                if (containerWidth <= 0 || containerHeight <= 0) {

                    val visibleArea = getVisibleArea(sdkManager.context)
                    // The visible area is in dp, so it is scaled back to pixels and truncated,
                    // e.g. 691 * 3.0 = 2073.
                    val calculatedWidth = (visibleArea.width * sdkManager.displayDensity).toInt()
                    val calculatedHeight = (visibleArea.height * sdkManager.displayDensity).toInt() - sdkManager.offsets[0] - sdkManager.offsets[1]
                    sdkManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualSizeModifier", CreativeSizeModifier.API_SCALED.name)

                    if (calculatedWidth <= 0 || calculatedHeight <= 0) {
                        // Last fallback: the publisher size scaled to pixels. It also resets width
                        // and height to the original values and turns on debug.
                        sdkManager.isDebug = true
                        adjustedAdHeight = (sdkManager.originalHeight * sdkManager.displayDensity).toInt()
                        targetWidth = (sdkManager.originalWidth * sdkManager.displayDensity).toInt()

                        sdkManager.width = sdkManager.originalWidth
                        sdkManager.height = sdkManager.originalHeight
                        sdkManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualSizeModifier", CreativeSizeModifier.PUBLISHER.name)
                    } else {
                        adjustedAdHeight = calculatedHeight
                        targetWidth = calculatedWidth
                    }
                } else {
                    adjustedAdHeight = containerHeight
                    targetWidth = containerWidth
                }

            }
            // MANUAL AD
            else -> {
                // Manual ads always use the publisher size, e.g. 300x250 at density 2.0 gives
                // 600x500 px.
                adjustedAdHeight = (sdkManager.originalHeight * sdkManager.displayDensity).toInt()
                targetWidth = (sdkManager.originalWidth * sdkManager.displayDensity).toInt()
                sdkManager.jsonEnv.put(JSONEnv.Category.PLACEMENT, "actualSizeModifier", CreativeSizeModifier.PUBLISHER.name)
            }
        }

        return Size(targetWidth, adjustedAdHeight)
    }

    /**
     * Ad view offset from the anchor, or from the window root, in dp. With no ad view the location
     * stays (0,0), giving the negated container origin.
     */
    fun getAdPosition(sdkManager: VisxAdSDKManager): Point{
        val point = Point(0, 0)
        val containerPosition = getRootViewRect(
            sdkManager.context,
            sdkManager.anchorView
        )
        val location = IntArray(2)
        sdkManager.adView?.getLocationOnScreen(location)
        point.x = pixelsToDips(location[0] - containerPosition.left, sdkManager.context)
        point.y = pixelsToDips(location[1] - containerPosition.top, sdkManager.context)

        return point
    }

    fun getViewSize(sdkManager: VisxAdSDKManager): Size {
        val html5View = sdkManager.adView
        if (html5View != null) {
            // Before measuring, viewability is reset to -1.0 and set to always report for
            // interstitials.
            val viewableThread = html5View.viewableThread
            val viewabilityManager = viewableThread?.viewabilityManager
            if (viewableThread != null && viewabilityManager != null) {
                viewabilityManager.alwaysReport = sdkManager.isInterstitial
                viewabilityManager.reportedPercentage = -1.0
            }
        }
        // A missing container gives 0x0.
        return Size(
            DisplayUtil.pixelsToDips(sdkManager.adViewContainer?.width ?: 0, sdkManager.context),
            DisplayUtil.pixelsToDips(sdkManager.adViewContainer?.height ?: 0, sdkManager.context)
        )
    }

}
