package com.lanveza.core

import android.net.Uri

/** Unwraps Facebook's redirect links and drops tracking parameters. */
object LinkCleaner {
    private val REDIRECTS = setOf("l.facebook.com", "lm.facebook.com")

    /** An untouched link comes back as the same string. */
    fun clean(url: String): String {
        var uri = Uri.parse(url)
        // The redirect carries the real target, URL-encoded, in "u".
        if (uri.host in REDIRECTS && uri.path == "/l.php") uri = Uri.parse(uri.getQueryParameter("u") ?: return url)
        // Opaque links (mailto:, tel:) have no query parameters to read.
        if (uri.isOpaque || uri.queryParameterNames.none(::isTracking)) return uri.toString()
        val b = uri.buildUpon().clearQuery()
        for (n in uri.queryParameterNames.filterNot(::isTracking))
            for (v in uri.getQueryParameters(n)) b.appendQueryParameter(n, v)
        return b.build().toString()
    }

    private fun isTracking(name: String) = name == "fbclid" || name.startsWith("utm_")
}
