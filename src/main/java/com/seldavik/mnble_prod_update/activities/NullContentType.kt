/*
 * Content-type function that returns null for every item.
 */
package com.seldavik.mnble_prod_update.activities

object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
