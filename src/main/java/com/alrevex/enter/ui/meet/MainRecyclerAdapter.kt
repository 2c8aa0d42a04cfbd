/*
 * Binds the side sheet's rows straight from MainActivity2's view model, which owns the server list
 * and the delays, so the adapter keeps only a running flag and must be notified after those
 * change. A tapped row saves its server as the selection, then hands the connection to the
 * activity.
 */
package com.alrevex.enter.ui.meet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alrevex.enter.R
import com.alrevex.enter.databinding.ItemRecyclerMainBinding
import com.alrevex.enter.util.MmkvManager
import com.murgupluoglu.flagkit.FlagKit

/** The side sheet's server rows: flag, remarks and last delay. A tap connects to that server. */
class MainRecyclerAdapter(private val activity: MainActivity2) : RecyclerView.Adapter<MainRecyclerAdapter.MainViewHolder>() {
    /**
     * Set from outside; a tap passes it unchanged to connectToBestServer.
     */
    var isRunning = false

    override fun getItemCount() = activity.mainViewModel.serversCache.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        return MainViewHolder(ItemRecyclerMainBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        val server = activity.mainViewModel.serversCache[position]
        val remarks = server.config.remarks
        holder.binding.textRemarks.text = remarks
        if (remarks.contains("Smart")) {
            holder.binding.imageFlag.setImageResource(R.drawable.ic_xray_speed2)
        } else {
            // Any other remark goes through the activity's country code to a FlagKit resource.
            holder.binding.imageFlag.setImageResource(FlagKit.getResId(activity, "${activity.getCountryCode(remarks)}"))
        }
        val delay = activity.mainViewModel.serverDelays[server.guid]
        // No entry yet shows nothing, 120 gives "120 ms", and 0 or -1 gives the failure text.
        holder.binding.textPing.text = when {
            delay == null -> ""
            delay > 0 -> "$delay ms"
            else -> activity.getString(R.string.ping_failed)
        }
        holder.itemView.setOnClickListener {
            MmkvManager.setSelectServer(server.guid)
            activity.isSmartLocation = false
            // bindingAdapterPosition rather than the bound position, so a row that moved since
            // binding still marks the right server.
            activity.setActiveServer(holder.bindingAdapterPosition)
            activity.hideSideSheet(true)
            // Runs last, after the selection is stored and the sheet is closed.
            activity.connectToBestServer(true, isRunning)
        }
    }

    class MainViewHolder(val binding: ItemRecyclerMainBinding) : RecyclerView.ViewHolder(binding.root)
}
