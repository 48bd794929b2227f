// Stand-in for the Sentry 1.x client (io.sentry:sentry-android), with only the members the app calls.
// The real client refuses the app's hidden DSN at init; this one keeps the DSN and writes each
// captured event to the Android log instead of sending it.
package io.sentry

import android.util.Log
import io.sentry.android.AndroidSentryClientFactory

object Sentry {
    var dsn: String? = null
        private set

    @JvmStatic
    fun init(dsn: String, factory: AndroidSentryClientFactory) {
        this.dsn = dsn
        Log.i("Sentry", "Sentry stand-in initialised for " + factory.context.packageName)
    }

    @JvmStatic
    fun capture(throwable: Throwable) {
        Log.e("Sentry", "Captured exception", throwable)
    }

    @JvmStatic
    fun capture(message: String) {
        Log.w("Sentry", "Captured message: $message")
    }
}
