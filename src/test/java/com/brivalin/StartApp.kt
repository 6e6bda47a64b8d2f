package com.brivalin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brivalin.registeration.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as its host: launches the launcher Activity with the stand-ins of
 * stubs/ in place (the courier's tariff server started on this machine unless -Dbrivalin.tariff.url names
 * one; records from -Dbrivalin.data.dir) and prints the text the screen shows. Not part of `mvn test`:
 *     mvn -q test -Dtest=StartApp [-Dbrivalin.data.dir=/path/to/data]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        if (System.getProperty("brivalin.tariff.url") == null) System.setProperty("brivalin.tariff.url", courier.Courier.start())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName} ==")
        printText(activity.window.decorView)
    }

    private fun printText(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(if (view.isClickable) "[ ${view.text} ]" else view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
