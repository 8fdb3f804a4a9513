/*
 * Gates the SDK's diagnostic messages behind one process-wide switch, writing them to Android's
 * verbose log only after setLogVisible(true); the two helpers emit fixed hints through that gate.
 */
package com.bralario.core

import android.util.Log

class BralaRioLog {

    companion object{

        /**
         * Starts false, so v drops every message until setLogVisible(true) is called.
         */
        private var isLog = false

        internal fun v(msg: String) {

            if (isLog)
                Log.v("BralaRio SDK ::", msg)
        }

        fun setLogVisible(visible : Boolean){
            isLog = visible
        }

        internal fun needInit() {
            v("BralaRio Pay is not initialized yet. Call BralaRio.init()")
        }

        internal fun needContext() {
            v("Make sure the 'content' is an Activity")
        }

    }
}
