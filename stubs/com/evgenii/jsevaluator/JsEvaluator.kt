// Replacement for the JsEvaluator library: evaluates the script with Rhino instead of a WebView.
package com.evgenii.jsevaluator

import android.content.Context
import com.evgenii.jsevaluator.interfaces.JsCallback
import org.json.JSONArray
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Context as Rhino

/**
 * The context is unused and the callback runs before return, unlike the library's asynchronous
 * WebView evaluation.
 */
class JsEvaluator(context: Context) {
    fun callFunction(jsCode: String, callback: JsCallback, name: String, vararg args: Any?) {
        val rhino = Rhino.enter()
        try {
            rhino.optimizationLevel = -1
            val script = "$jsCode\n$name.apply(null, ${JSONArray(args.toList())})"
            val value = rhino.evaluateString(rhino.initSafeStandardObjects(), script, name, 1, null)
            callback.onResult(Rhino.toString(value))
        } catch (e: RhinoException) {
            callback.onError(e.message ?: "")
        } finally {
            Rhino.exit()
        }
    }
}
