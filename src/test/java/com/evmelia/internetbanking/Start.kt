/*
 * Runs MainActivity as a scripted session. It copies the host machine's RAM and disk sizes into
 * the shadows, so device queries report real figures, then executes the steps file line by line. A
 * line is an answer to a pending request (allow, deny, pick with a path, back), a wait of some
 * seconds, or a channel, a method and optional JSON arguments.
 */
package com.evmelia.internetbanking

import android.app.ActivityManager
import android.os.Environment
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.lang.management.ManagementFactory
import java.time.Duration

// The start: plays the host, the Dart side and the user from the steps file given as -Dsteps.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val memory = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val activity = launchMainActivity()
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = memory.totalMemorySize; availMem = memory.freeMemorySize })
        for (dir in listOf(Environment.getDataDirectory(), Environment.getExternalStorageDirectory())) {
            // A directory missing on this machine takes the sizes of the root filesystem instead.
            val disk = if (dir.exists()) dir else File("/")
            val block = ShadowStatFs.BLOCK_SIZE
            ShadowStatFs.registerStats(dir, (disk.totalSpace / block).toInt(), (disk.freeSpace / block).toInt(), (disk.usableSpace / block).toInt())
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

        File(System.getProperty("steps")).forEachLine { line ->
            val words = line.trim().split(" ", limit = 3)
            println("> $line")
            when (words[0]) {
                "allow", "deny" -> activity.answerPermission(words[0] == "allow")
                "pick" -> activity.answerChooser(File(words[1]))
                "back" -> activity.answerChooser(null)
                "wait" -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(words[1].toLong()))
                    println("finishing: ${activity.isFinishing}")
                }
                else -> activity.call(words[0], words[1], arguments(JSONObject(words.getOrElse(2) { "{}" })), Reply { println("reply: $it") })
            }
        }
    }

    /**
     * JSON arrays become ArrayLists of their elements, the form MainActivityTest passes for
     * paramValues; other values pass through as org.json gives them.
     */
    private fun arguments(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key ->
        json.get(key).let { value -> if (value is JSONArray) (0 until value.length()).mapTo(ArrayList()) { value.get(it) } else value }
    }
}
