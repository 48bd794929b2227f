// Stand-in for the Sentry 1.x Android client factory: it only carries the context that Sentry.init
// is given (see io/sentry/Sentry.kt).
package io.sentry.android

import android.content.Context

class AndroidSentryClientFactory(val context: Context)
