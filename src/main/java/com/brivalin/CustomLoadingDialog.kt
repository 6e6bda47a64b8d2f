/*
 * Builds a non-cancelable dialog once, in init, from the loading layout with the given label; the
 * show and hide methods reuse that same dialog.
 */
package com.brivalin

import android.app.Activity
import android.app.AlertDialog
import android.widget.TextView

class CustomLoadingDialog(
    private val activity: Activity,
    private val labelText: String
) {
    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.loading_dialog, null)
        val textViewLabel = dialogView.findViewById<TextView>(R.id.loading_label)
        textViewLabel.text = labelText
        builder.setView(dialogView)
        // Back presses and outside taps cannot close it; only hideLoadingDialog does.
        builder.setCancelable(false)
        dialog = builder.create()
    }

    fun showLoadingDialog() {
        dialog.show()
    }

    fun hideLoadingDialog() {
        dialog.dismiss()
    }
}
