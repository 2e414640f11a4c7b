// Replacement for the image picker library's cropper: crops the largest centred region of the set
// aspect ratio, scales it to the requested size and writes it to a JPEG in the app's cache.
package com.linchaolong.android.imagepicker.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object CropImage {
    class ActivityBuilder {
        private var aspectX = 1
        private var aspectY = 1
        private var width = 0
        private var height = 0

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = apply {
            aspectX = aspectRatioX
            aspectY = aspectRatioY
        }

        fun setRequestedSize(reqWidth: Int, reqHeight: Int) = apply {
            width = reqWidth
            height = reqHeight
        }

        internal fun crop(context: Context, uri: Uri): Uri {
            val image = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            val w = minOf(image.width, image.height * aspectX / aspectY)
            val h = w * aspectY / aspectX
            val region = Bitmap.createBitmap(image, (image.width - w) / 2, (image.height - h) / 2, w, h)
            val file = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { Bitmap.createScaledBitmap(region, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return Uri.fromFile(file)
        }
    }
}
