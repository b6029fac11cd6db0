/*
 * Binds related Giphy Media items to rows inflated from row_related. Each row gets its animated
 * GIF, loaded by Glide from a media URL built from the id, and the item's title. Taps on the card
 * go to OnGifClickListener with an id and a title.
 */
package com.valmeren.gifclient.view.ui.adapter

import android.content.Context
import android.support.design.card.MaterialCardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.valmeren.gifclient.R
import com.valmeren.gifclient.view.ui.interfaces.OnGifClickListener
import com.giphy.sdk.core.models.Media

/**
 * trendingList is held by reference, so changes to it appear only after the adapter is notified.
 */
class RelatedAdapter(val trendingList: ArrayList<Media>, val context: Context, val listener: OnGifClickListener) : RecyclerView.Adapter<RelatedAdapter.TrendingViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendingViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_related, parent, false)
        return TrendingViewHolder(view)
    }

    override fun getItemCount(): Int {
        return trendingList.size
    }

    override fun onBindViewHolder(holder: TrendingViewHolder, position: Int) {
        // RESOURCE caching stores the decoded GIF on disk, so a revisited row can skip the
        // download.
        Glide.with(context).asGif().load("https://media.giphy.com/media/${trendingList[position].id}/200_d.gif")
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(holder.ivGif)
        holder.tvTitle.text = trendingList[position].title
        // The id comes from the adapter position at tap time, while the title comes from the
        // position passed to this bind.
        holder.cvGif.setOnClickListener { listener.onGifClick(trendingList[holder.adapterPosition].id, trendingList[position].title) }
    }

    /**
     * Looks up the image, title and card views once per holder for reuse across binds.
     */
    class TrendingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivGif: ImageView = view.findViewById(R.id.ivGif)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val cvGif: MaterialCardView = view.findViewById(R.id.cvGif)
    }
}
