/*
 * Starts share flows for Facebook, Twitter and WhatsApp from an Activity. For Facebook and
 * Twitter, it asks the package manager which activities can handle the intent and targets an
 * installed app whose package name matches. Otherwise Facebook falls back to a web sharer URL, and
 * the Twitter intent is left open to any handler. WhatsApp is checked by package name, and a toast
 * appears when it is absent. urlEncode supplies the query encoding for the Twitter URL.
 */
package com.valmeren.gifclient.view.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object ShareUtils {
    fun shareFacebook(activity: Activity, text: String, url: String) {
        var sharingIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            putExtra(Intent.EXTRA_STREAM, Uri.parse(url))
        }
        val packManager = activity.packageManager
        val resolvedInfoList = packManager.queryIntentActivities(sharingIntent, 0)

        var resolved = false
        // Picks the first activity whose package name contains either Facebook package id, and
        // break stops later matches from replacing it.
        for (resolveInfo in resolvedInfoList) {
            if ((resolveInfo.activityInfo.packageName.contains("com.facebook.katana")
                            || resolveInfo.activityInfo.packageName.contains("com.facebook.lite"))) {
                val activityInfo = resolveInfo.activityInfo
                val name = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                // An explicit component makes startActivity open that Facebook activity directly
                // rather than resolving among all handlers.
                sharingIntent = sharingIntent.setComponent(name)
                resolved = true
                break
            }
        }
        // Fall back to the web sharer when no Facebook app is installed
        if (resolved) {
            activity.startActivity(sharingIntent)
        } else {
            // The url is appended to the sharer query as given, without encoding.
            activity.startActivity(
                    Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + url)))
        }
    }

    fun shareTwitter(activity: Activity, text: String, url: String, via: String, hashtags: String) {
        val builder = StringBuilder()
        builder.append("https://twitter.com/intent/tweet?text=")
        // Empty text becomes a single space, so the text parameter is always present; for example,
        // text "" yields "text=+" after encoding.
        builder.append(urlEncode(if (TextUtils.isEmpty(text)) " " else text))
        // Each optional parameter is appended only when it is non-empty, so empty values never
        // reach the URL.
        if (!TextUtils.isEmpty(url)) {
            builder.append("&url=")
            builder.append(urlEncode(url))
        }
        if (!TextUtils.isEmpty(via)) {
            builder.append("&via=")
            builder.append(urlEncode(via))
        }
        if (!TextUtils.isEmpty(hashtags)) {
            builder.append("&hashtags=")
            builder.append(urlEncode(hashtags))
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()))
        val pm = activity.packageManager
        val matches = pm.queryIntentActivities(intent, 0)
        // Prefer the Twitter app if one can handle the intent
        for (info in matches) {
            if (info.activityInfo.packageName.lowercase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName)
            }
        }
        activity.startActivity(intent)
    }

    fun shareWhatsapp(activity: Activity, text: String, url: String) {
        val pm = activity.packageManager
        try {
            val waIntent = Intent(Intent.ACTION_SEND)
            waIntent.type = "text/plain"
            // Throws NameNotFoundException when WhatsApp is not installed
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA)
            waIntent.setPackage("com.whatsapp")
            waIntent.putExtra(Intent.EXTRA_TEXT, "$text $url")
            // Even though the package is set, the intent is wrapped in a chooser titled "share".
            activity.startActivity(Intent.createChooser(waIntent, "share"))
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(activity, "whatsapp not installed", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Uses form encoding in UTF-8, so spaces become "+", and for example "#gif" becomes "%23gif".
     */
    fun urlEncode(s: String): String {
        try {
            return URLEncoder.encode(s, "UTF-8")
        } catch (wtf: UnsupportedEncodingException) {
            Log.wtf("wtf", "UTF-8 should always be supported", wtf)
            throw RuntimeException("URLEncoder.encode() failed for " + s)
        }

    }
}
