/*
 * Shown after signup. It greets the user by first name when a NewUser arrives in the intent. It
 * hosts a YouTube player whose full-screen changes rewrite one shared ConstraintSet on the root
 * layout. A bouncing begin button leads to HomeActivity and clears every earlier screen from the
 * task.
 */
package com.brivalin.registeration

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.brivalin.HomeActivity
import com.brivalin.R
import com.brivalin.models.NewUser
import com.brivalin.ui.home.convertDpToPixel
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class OnboardingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // personalize greetings
        val newUser = intent.getParcelableExtra<Parcelable>(SignupActivity.USER_PH) as? NewUser

        // The safe cast yields null when the extra is absent or is not a NewUser. In that case the
        // greeting keeps its layout text.
        if (newUser != null) {
            val greeting = findViewById<TextView>(R.id.subHead)
            greeting.text = "Welcome, " + newUser.firstName + "!"
        }

        // youtube player init
        val playerView = findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        // Registering the player view as an observer lets it react to this activity's lifecycle
        // events.
        lifecycle.addObserver(playerView)

        // youtube player full-screen support
        val set = ConstraintSet()
        val parent = findViewById<ConstraintLayout>(R.id.parentConstraintLayout)
        // The set is cloned once from the current layout. Both listener methods below keep
        // changing this same instance, so each transition builds on the state left by the previous
        // one.
        set.clone(parent)

        playerView.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerEnterFullScreen() {
                // Entering full screen pins all four edges of the player container to the parent
                // with zero margins, so it fills the screen.
                set.connect(R.id.linearLayout, ConstraintSet.TOP, R.id.parentConstraintLayout, ConstraintSet.TOP, 0)
                set.connect(R.id.linearLayout, ConstraintSet.BOTTOM, R.id.parentConstraintLayout, ConstraintSet.BOTTOM, 0)
                set.connect(R.id.linearLayout, ConstraintSet.START, R.id.parentConstraintLayout, ConstraintSet.START, 0)
                set.connect(R.id.linearLayout, ConstraintSet.END, R.id.parentConstraintLayout, ConstraintSet.END, 0)
                set.applyTo(parent)
            }

            override fun onYouTubePlayerExitFullScreen() {
                // The BOTTOM link added on entry must be removed here. Otherwise the container
                // would stay stretched to the parent's bottom. The other three edges are simply
                // overwritten by the next connect calls.
                set.clear(R.id.linearLayout, ConstraintSet.BOTTOM)
                // The dp margins are converted to pixels, and the result is truncated to an Int
                // because connect takes integer margins.
                set.connect(R.id.linearLayout, ConstraintSet.TOP, R.id.promoHead, ConstraintSet.BOTTOM, convertDpToPixel(8f, this@OnboardingActivity).toInt())
                set.connect(R.id.linearLayout, ConstraintSet.START, R.id.parentConstraintLayout, ConstraintSet.START, convertDpToPixel(16f, this@OnboardingActivity).toInt())
                set.connect(R.id.linearLayout, ConstraintSet.END, R.id.parentConstraintLayout, ConstraintSet.END, convertDpToPixel(16f, this@OnboardingActivity).toInt())
                set.applyTo(parent)
            }

        })

        // create multijump animation
        val beginBtn = findViewById<Button>(R.id.begin)
        val animatorSet = AnimatorSet()

        val animatorList = mutableListOf<ObjectAnimator>()
        // This button bounces downward by 6 px, whereas the sign-up button on the entry screen
        // moves upward. Each leg takes 750 ms.
        val translations = floatArrayOf(0f, 6f)
        for (translation in translations) {
            val anim = ObjectAnimator.ofFloat(beginBtn, "translationY", translation).apply {
                duration = 750
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
            animatorList.add(anim)
        }
        animatorSet.playTogether(animatorList as Collection<Animator>?)
        animatorSet.start()

        // begin button OnClick
        beginBtn.setOnClickListener {
            val intent = Intent(this, HomeActivity::class.java)
            // NEW_TASK together with CLEAR_TASK empties the back stack. As a result, back from
            // HomeActivity does not return to onboarding or to the signup screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }
}
