/*
 * Contract mapping an array item string to its selected index string.
 */
package com.melvero.common.data

interface IBindingManager {
    fun getSelectedIndexFoArrayItem(arrayItem: String): String
}
