/*
 * Keeps one process-wide Coil ImageLoader bound to a single Api and using that Api's OkHttp
 * client. Passing a different Api shuts down the old loader and builds a new one.
 */
package com.bravano.app

import android.content.Context
import coil.ImageLoader

internal object ImageLoaders {
    private var loader: ImageLoader? = null
    private var owner: Api? = null

    fun get(context: Context, api: Api): ImageLoader = synchronized(this) {
        if (owner !== api) {
            loader?.shutdown()
            owner = api
            loader = ImageLoader.Builder(context.applicationContext)
                .okHttpClient(api.client)
                .build()
        }
        loader!!
    }
}
