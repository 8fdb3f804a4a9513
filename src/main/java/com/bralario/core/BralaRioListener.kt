package com.bralario.core

/**
 * Callbacks for payment results. If no listener is set via setPaymentListener, callbacks such as
 * the null order data failure are silently dropped.
 */
interface BralaRioListener {

    /**
     * Call back for get the above the transaction success response
     * @param transactionId transaction id as a string
     */
    fun onTransactionSuccess(transactionId : String)

    /**
     * Call back for get the above transaction failure reason string & transaction id
     * (Transaction id is sent as empty when order is not created)
     * @param error failure reason as a string
     * @param transactionId transaction id as a string
     */
    fun onTransactionFailure(error: String,transactionId : String)

    /**
     * Call back for get the above the user cancelled the payment
     */
    fun onTransactionCancelled()

    /**
     * Call back for get the above transaction pending reason string & transaction id
     * @param error pending reason as a string
     * @param transactionId transaction id as a string
     */
    fun onTransactionPending(error : String,transactionId: String)

}
