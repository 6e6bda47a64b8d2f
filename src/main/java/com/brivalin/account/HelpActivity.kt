/*
 * Offers support contact options and a list of help videos. One click listener opens a WhatsApp
 * chat link and the other opens an email chooser. For a signed-in user, the help_videos Firestore
 * collection is loaded into a Groupie adapter of VideoHelpRow items.
 */
package com.brivalin.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivalin.R
import com.brivalin.ui.home.HomeFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import java.net.URLEncoder

class HelpActivity : AppCompatActivity() {
    var adapter = GroupAdapter<GroupieViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        supportActionBar!!.title = "Help"

        findViewById<ConstraintLayout>(R.id.whatsapp).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // URLEncoder.encode with a charset name declares a checked encoding exception; the
            // catch absorbs that and any failure to start the activity.
            try {
                val url =
                    "https://api.whatsapp.com/send?phone=" + "+15550100000" + "&text=" + URLEncoder.encode(
                        "",
                        "UTF-8"
                    )
                // Restricting the intent to the WhatsApp package means resolveActivity finds a
                // handler only when that app is installed; otherwise the tap does nothing and
                // shows no message.
                intent.setPackage(HomeFragment.WHATSAPP_PACKAGE)
                intent.data = Uri.parse(url)
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<ConstraintLayout>(R.id.email).setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@support.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Help")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            startActivity(Intent.createChooser(intent, "Send Email"))
        }

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user != null) {
            val helpVideos = Firebase.firestore.collection("help_videos")
            helpVideos.get().addOnSuccessListener { docs ->
                if (!docs.isEmpty) {
                    for (d in docs) {
                        val videoId = d.get("id") as? String
                        val videoThumb = d.get("thumb") as? String
                        val videoTitle = d.get("title") as? String
                        // as? yields null for missing or non-string fields, so a document lacking
                        // any of id, thumb or title, or holding an empty one, is skipped.
                        if (!videoId.isNullOrEmpty() && !videoThumb.isNullOrEmpty() && !videoTitle.isNullOrEmpty()) {
                            adapter.add(VideoHelpRow(videoId, videoThumb, videoTitle))
                        }
                    }
                    // The adapter is attached only after a non-empty result, so an empty
                    // collection or a failed query leaves the list without an adapter.
                    findViewById<RecyclerView>(R.id.recyclerViewHelp).adapter = adapter
                }
            }
        }
    }
}
