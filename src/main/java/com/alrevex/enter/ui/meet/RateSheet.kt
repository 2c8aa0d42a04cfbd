/*
 * A bottom sheet whose one button sends the user to the app's store page and marks the app as
 * rated.
 */
package com.alrevex.enter.ui.meet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alrevex.enter.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Asks for a rating. Rating opens the store page, records "rated" and tells MainActivity2, so
 * that its next resume charges the connection for six hours.
 */
class RateSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.rate_sheet, container, false)
        view.findViewById<View>(R.id.btnRate).setOnClickListener { rate() }
        return view
    }

    private fun rate() {
        // The sheet works only inside MainActivity2; any other host throws here.
        val activity = requireActivity() as MainActivity2
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}"))
        try {
            // A copy aimed at the Play Store app; when it is not installed, the plain intent opens
            // in whatever handles the link, such as a browser.
            startActivity(Intent(intent).setPackage("com.android.vending"))
        } catch (e: ActivityNotFoundException) {
            startActivity(intent)
        }
        // Stored before dismissing, so the sheet is not offered again; apply writes in the
        // background.
        Utils.appRun(activity).edit().putBoolean("rated", true).apply()
        activity.isFromGooglePlay = true
        dismiss()
    }
}
