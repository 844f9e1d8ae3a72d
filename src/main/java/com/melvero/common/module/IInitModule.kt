/*
 * Contract for a module setup step run as a suspend call with a Context.
 */
package com.melvero.common.module

import android.content.Context

interface IInitModule {
    suspend fun init(context: Context)
}
