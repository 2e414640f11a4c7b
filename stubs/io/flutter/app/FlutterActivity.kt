// Stand-in for the Flutter engine's FlutterActivity: an Activity whose flutterView carries the method channels.
package io.flutter.app

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

open class FlutterActivity : Activity() {
    val flutterView = BinaryMessenger()
}
