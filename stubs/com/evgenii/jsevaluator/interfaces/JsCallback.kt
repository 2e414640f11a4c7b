// Stand-in for the JsEvaluator library's callback: the script's value as a string, or its error.
package com.evgenii.jsevaluator.interfaces

interface JsCallback {
    fun onResult(data: String)
    fun onError(errorMessage: String)
}
