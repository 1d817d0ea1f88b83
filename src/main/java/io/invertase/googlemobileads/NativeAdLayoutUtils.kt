package io.invertase.googlemobileads

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Helpers for arranging the React content view and SDK asset views inside a NativeAdView.
 */
internal object NativeAdLayoutUtils {
  /**
   * Moves the React content to the end of the NativeAdView's child list, then raises the
   * sibling FrameLayout (if any) just above the content's elevation / translationZ.
   */
  @JvmStatic
  fun bringContentToFront(nativeAdView: ViewGroup, reactContent: View) {
    // Reordering and the sibling search only make sense for a direct child of nativeAdView.
    if (reactContent.parent !== nativeAdView) return

    nativeAdView.bringChildToFront(reactContent)
    val frameLayout = findOtherFrameLayout(nativeAdView, reactContent) ?: return
    // The sibling must sit above the content's z, elevation plus translationZ; e.g. elevation 4 and
    // translationZ 6 give the sibling elevation 11.
    frameLayout.elevation = reactContent.elevation + reactContent.translationZ + 1f
  }

  /**
   * Find the first FrameLayout child of the NativeAdView that is not the React content
   * itself. Returns null if no such sibling exists.
   */
  @JvmStatic
  fun findOtherFrameLayout(nativeAdView: ViewGroup, reactContent: View): FrameLayout? {
    for (i in 0 until nativeAdView.childCount) {
      val child = nativeAdView.getChildAt(i)
      // The identity check skips the content even when it is itself a FrameLayout.
      if (child is FrameLayout && child !== reactContent) return child
    }
    return null
  }

  /**
   * Disable click and focus handling for an SDK asset view.
   */
  @JvmStatic
  fun disableInteraction(assetView: View) {
    assetView.isClickable = false
    assetView.isFocusable = false
  }
}
