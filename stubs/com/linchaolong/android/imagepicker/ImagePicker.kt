// Replacement for the image picker library: asks for storage permission, opens the system chooser
// for an image and crops the pick as the callback's CropImage.ActivityBuilder sets.
package com.linchaolong.android.imagepicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.linchaolong.android.imagepicker.cropper.CropImage

class ImagePicker {
    private var title: String? = null
    private var cropImage = false
    private lateinit var callback: Callback

    abstract class Callback {
        abstract fun onPickImage(imageUri: Uri)
        abstract fun onCropImage(imageUri: Uri?)
        abstract fun cropConfig(builder: CropImage.ActivityBuilder)
        abstract fun onPermissionDenied(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?)
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setCropImage(cropImage: Boolean) {
        this.cropImage = cropImage
    }

    fun startChooser(activity: Activity, callback: Callback) {
        this.callback = callback
        if (activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) openChooser(activity)
        else activity.requestPermissions(arrayOf(PERMISSION), REQUEST_PERMISSION)
    }

    private fun openChooser(activity: Activity) {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(Intent.createChooser(pick, title), REQUEST_PICK)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSION) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) openChooser(activity)
        else callback.onPermissionDenied(requestCode, permissions, grantResults)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || uri == null) return
        callback.onPickImage(uri)
        if (cropImage) {
            val builder = CropImage.ActivityBuilder()
            callback.cropConfig(builder)
            // Crops right here and reports at once, whereas the library opens its crop screen and
            // reports the crop only when that activity returns.
            callback.onCropImage(builder.crop(activity, uri))
        }
    }

    private companion object {
        const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
        const val REQUEST_PERMISSION = 0x3001
        const val REQUEST_PICK = 0x3002
    }
}
