package com.brivalin

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.brivalin.account.AccountFragment
import com.brivalin.orders.OrdersFragment
import com.brivalin.shared.SharedFragment
import com.brivalin.ui.home.HomeFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

/**
 * Hosts the four tabs. Each is added the first time it is shown and then switched by hide/show, so
 * it keeps its state and gets onHiddenChanged. The Orders and Account tabs are marked while
 * users/{uid} holds new_order / new_account, which those tabs clear when their view is made.
 */
class HomeActivity : AppCompatActivity() {
    private val tabIds = listOf(R.id.nav_home, R.id.nav_shared, R.id.nav_orders, R.id.nav_account)
    private var userListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)

        // After a re-creation the fragment manager already holds the tabs, with their hidden
        // states: reuse them by tag and keep the visible one.
        val tabs = listOf<Fragment>(HomeFragment(), SharedFragment(), OrdersFragment(), AccountFragment())
            .mapIndexed { i, tab -> supportFragmentManager.findFragmentByTag("tab$i") ?: tab }
        var shown = tabs.firstOrNull { it.isAdded && !it.isHidden } ?: tabs[0]
        if (!shown.isAdded) supportFragmentManager.beginTransaction().add(R.id.home_container, shown, "tab0").commit()

        nav.setOnItemSelectedListener { item ->
            val i = tabIds.indexOf(item.itemId)
            val next = tabs[i]
            if (next !== shown) supportFragmentManager.beginTransaction().hide(shown).apply {
                if (next.isAdded) show(next) else add(R.id.home_container, next, "tab$i")
            }.commit()
            shown = next
            true
        }

        FirebaseAuth.getInstance().currentUser?.let { user ->
            userListener = Firebase.firestore.collection("users").document(user.uid).addSnapshotListener { doc, _ ->
                nav.getOrCreateBadge(R.id.nav_orders).isVisible = doc?.get("new_order") != null
                nav.getOrCreateBadge(R.id.nav_account).isVisible = doc?.get("new_account") != null
                (doc?.get("whatsapp_package") as? String)?.let { HomeFragment.WHATSAPP_PACKAGE = it }
            }
        }
    }

    override fun onDestroy() {
        userListener?.remove()
        super.onDestroy()
    }
}
