/*
 * Ignores its argument and always returns null for every item.
 */
package com.seldavik.mnble_prod_update.activities

// Singleton lambda for SettingsDownloadedSoftwareActivity
internal object SoftwareNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
