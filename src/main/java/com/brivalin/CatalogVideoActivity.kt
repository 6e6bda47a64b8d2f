/*
 * Plays one video. onCreate reads the id from the launching intent and ties the player view to the
 * activity's lifecycle. The id is loaded only from the onReady callback, because the player object
 * exists only once the embedded player has started.
 */
package com.brivalin

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brivalin.ui.home.HomeFragment
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Plays the YouTube video whose id arrives under HomeFragment.MENU_ITEM (VideoHelpRow).
 */
class CatalogVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_video)

        // A missing extra becomes an empty id, which is passed on unchecked.
        val videoID = intent.getStringExtra(HomeFragment.MENU_ITEM) ?: ""
        val playerView = findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        // The player follows this activity's lifecycle and is released with it.
        lifecycle.addObserver(playerView)
        playerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayer.loadVideo(videoID, 0f)
            }
        })
    }
}
