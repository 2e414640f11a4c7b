/*
 * Robolectric tests that send method calls to MainActivity through the Host helpers and compare
 * the text of each reply. Each test moves the main looper's clock to drive timers and answers
 * permission and chooser requests when a handler waits on them. Tests also set memory and storage
 * figures in Robolectric shadows before reading them back through the device channel.
 */
package com.evmelia.internetbanking

import android.app.ActivityManager
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so no timer, permission or pending request
     * carries over.
     */
    private val activity = launchMainActivity()

    @Test
    fun unknownMethodsAreNotImplementedOnEveryChannel() {
        for (channel in listOf("hash-512", "js-eval", "image-picker", "deviceInfo")) {
            assertEquals("notImplemented", activity.call("dejavu.evmelia/$channel", "unknown").text)
        }
    }

    @Test
    fun hashSha512() {
        assertEquals("DfYTMLY2MnPoXJYFNX17oSEl3asZ2hdWZ9g4UQlTYEA8hIGjRLnPFlloaKd1aw4aDShXeteA2OfdX4tC82os7g==",
            activity.call(HASH, "hashSha512", mapOf("data" to "abc")).text)
        // Without the data argument the handler replies with an error instead of hashing.
        assertEquals("error NO PARAMETERS: No parameter for hashSha512 method", activity.call(HASH, "hashSha512").text)
    }

    @Test
    fun idleTimerFinishesTheActivity590SecondsAfterTheLastStartOrReset() {
        assertEquals("true", activity.call(HASH, "startIdlityTimer").text)
        // A reset at 589 seconds restarts the count: 590 more seconds still leave the activity
        // open, and the 591st second finishes it.
        passSeconds(589)
        assertFalse(activity.isFinishing)
        assertEquals("true", activity.call(HASH, "resetIdlityTimer").text)
        passSeconds(590)
        assertFalse(activity.isFinishing)
        passSeconds(1)
        assertTrue(activity.isFinishing)
        // Nothing is left scheduled afterwards, so finishing leaves no timer running.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun evaluateJS() {
        val sum = mapOf("jsCode" to "return a + b;", "paramNames" to "a, b", "paramValues" to arrayListOf(2, 3))
        assertEquals("5", activity.call(JS, "evaluateJS", sum).text)
        // Adding a pair with an existing key replaces jsCode and keeps the parameters; the reply
        // carries a fixed message, not the thrown value.
        val throwing = sum + ("jsCode" to "throw 'no';")
        assertEquals("error Failed To Execute Script: JS Failed", activity.call(JS, "evaluateJS", throwing).text)
    }

    @Test
    fun chooseImageCropsThePickTo800By800UnlessPermissionIsRefused() {
        val refused = activity.call(PICKER, "chooseImage")
        activity.answerPermission(false)
        assertEquals("error PERMISSION FAILED: No Image Permission was granted", refused.text)

        val backedOut = activity.call(PICKER, "chooseImage")
        // Once permission is granted, the handler opens the chooser instead of replying.
        activity.answerPermission(true)
        assertEquals("Select Profile Image", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra("android.intent.extra.TITLE"))
        activity.answerChooser(null)
        // Backing out of the chooser sends no reply at all, so text stays null.
        assertNull(backedOut.text)

        val reply = activity.call(PICKER, "chooseImage")
        // The path is relative to the working directory; the reply is the path of the cropped
        // file.
        activity.answerChooser(File("sample/pick.png"))
        val cropped = BitmapFactory.decodeFile(reply.text)
        assertEquals(800, cropped.width)
        assertEquals(800, cropped.height)
    }

    @Test
    fun deviceMemoryCountsExternalStorageOnlyWhileMounted() {
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { availMem = 1000; totalMem = 3000 })
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 5, 4)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val block = ShadowStatFs.BLOCK_SIZE.toLong()
        assertEquals("3000", activity.call(DEVICE, "getTotalRam").text)
        assertEquals("1000", activity.call(DEVICE, "getAvailRam").text)
        // Blocks add up across both directories: 100 + 10 = 110 in total. The remaining figure
        // uses the available counts, 40 + 4 = 44, not the free ones.
        assertEquals("${110 * block}", activity.call(DEVICE, "getTotalMemory").text)
        assertEquals("${44 * block}", activity.call(DEVICE, "getRemainingMemory").text)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        // With external storage removed, only the data directory counts: 100 and 40 blocks.
        assertEquals("${100 * block}", activity.call(DEVICE, "getTotalMemory").text)
        assertEquals("${40 * block}", activity.call(DEVICE, "getRemainingMemory").text)
    }

    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private companion object {
        const val HASH = "dejavu.evmelia/hash-512"
        const val JS = "dejavu.evmelia/js-eval"
        const val PICKER = "dejavu.evmelia/image-picker"
        const val DEVICE = "dejavu.evmelia/deviceInfo"
    }
}
