package ru.bribevia.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.test.espresso.IdlingResource

/**
 * Compose finishes a relayout that changes no size when its view draws; Robolectric never draws
 * dialog windows, so a dialog with a text field would stay "busy" forever. Registered with
 * Espresso's IdlingRegistry, this lays such roots out whenever a test waits for idle.
 */
object DialogLayout : IdlingResource {
    override fun getName() = "dialog layout"
    override fun isIdleNow() = true.also { windows().forEach(::layOut) }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit

    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun layOut(view: View) {
        if (view is ViewRootForTest && view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
        if (view is ViewGroup) (0 until view.childCount).forEach { layOut(view.getChildAt(it)) }
    }

    /** Every window's root view, the activity's and each dialog's, in the order they were added. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }
}
