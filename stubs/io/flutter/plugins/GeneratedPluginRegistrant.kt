// Stand-in for Flutter's generated plugin registrant: this app's Android half registers no plugins.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    fun registerWith(activity: FlutterActivity) {}
}
