/*
 * Runs each test in a Robolectric sandbox that also installs the manifest's content providers, so
 * the app comes up with its providers already created, as it would on a phone.
 */
package com.obdero.fitnessapp

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, doing Android's part: like Android it creates the manifest's
 * content providers before the Application's onCreate (androidx.startup's provider starts
 * WorkManager and ProcessLifecycleOwner there), which Robolectric leaves off by default.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // The setter is looked up by reflection on the environment's runtime class and turned on
        // before super.beforeTest runs, so the setting is already in place when the sandbox
        // prepares the test's application.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
