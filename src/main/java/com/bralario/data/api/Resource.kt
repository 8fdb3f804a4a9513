package com.bralario.data.api

/**
 * What each LiveData of BralaRioViewModel carries: a request's state, its parsed body and the HTTP
 * code. error holds the raw or parsed failure body.
 */
data class Resource<out T>(
    val status: Status,
    val data: T?,
    val message: String?,
    val code: Int,
    val error: Any? = null
) {

    enum class Status { SUCCESS, ERROR, LOADING, NO_INTERNET }

    companion object {
        fun <T> loading(): Resource<T> = Resource(Status.LOADING, null, null, 0)

        fun <T> success(data: T?, code: Int): Resource<T> = Resource(Status.SUCCESS, data, null, code)

        fun <T> success(data: T?, message: String?, code: Int): Resource<T> =
            Resource(Status.SUCCESS, data, message, code)

        fun <T> failure(message: String?, code: Int, error: Any?): Resource<T> =
            Resource(Status.ERROR, null, message, code, error)

        fun <T> noInternet(): Resource<T> = Resource(Status.NO_INTERNET, null, null, 0)
    }
}
