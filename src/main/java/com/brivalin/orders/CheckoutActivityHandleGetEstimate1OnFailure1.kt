package com.brivalin.orders

class CheckoutActivityHandleGetEstimate1OnFailure1(private val callback: CheckoutActivityHandleGetEstimate1) : Runnable {
    /**
     * Runs on the UI thread, where it hides the spinner before showing the retry message.
     */
    override fun run() {
        callback.activity.loadingDialog.hideLoadingDialog()
        callback.activity.handleShowErrorMsg(true, "Couldn't apply delivery charges. Please try again." )
    }
}
