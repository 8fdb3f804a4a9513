/*
 * Mutable holder for order settings and customer contact details, filled through setter calls.
 * Fields start null, except the editable flag. Because the fields are internal, only code in the
 * same module reads them back.
 */
package com.bralario.data.model

import android.graphics.Typeface

class OrderData {
    internal var orderId: String? = null
    internal var customer: Customer? = null
    internal var customColor: String? = null
    /**
     * Defaults to true, so the customer stays editable unless setCustomerEditable(false) is
     * called.
     */
    internal var isCustomerEditable: Boolean = true
    internal var fontFamily: Typeface? = null
    internal var textColor: String? = null

    /**
     * These setters take only non-null values, so a field, once set, cannot be reset to null
     * through them.
     */
    fun setOrderId(orderId: String) { this.orderId = orderId }
    fun setCustomer(customer: Customer) { this.customer = customer }
    fun setCustomColor(customColor: String) { this.customColor = customColor }
    fun setCustomerEditable(isCustomerEditable: Boolean) {
        this.isCustomerEditable = isCustomerEditable
    }
    fun setFont(fontFamily: Typeface) { this.fontFamily = fontFamily }
    fun setTextColor(textColor: String) { this.textColor = textColor }

    class Customer {
        internal var name: String? = null
        internal var email: String? = null
        internal var phoneObj: PhoneObj? = null

        /**
         * Unlike the outer setters, these accept null, so name and email can be cleared.
         */
        fun setName(name: String?) { this.name = name }
        fun setEmail(email: String?) { this.email = email }
        fun setPhoneObj(phoneObj: PhoneObj) { this.phoneObj = phoneObj }
    }

    class PhoneObj {
        internal var mobNumber: String? = null
        internal var countryCode: String? = null

        fun setMobNumber(mobNumber: String?) { this.mobNumber = mobNumber }
        fun setCountryCode(countryCode: String?) { this.countryCode = countryCode }
    }
}
