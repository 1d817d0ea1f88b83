/*
 * Tests NativeAdLayoutUtils and ReparentErrorGuard on plain views. A FrameLayout created for each
 * test stands for the ad view, and children lists its children by index.
 */
package io.invertase.googlemobileads

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeAdHelpersTest {
  private val context = RuntimeEnvironment.getApplication()
  private val adView = FrameLayout(context)

  private fun children() = (0 until adView.childCount).map { adView.getChildAt(it) }

  @Test
  fun bringContentToFrontMovesContentLastAndLiftsTheSibling() {
    // The sibling's elevation comes out as the content's elevation plus its translationZ plus 1,
    // here 4 + 6 + 1 = 11.
    val content = View(context).apply { elevation = 4f; translationZ = 6f }
    val other = View(context)
    val sibling = FrameLayout(context)
    listOf(content, other, sibling).forEach(adView::addView)
    NativeAdLayoutUtils.bringContentToFront(adView, content)
    // The content moves to the last index, and the other children keep their order.
    assertEquals(listOf(other, sibling, content), children())
    assertEquals(11f, sibling.elevation)
    content.translationZ = 1f
    NativeAdLayoutUtils.bringContentToFront(adView, content)
    // After translationZ drops to 1, the second call sets the lift to 4 + 1 + 1 = 6, so the
    // elevation can go down as well as up.
    assertEquals(6f, sibling.elevation)
  }

  @Test
  fun contentThatIsNotADirectChildChangesNothing() {
    val wrapper = LinearLayout(context)
    val content = View(context).apply { elevation = 4f }
    val sibling = FrameLayout(context)
    wrapper.addView(content)
    listOf(wrapper, sibling).forEach(adView::addView)
    NativeAdLayoutUtils.bringContentToFront(adView, content)
    assertEquals(listOf(wrapper, sibling), children())
    // Content inside a wrapper leaves both the order and the elevation untouched.
    assertEquals(0f, sibling.elevation)
  }

  @Test
  fun contentThatIsAFrameLayoutIsNotItsOwnSibling() {
    val content = FrameLayout(context)
    adView.addView(content)
    // When the content is the only FrameLayout, there is no other one to find.
    assertEquals(null, NativeAdLayoutUtils.findOtherFrameLayout(adView, content))
    val sibling = FrameLayout(context)
    adView.addView(sibling)
    assertSame(sibling, NativeAdLayoutUtils.findOtherFrameLayout(adView, content))
  }

  @Test
  fun disableInteractionStopsClicksAndFocus() {
    val asset = View(context).apply { isClickable = true; isFocusable = true }
    NativeAdLayoutUtils.disableInteraction(asset)
    assertFalse(asset.isClickable)
    assertFalse(asset.isFocusable)
  }

  @Test
  fun bindSafelySkipsOnlyReparentFailures() {
    var ran = false
    assertTrue(ReparentErrorGuard.bindSafely { ran = true })
    assertTrue(ran)
    // Messages about a view that already has a parent, or about re-parenting, are caught whatever
    // their case or hyphen, and bindSafely returns false.
    for (message in listOf("The View already has a parent", "cannot RE-PARENT it", "Reparent failed")) {
      assertFalse(message, ReparentErrorGuard.bindSafely { throw IllegalStateException(message) })
    }
    // Other IllegalStateExceptions, one with no message, and other exception types, even one that
    // mentions a parent, pass through as the same object.
    for (error in listOf(IllegalStateException("bad state"), IllegalStateException(), IllegalArgumentException("parent"))) {
      try {
        ReparentErrorGuard.bindSafely { throw error }
        fail("$error was swallowed")
      } catch (thrown: RuntimeException) {
        assertSame(error, thrown)
      }
    }
  }
}
