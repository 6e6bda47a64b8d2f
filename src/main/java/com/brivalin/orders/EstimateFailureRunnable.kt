/*
 * Runs on the UI thread when a delivery estimate fails: it hides the loading dialog and shows a
 * retry message.
 */
package com.brivalin.orders

class EstimateFailureRunnable(private val callback: EstimateCallback) : Runnable {
    override fun run() {
        callback.activity.loadingDialog.hideLoadingDialog()
        callback.activity.handleShowErrorMsg(true, "Couldn't apply delivery charges. Please try again." )
    }
}
