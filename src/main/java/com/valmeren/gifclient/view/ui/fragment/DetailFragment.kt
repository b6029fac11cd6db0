/*
 * Shows one GIPHY GIF or sticker with its title in the toolbar, a row of share buttons, a
 * horizontal list of related results and an interstitial ad. Setup runs as one chain:
 * onViewCreated calls initAd, which calls initToolBar, then loadGif, initView, initSocialShare and
 * finally loadRelatedGifs. Each step relies on fields set by an earlier one, such as searchedText,
 * url and the adapters. The fragment arguments must carry "GIF" and "TITLE" strings. shareClick is
 * written by the share handlers and read in onResume to decide whether to show the ad.
 */
package com.valmeren.gifclient.view.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.valmeren.gifclient.R
import com.valmeren.gifclient.model.ShareModel
import com.valmeren.gifclient.view.ui.activity.MainActivity
import com.valmeren.gifclient.view.ui.adapter.RelatedAdapter
import com.valmeren.gifclient.view.ui.adapter.SocialShareAdapter
import com.valmeren.gifclient.view.ui.interfaces.OnGifClickListener
import com.valmeren.gifclient.view.ui.interfaces.OnSocialShareClickListener
import com.valmeren.gifclient.view.util.ShareUtils
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.api.GPHApi
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.response.ListMediaResponse
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class DetailFragment : Fragment() {

    lateinit var mInterstitialAd: InterstitialAd
    var socialShareModel: ArrayList<ShareModel> = ArrayList()
    var relatedList: ArrayList<Media> = ArrayList()
    lateinit var shareAdapter: SocialShareAdapter
    lateinit var relatedGifAdapter: RelatedAdapter
    lateinit var url: String
    /**
     * Stays -1 until some share action is tapped; onResume shows the ad only once it is
     * non-negative.
     */
    var shareClick: Int = -1
    lateinit var giphyInstance: GPHApi
    lateinit var searchedText: String
    /**
     * Created with the fragment, so the delayed ad callback runs on the looper of the thread that
     * built it.
     */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_detail, container, false)
    }

    // support-fragment 28.0.0 has no Fragment.requireView()
    private fun requireView(): View = view!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built here because loadRelatedGifs, at the end of the setup chain, needs it.
        giphyInstance = GPHApiClient(getString(R.string.giphy_key))
        val bundle = arguments
        // The title is used both as the toolbar title and as the query for related results.
        searchedText = bundle!!.getString("TITLE")
        initAd()
    }

    private fun initAd() {
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.adUnitId = getString(R.string.ad_interstial_id)
        // The first load starts before the listener is attached; after the ad is closed, the
        // listener requests a new one so a later show has an ad ready.
        requestNewInterstitial()
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                requestNewInterstitial()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // A failed load is only logged; isLoaded then stays false, so neither the delayed
                // show nor onResume displays anything.
                Log.w("AgeActivity", "onAdFailedToLoad:$errorCode")
            }
        }
        // A one-time attempt about 2 seconds after setup; if the ad has not loaded by then,
        // nothing is shown and only a log line is written. Leaving the screen sooner cancels it.
        handler.postDelayed({
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.")
            }
        }, 2000)
        initToolBar()
    }

    private fun initToolBar() {
        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.detailsToolbar))
        (activity as AppCompatActivity).supportActionBar!!.title = searchedText
        (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow behaves like the back key.
        requireView().findViewById<Toolbar>(R.id.detailsToolbar).setNavigationOnClickListener {
            (activity as AppCompatActivity).onBackPressed()
        }
        val bundle = arguments
        // The "GIF" argument is the media id that loadGif inserts into the URL.
        val gif = bundle!!.getString("GIF")
        loadGif(gif)
    }

    private fun loadGif(gif: String) {
        // initView runs before url is assigned below; the share listeners read url only when
        // tapped, which is later.
        initView()
        val requestOptions = RequestOptions()
        requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        // Kept in a field because the three social share handlers and the share button send this
        // same URL.
        url = "https://media.giphy.com/media/$gif/200_d.gif"
        Glide.with(this)
                .asGif()
                .load(url)
                .apply(requestOptions)
                .into(requireView().findViewById<ImageView>(R.id.ivGifDetail))
    }

    private fun initView() {
        // The adapter gets socialShareModel while it is still empty; initSocialShare fills it and
        // notifies.
        shareAdapter = SocialShareAdapter(socialShareModel, activity as Context, object : OnSocialShareClickListener {
            override fun onSocialIconClick(position: Int) {
                shareClick = position
                // Positions match the ids added in initSocialShare: 0, 1 and 2. Any other position
                // shares nothing but still sets shareClick.
                when (position) {
                    0 -> {
                        ShareUtils.shareWhatsapp(activity as Activity, "Share on Whatsapp", url)
                    }
                    1 -> {
                        ShareUtils.shareFacebook(activity as Activity, "Share on Facebook", url)
                    }
                    2 -> {
                        ShareUtils.shareTwitter(activity as Activity, "Share on Twitter", url, MediaType.gif.name, "#" + MediaType.gif.name)
                    }
                }
            }
        })

        // Only stickers change the heading; otherwise the text from the layout stays.
        if ((activity as MainActivity).getMediaType() == MediaType.sticker) {
            requireView().findViewById<TextView>(R.id.tvTitleRelated).text = "Related Stickers"
        }


        relatedGifAdapter = RelatedAdapter(relatedList, activity as Context, object : OnGifClickListener {
            override fun onGifClick(gifId: String, title: String) {
                // A tapped related item opens another DetailFragment with the same two argument
                // keys, so it runs this whole setup again.
                val detailFragment = DetailFragment()
                val bundle = Bundle()
                bundle.putString("GIF", gifId)
                bundle.putString("TITLE", title)
                detailFragment.arguments = bundle
                (activity as MainActivity).addFragment(R.id.flMainContainer, this@DetailFragment, detailFragment)

            }
        })

        requireView().findViewById<RecyclerView>(R.id.rvShare).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvShare).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvShare).adapter = shareAdapter

        requireView().findViewById<RecyclerView>(R.id.rvRelatedGif).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvRelatedGif).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvRelatedGif).adapter = relatedGifAdapter
        // The generic share goes through the system chooser rather than one app.
        requireView().findViewById<FloatingActionButton>(R.id.fabShare).setOnClickListener {
            // Any non-negative value lets onResume show the interstitial after sharing
            shareClick = 10
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, url)
            // Both the text and the stream extras carry the URL string.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url))
            startActivity(Intent.createChooser(sendIntent, "Share with"))
        }
        initSocialShare()
    }

    private fun initSocialShare() {
        // Each id equals the adapter position that the click handler's when branches on.
        socialShareModel.add(ShareModel(0, R.drawable.ic_whatsapp))
        socialShareModel.add(ShareModel(1, R.drawable.ic_facebook))
        socialShareModel.add(ShareModel(2, R.drawable.ic_twitter))
        // Needed because the adapter was built over the empty list.
        shareAdapter.notifyDataSetChanged()
        loadRelatedGifs(searchedText)
    }


    private fun loadRelatedGifs(input: String) {

        // Searches the title with the activity's current media type; the null arguments leave the
        // remaining search options unset.
        giphyInstance.search(input, (activity as MainActivity).getMediaType(), null, null, null, null, object : CompletionHandler<ListMediaResponse> {
            override fun onComplete(result: ListMediaResponse?, e: Throwable?) {
                // When result is null, the error e is not read and nothing is logged.
                if (result != null) {
                    if (result.data != null) {
                        // Results are appended to relatedList, which is not cleared first.
                        relatedList.addAll(result.data!!)
                        relatedGifAdapter.notifyDataSetChanged()
                    } else {
                        Log.e("giphy error", "No results found")
                    }
                }
            }
        })
    }

    private fun requestNewInterstitial() {
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on first display, but shareClick is still -1 then. For example,
        // tapping Twitter sets shareClick to 2, and returning from the share app shows the ad if
        // it has loaded.
        if (mInterstitialAd.isLoaded && shareClick >= 0)
            mInterstitialAd.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the pending delayed show, so it cannot run after this view is gone.
        handler.removeCallbacksAndMessages(null)
    }

}
