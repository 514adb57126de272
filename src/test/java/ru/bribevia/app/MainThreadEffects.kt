package ru.bribevia.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * The compose rule that hosts the app. Left to itself, the rule resumes the app's effects
 * (LaunchedEffect, produceState, rememberCoroutineScope) unconfined: after a
 * `withContext(Dispatchers.IO)` they go on on the IO thread, and a state they set there while the
 * main thread composes is lost (a list that stays "загрузка…"). On a device they resume on the
 * main thread; here they are queued, and registered with Espresso's IdlingRegistry for the test,
 * this runs them on the main thread whenever a test waits for idle. [also] are registered with it.
 */
@OptIn(ExperimentalTestApi::class)
class MainThreadEffects private constructor(
    private val effects: TestDispatcher,
    private val also: List<IdlingResource>,
    private val rule: ComposeTestRule = createEmptyComposeRule(effects),
) : ComposeTestRule by rule, IdlingResource {
    constructor(vararg also: IdlingResource) : this(StandardTestDispatcher(), also.toList())

    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() {
            val resources = (also + this@MainThreadEffects).toTypedArray()
            IdlingRegistry.getInstance().register(*resources)
            try { base.evaluate() } finally { IdlingRegistry.getInstance().unregister(*resources) }
        }
    }, description)

    override fun getName() = "main-thread effects"
    override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
}
