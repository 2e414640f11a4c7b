/*
 * Hosts a Flutter screen and answers four method channels: image picking with a square crop,
 * iterated SHA-512 hashing plus an idle timer, JavaScript evaluation, and device RAM and storage
 * figures. onCreate registers a handler on each channel; the handler dispatches on the method name
 * to a private helper, and that helper replies through the channel's Result. The idle timer shares
 * secondCount between a Handler runnable, which adds 10 on each run, and resetIdlityTimer, which
 * sets it back to zero. imagePicker is created in onCreate, before activity and permission results
 * are forwarded to it.
 */
package com.evmelia.internetbanking

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.util.Base64
import android.util.Log
import com.evgenii.jsevaluator.JsEvaluator
import com.evgenii.jsevaluator.interfaces.JsCallback
import com.linchaolong.android.imagepicker.ImagePicker
import com.linchaolong.android.imagepicker.cropper.CropImage
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MainActivity : FlutterActivity() {
    /**
     * Idle seconds counted in steps of 10; written by the scheduled runnable and by
     * resetIdlityTimer, both on the main thread.
     */
    private var secondCount = 0
    internal lateinit var imagePicker: ImagePicker
    internal var jsEvaluator = JsEvaluator(this)
    internal lateinit var runnable: Runnable

    /**
     * The first run happens immediately, and each later run is reposted 10 seconds after the
     * previous one, so with no reset the count reaches 600 on the 60th run, about 590 seconds
     * after start.
     */
    private fun scheduleTask() {
        val handler = Handler()

        runnable = object : Runnable {
            override fun run() {
                try {
                    secondCount+=10
                    // An exact equality check works because the count only moves from 0 in steps
                    // of 10; once finish() is called, isFinishing stops any further reposting.
                    if(secondCount==600) {
                        this@MainActivity.finish()
                    }
                } catch (e: Exception) {
                    Log.e("Scheduler", "" + e.toString())
                } finally {
                    //also call the same runnable to call it at regular interval, until the activity ends
                    if (!isFinishing && !isDestroyed) handler.postDelayed(runnable, 10000)
                }
            }
        }
        handler.post(runnable)
    }
    /**
     * Called from Flutter on user activity, so the next run counts from 10 again.
     */
    internal fun resetIdlityTimer() {
        secondCount = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)
        imagePicker = ImagePicker()
        // Result is answered later from the picker callbacks rather than inside this handler.
        MethodChannel(flutterView, CHANNEL_IMAGE_PICKER).setMethodCallHandler { call, result ->
            if (call.method == "chooseImage") {
                chooseImage(result)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterView, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "hashSha512") {
                var data: String?
                if (call.hasArgument("data")) {
                    data = call.argument("data")
                    Log.e("FLUTTER METHOD CODEC:", "hashSha512 called")
                    // hashSha512 returns null only when the SHA-512 algorithm is unavailable,
                    // which this branch reports as UNAVAILABLE.
                    val encryptedData = hashSha512(data)
                    if (encryptedData != null)
                        result.success(encryptedData)
                    else
                        result.error("UNAVAILABLE", "Could not hash the string", null)
                } else {
                    result.error("NO PARAMETERS", "No parameter for hashSha512 method", null)
                }

            } else if (call.method == "startIdlityTimer") {
                // Replies at once with the string "true"; the timer keeps running on the main
                // looper after this reply.
                scheduleTask()
                result.success("true")
            } else if (call.method == "resetIdlityTimer") {
                resetIdlityTimer()
                result.success("true")
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterView, CHANNEL_JS_EVAL).setMethodCallHandler { call, result ->
            if (call.method == "evaluateJS") {
                if(call.hasArgument("jsCode")) {
                    val jsCode = call.argument<String>("jsCode")
                    // paramNames is one string pasted verbatim into the JS parameter list, for
                    // example "a, b", while paramValues supplies the matching values by position.
                    val paramsKeys = call.argument<String>("paramNames")
                    Log.i("JS EVALUATE", "about to get params")
                     val jsArgVals = call.argument<ArrayList<*>>("paramValues")
                    Log.i("JS EVALUATE", "after getting params")
                    evaluateJS(result, jsCode, paramsKeys, jsArgVals)
                }
            } else {
                result.notImplemented()
            }
        }

        // Each getter queries the system afresh, so repeated calls can return different values.
        MethodChannel(flutterView, CHANNEL_DEVICE_INFO).setMethodCallHandler { call, result ->
            if (call.method == "getTotalRam") {
                result.success(totalRam)
            } else if (call.method == "getAvailRam") {
                result.success(availRam)
            } else if (call.method == "getTotalMemory") {
                result.success(totalMemory)
            } else if (call.method == "getRemainingMemory") {
                result.success(remainingMemory)
            } else {
                result.notImplemented()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding is required so the picker receives the chosen or cropped image; without it
        // the chooseImage reply would never be sent.
        imagePicker.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        imagePicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * The Flutter call is answered only when cropping finishes or a permission is denied;
     * onPickImage is left empty because cropping is enabled and the crop step delivers the final
     * URI.
     */
    private fun chooseImage(result: MethodChannel.Result) {
        imagePicker.setTitle("Select Profile Image")
        imagePicker.setCropImage(true)
        imagePicker.startChooser(this, object : ImagePicker.Callback() {
            override fun onPickImage(imageUri: Uri) {

            }

            override fun onCropImage(imageUri: Uri?) {
                result.success(imageUri!!.path)
            }

            override fun cropConfig(builder: CropImage.ActivityBuilder) {
                // A 5:5 ratio is square, and the cropped output is requested at 800 by 800 pixels.
                builder.setAspectRatio(5, 5)
                        .setRequestedSize(800, 800)
            }

            override fun onPermissionDenied(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
                result.error("PERMISSION FAILED", "No Image Permission was granted", null)
            }
        })
    }



    /**
     * Runs 64 rounds: the first hashes the UTF-8 bytes of the input, and each later round hashes
     * the previous 64-byte digest. digest() resets the MessageDigest, so every round starts fresh.
     * The final 64 bytes encode to 88 Base64 characters with no line wrapping.
     */
    private fun hashSha512(data: String?): String? {
        Log.e("flutter", "hashing data")
        try {
            val digest = MessageDigest.getInstance("SHA-512")
            var bytes = data!!.toByteArray()
            for (i in 0..63) {
                digest.update(bytes)
                bytes = digest.digest()
            }
            bytes = Base64.encode(bytes, Base64.NO_WRAP)
            return String(bytes).replace("\n", "")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return null
    }


    /**
     * Wraps the code as a function body. For example, names "a,b", code "return a+b;" and values
     * [1,2] produce "function myFunction(a,b) { return a+b; }", which is called with 1 and 2. The
     * code needs a return to yield a value.
     */
    private fun evaluateJS(resultCall: MethodChannel.Result, jsCode: String?, paramsNames: String?, paramsValues: ArrayList<*>?) {
        val arrObj = paramsValues!!.toTypedArray()
        val jsScript = String.format("function myFunction(%s) { %s }", paramsNames, jsCode)
        Log.e("Main Activity: JsEVAL", jsScript)
        val callback = object: JsCallback {
            override fun onResult(data: String) {
                resultCall.success(data)
            }
            // The engine's message is discarded, and Flutter always receives the same fixed error
            // code and text.
            override fun onError(errorMessage: String){
                resultCall.error("Failed To Execute Script","JS Failed",null)
            }
        }

        jsEvaluator.callFunction(jsScript, callback, "myFunction", *arrObj)
    }
    /**
     * Index 0 holds available memory and index 1 holds total memory, both in bytes.
     */
    private val ramArray: Array<Long>
        get() {
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return arrayOf(memoryInfo.availMem, memoryInfo.totalMem)
        }

    val totalRam: Long
        get() = ramArray[1]

    val availRam: Long
        get() = ramArray[0]

    /**
     * Adds the data partition to external storage; external storage adds 0 when it is not mounted.
     */
    val totalMemory: Long
        get() {
            return getTotalInternalMemorySize() + getTotalExternalMemorySize()
        }

    val remainingMemory: Long
        get() {
            return getAvailableInternalMemorySize() + getAvailableExternalMemorySize()
        }

    /**
     * Block counts are widened to Long before multiplying so that large partitions do not overflow
     * Int; for example, 1,000 blocks of 4,096 bytes give 4,096,000 bytes.
     */
    fun getAvailableInternalMemorySize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks.toLong()
        return availableBlocks * blockSize
    }

    /**
     * Only the MEDIA_MOUNTED state counts as usable; read-only or removed storage makes both
     * external getters return 0.
     */
    private fun externalMemoryAvailable(): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    private fun getAvailableExternalMemorySize(): Long {
        if (externalMemoryAvailable()) {
            val path = Environment.getExternalStorageDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            return availableBlocks * blockSize
        } else {
            return 0
        }
    }

    private fun getTotalExternalMemorySize(): Long {
        if (externalMemoryAvailable()) {
            val path = Environment.getExternalStorageDirectory()
            val stat = StatFs(path.path)
            val blockSize = stat.blockSize.toLong()
            val totalBlocks = stat.blockCount.toLong()
            return totalBlocks * blockSize
        } else {
            return 0
        }
    }

    fun getTotalInternalMemorySize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSize.toLong()
        val totalBlocks = stat.blockCount.toLong()
        return totalBlocks * blockSize
    }



    /**
     * These names have to match the channel names the Flutter side uses, or calls reach no
     * handler.
     */
    companion object {
        private val CHANNEL = "dejavu.evmelia/hash-512"
        private val CHANNEL_JS_EVAL = "dejavu.evmelia/js-eval"
        private val CHANNEL_IMAGE_PICKER = "dejavu.evmelia/image-picker"
        private val CHANNEL_DEVICE_INFO = "dejavu.evmelia/deviceInfo"
    }

}
