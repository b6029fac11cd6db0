/*
 * Shows one icon per ShareModel in a RecyclerView. Each resId drawable is loaded with Glide as a
 * bitmap with no disk caching. Taps are reported to OnSocialShareClickListener as the tapped row's
 * adapter position rather than the model's id.
 */
package com.valmeren.gifclient.view.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.valmeren.gifclient.R
import com.valmeren.gifclient.model.ShareModel
import com.valmeren.gifclient.view.ui.interfaces.OnSocialShareClickListener

class SocialShareAdapter(
        val socialShareList: ArrayList<ShareModel>,
        val context: Context,
        val listener: OnSocialShareClickListener
) : RecyclerView.Adapter<SocialShareAdapter.TrendingViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendingViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_social, parent, false)
        return TrendingViewHolder(view)
    }

    override fun getItemCount(): Int {
        return socialShareList.size
    }

    override fun onBindViewHolder(holder: TrendingViewHolder, position: Int) {
        // With NONE, Glide's disk cache is skipped, so the resource is decoded again unless it is
        // still held in memory.
        Glide.with(context).asBitmap().load(socialShareList[position].resId).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.ivSocialIcon)
        // The position is read when tapped, so it follows moves after binding; only the index is
        // passed, not the ShareModel or its id.
        holder.ivSocialIcon.setOnClickListener { listener.onSocialIconClick(holder.adapterPosition) }
    }

    /**
     * Holds the single icon view found once when the row is created.
     */
    class TrendingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivSocialIcon: ImageView = view.findViewById(R.id.ivSocialIcon)
    }
}
