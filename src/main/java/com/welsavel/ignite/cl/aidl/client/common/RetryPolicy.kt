/*
 * Holds retry settings for downloads and installs, and the private constructor means a policy can
 * only be made through Builder. Defaults are zero retries and a zero interval, with retries on
 * connection failures and on 500s turned on.
 */
package com.welsavel.ignite.cl.aidl.client.common

class RetryPolicy private constructor() {
    var downloadRetries: Int = 0
        private set
    var installRetries: Int = 0
        private set
    var retryConnectionFailures: Boolean = true
        private set
    var retry500s: Boolean = true
        private set
    var downloadRepeatIntervalInSeconds: Int = 0
        private set

    /**
     * Builder changes one RetryPolicy in place and build returns that same object every time, so
     * setter calls made after build also change a policy already handed out; copy() shares the
     * same object too.
     */
    data class Builder(
        private val retryPolicy: RetryPolicy = RetryPolicy()
    ) {
        fun build(): RetryPolicy = retryPolicy

        fun downloadRetries(amount: Int): Builder {
            retryPolicy.downloadRetries = amount
            return this
        }

        fun installRetries(amount: Int): Builder {
            retryPolicy.installRetries = amount
            return this
        }

        fun retryConnectionFailures(should: Boolean): Builder {
            retryPolicy.retryConnectionFailures = should
            return this
        }

        fun retry500s(should: Boolean): Builder {
            retryPolicy.retry500s = should
            return this
        }

        fun downloadRepeatIntervalInSeconds(amount: Int): Builder {
            retryPolicy.downloadRepeatIntervalInSeconds = amount
            return this
        }
    }
}
