/*
 * Bundles four shared services into a single SharedProvisions object, which CommonInit.init stores
 * for its getters to read.
 */
package com.melvero.common

import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.util.IUtil

class SharedGraph(
    override val dataManager: IDataManager,
    override val evaluator: IEvaluator,
    override val util: IUtil,
    override val bindingManager: IBindingManager
) : SharedProvisions
