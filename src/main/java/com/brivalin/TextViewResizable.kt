package com.brivalin

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Cuts the text of tv to maxLine lines ending in the tappable expandText ("... See More"), which
 * shows the whole text ending in a tappable " See Less" that cuts it again. viewMore true starts
 * cut, false starts whole. A text of maxLine lines or fewer is left as it is.
 */
fun makeTextViewResizable(tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean) {
    val fullText = tv.text
    tv.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            tv.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val layout = tv.layout
            if (layout == null || maxLine < 1 || tv.lineCount <= maxLine) return

            val cutEnd = (layout.getLineEnd(maxLine - 1) - expandText.length).coerceIn(0, fullText.length)
            val cut = SpannableStringBuilder(fullText.subSequence(0, cutEnd))
            val whole = SpannableStringBuilder(fullText)

            fun show(more: Boolean) {
                tv.maxLines = if (more) maxLine else Int.MAX_VALUE
                tv.text = if (more) cut else whole
            }

            fun appendLink(text: SpannableStringBuilder, link: String, more: Boolean) {
                val start = text.length
                text.append(link)
                text.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        show(more)
                    }
                }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            appendLink(cut, expandText, false)
            appendLink(whole, " See Less", true)
            tv.movementMethod = LinkMovementMethod.getInstance()
            show(viewMore)
        }
    })
}
