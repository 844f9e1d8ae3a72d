/*
 * Registers the common module with the module framework: it reports no init step, no action
 * handler and no permission, clears nothing on onboarding or logout, and writes its version pair.
 * The companion getters all read the top-level mSharedGraph, so init must run before any getter is
 * used. Otherwise, reading the unset lateinit property throws
 * UninitializedPropertyAccessException.
 */
package com.melvero.common

import com.melvero.common.data.IBindingManager
import com.melvero.common.data.IDataManager
import com.melvero.common.evaluator.IEvaluator
import com.melvero.common.module.Module
import com.melvero.common.util.IUtil

class CommonInit : Module() {
    override fun hasInit(): Boolean {
        return false
    }

    override fun hasActionHandler(): Boolean {
        return false
    }

    override fun clearDataOnOnboarding() {
    }

    override fun clearDataOnLogout() {
    }

    override fun isPermission(): Boolean {
        return false
    }

    override fun writeModuleVersion() {
        writeModuleVersion("CCMDCommon", "2.1.1")
    }

    // SharedGraph injection
    companion object {
        fun init(sharedGraph: SharedGraph) {
            mSharedGraph = sharedGraph
        }

        // Shared services methods:
        val dataManager: IDataManager get() {
            return mSharedGraph.dataManager
        }

        val evaluator: IEvaluator get() {
            return mSharedGraph.evaluator
        }

        val util: IUtil get() {
            return mSharedGraph.util
        }

        val bindingManager: IBindingManager get() {
            return mSharedGraph.bindingManager
        }
    }
}
