/*
 * Read-only properties through which one holder gives the data manager, evaluator, util and
 * binding manager to the code that needs them.
 */
package com.melvero.common

import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.util.IUtil

/**
 * The four shared services that SharedGraph provides.
 */
interface SharedProvisions {
    val dataManager: IDataManager
    val evaluator: IEvaluator
    val util: IUtil
    val bindingManager: IBindingManager
}
