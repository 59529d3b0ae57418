package com.lanveza

import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryTest {
    private fun hooks() = XposedBridge.hookedMethods().map { "${it.declaringClass.simpleName}.${it.name.substringAfterLast('.')}" }.toSet()

    @Test fun theEntryHooksMessengerAndLeavesOtherAppsAlone() {
        // The host loads the entry named in xposed_init into every app it is enabled for.
        val entry = Class.forName(File("src/main/assets/xposed_init").readText().trim())
            .getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply {
            packageName = "com.android.chrome"; classLoader = javaClass.classLoader
        })
        assertEquals(emptySet<String>(), hooks())

        Messenger.start()
        val want = listOf(
            "Application.onCreate", "Activity.onResume", // the entry: start-up and the settings badge
            "MailboxSDKJNI.dispatchVJO", "SoLoader.loadLibrary", // seen and typing on the doors
            "XplatNativeClientWrapper.publish", "MqttLiteClient.publish", // typing on MQTT
            "TextView.onTextChanged", // learning the ids from the composer
            "XplatNativeClientWrapper.setForeground", "MqttLiteClient.setForeground", // appear offline
            "WebView.loadUrl", "ContextWrapper.startActivity", "Activity.startActivityForResult", // clean links
            "MsysMarkReadHandler.markRead", "LegacyMarkReadHandler.markRead", // story seen
            "MontageProgressIndicatorView.start", "MontageViewerFragment.onViewCreated", // story controls, download
            "ResultSet.ResultSet", // message logger
            "ApplicationPackageManager.getPackageInfo", // version spoof
        )
        assertEquals(emptyList<String>(), want - hooks())
    }
}
