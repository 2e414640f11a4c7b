/*
 * Test helpers that let a test act as the Dart side and the user toward MainActivity under
 * Robolectric. launchMainActivity builds and starts the app's launcher activity. call delivers a
 * method call on a named channel and drains the main looper, so any reply sent meanwhile is
 * already in the returned Reply. When a handler starts an activity for result instead,
 * answerPermission or answerChooser completes that pending request, which lets the handler reply.
 */
package com.evmelia.internetbanking

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

fun launchMainActivity(): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup() takes the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(activityClass, intent).setup().get()
}

class Reply(private val onReply: (String) -> Unit = {}) : MethodChannel.Result {
    // Stays null until a reply arrives; a result of 5 becomes "5" and a null result becomes
    // "null".
    var text: String? = null

    override fun success(result: Any?) = reply("$result")
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply("error $errorCode: $errorMessage")
    override fun notImplemented() = reply("notImplemented")

    private fun reply(text: String) {
        this.text = text
        onReply(text)
    }
}

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), reply: Reply = Reply()): Reply {
    flutterView.send(channel, MethodCall(method, arguments), reply)
    // This runs only tasks that are due now, so a handler still waiting on a permission or chooser
    // answer leaves text null here.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}

fun MainActivity.answerPermission(allow: Boolean) {
    // Taking the next started activity consumes it, so each answer matches one pending request.
    val request = shadowOf(this).nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (allow) shadowOf(application).grantPermissions(*names)
    val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val results = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer })
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, results)
}

fun MainActivity.answerChooser(picked: File?) {
    val chooser = shadowOf(this).nextStartedActivityForResult
    val data = picked?.let { Intent().setData(Uri.fromFile(it)) }
    // A null file answers as a back-out: RESULT_CANCELED with no data.
    shadowOf(this).receiveResult(chooser.intent, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
}
