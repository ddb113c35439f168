/*
 * Inflates the main screen layout and looks up its five views by id exactly once. The views are
 * handed out as typed properties, so callers need no further findViewById calls.
 */
package com.example.portscanner.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.portscanner.R

/** The view binding of layout activity_main, written by hand: there is no Android Gradle plugin here. */
class ActivityMainBinding private constructor(
    val root: View,
    val statusTextView: TextView,
    val mdnsScanButton: Button,
    val progressBar: ProgressBar,
    val progressText: TextView,
    val devicesRecyclerView: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With a null parent and no attach, layout params declared on the XML root are
            // dropped, and placing root on screen is left to the caller.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // Each lookup feeds a non-null parameter, so an id missing from the layout fails here
            // with an exception rather than later.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.statusTextView),
                root.findViewById(R.id.mdnsScanButton),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.progressText),
                root.findViewById(R.id.devicesRecyclerView)
            )
        }
    }
}
