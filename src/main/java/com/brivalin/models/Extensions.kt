/*
 * Adds a debounced text listener to a TextView: each edit restarts a short timer, and only text
 * present when it finishes reaches the callback.
 */
package com.brivalin.models

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

fun TextView.afterTextChangedDelayed(afterTextChanged: (String) -> Unit) {

    this.addTextChangedListener(object : TextWatcher{

        var timer: CountDownTimer? = null

        override fun afterTextChanged(editable: Editable?) {
            timer?.cancel() // a pending timer is cancelled so only the latest change invokes the callback

            // onFinish runs about 250 ms after the latest edit; onTick does nothing.
            timer = object : CountDownTimer(250L, 500L)
            {
                override fun onFinish() {
                    // A null Editable yields the text "null" here.
                    afterTextChanged.invoke(editable.toString())
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }.start()
        }

        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

    })

}
