/*
 * Gives view models a repository and a network helper, each built on first access, plus a shared
 * way to report coroutine failures.
 */
package com.bralario.ui.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.bralario.data.MainRepository
import com.bralario.data.api.Resource
import com.bralario.util.NetworkHelper

import kotlinx.coroutines.CoroutineExceptionHandler

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    val mainRepository: MainRepository by lazy { MainRepository() }
    val networkHelper: NetworkHelper by lazy { NetworkHelper(application.applicationContext) }

    /**
     * The exception itself is ignored: every failure posts one fixed failure Resource with code
     * 500.
     */
    fun <T> exceptionHandler(_data: MutableLiveData<Resource<T>>): CoroutineExceptionHandler {
        return CoroutineExceptionHandler { _, exception ->
            _data.postValue(Resource.failure("error", 500, ""))
        }
    }

}
