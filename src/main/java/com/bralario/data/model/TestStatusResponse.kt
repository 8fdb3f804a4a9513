/*
 * Holds a parsed status reply whose nested data carries one order's trans_id.
 */
package com.bralario.data.model

data class TestStatusResponse(
    val `data`: Data,
    val message: String,
    val success: Boolean
){
     data class Data(
        val order: Order
    ){
         data class Order(
            val trans_id: String
        )
     }
}
