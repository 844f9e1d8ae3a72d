/*
 * The private constructor leaves mapper as the only instance, and JvmField exposes it to Java as a
 * plain static field.
 */
package app.member.tasks

import app.action2.JsonData

/**
 * Maps the GETTRANSACTIONDETAIL response before it is stored as TransactionDetailData. The redeem
 * flow reads its responseCode as sent, so the response is kept as it is.
 */
class TransactionDetailMapper private constructor() {

    /**
     * Returns the very same object it is given.
     */
    fun mapTransactionDetail(response: JsonData): JsonData = response

    companion object {
        @JvmField
        val mapper = TransactionDetailMapper()
    }
}
