/*
 * Contract for evaluating expression strings to text or a boolean, optionally against a given data
 * map.
 */
package com.melvero.common.evaluator

interface IEvaluator {
    fun evaluateToBool(expression: String): Boolean
    fun evaluate(expression: String, data: Map<String, Any?>): String
    fun evaluateToBool(expression: String, data: Map<String, Any?>): Boolean
    fun evaluate(expression: String): String
}
