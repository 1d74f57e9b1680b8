package com.bravano.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppModel : ViewModel() {
    val api = Api(context)
    private val displayPrefs = context.getSharedPreferences("presentation", 0)

    fun refresh(more: Boolean, target: Screen) {
        viewModelScope.launch {
            // Loading more asks for the page after the last one loaded; any other refresh starts
            // again at page 1.
            val next = if (more) page + 1 else 1
            try {
                when (target.kind) {
                    "home" -> {
                        home = obj(api.request("home"), "data")
                        categories = list(home, "categories")
                        home.optJSONObject("presentation")?.let {
                            presentation = it
                            displayPrefs.edit().putString("presentation", it.toString()).apply()
                        }
                    }
                    "categories" -> categories = list(api.request("categories"), "data")
                    "places", "map", "stories", "favorites", "explore", "mine", "owner", "saved", "saved-news" -> {
                        // Explore tab 1 shows categories only, so it returns early and leaves
                        // items, page and hasMore as they were.
                        if (target.kind == "explore" && exploreTab == 1) {
                            categories = list(api.request("categories"), "data")
                            return@launch
                        }
                        val path = when (target.kind) {
                            "stories" -> "stories"
                            "favorites" -> "favorites"
                            "explore" -> "news"
                            "mine" -> "me/stories"
                            "owner" -> "owner/places"
                            "saved" -> "me/saved-stories"
                            "saved-news" -> "me/saved-news"
                            else -> "places"
                        }
                        // The map asks for 50 items per page and the lists ask for 20.
                        val params = mutableMapOf("page" to "$next", "per_page" to if (target.kind == "map") "50" else "20")
                        if (target.kind in listOf("places", "map")) { params["q"] = query; params["category"] = target.key }
                        if (target.kind == "map") {
                            coordinates?.let { params["latitude"] = "${it.first}"; params["longitude"] = "${it.second}" }
                        }
                        val result = api.request(api.query(path, params))
                        items = if (more) items + list(result, "data") else list(result, "data")
                        page = next
                        // More pages remain only while last_page is above the page just loaded;
                        // last_page 3 after page 3 gives false, and a missing meta gives 0, so
                        // false.
                        hasMore = obj(result, "meta").optInt("last_page") > next
                    }
                    "profile" -> if (api.tokens.read() == null) { user = null; items = emptyList() } else {
                        if (!more) user = obj(api.request("me"), "data")
                        // profileTab must be 0 to 2; any other index throws and ends up as the
                        // error message.
                        val path = listOf("me/stories", "favorites", "me/saved-stories")[profileTab]
                        val result = api.request(api.query(path, mapOf("page" to "$next")))
                        items = if (more) items + list(result, "data") else list(result, "data"); page = next; hasMore = obj(result, "meta").optInt("last_page") > next
                    }
                    "place" -> { detail = obj(api.request("places/${target.key}"), "data"); comments = list(api.request("places/${target.key}/reviews"), "data") }
                    "news" -> {
                        if (!more) detail = obj(api.request("news/${target.key}"), "data")
                        // When loading more, this check reads the detail kept from the first page,
                        // since detail is only fetched when more is false.
                        if (detail.optBoolean("interactions_available")) {
                            val c = api.request("news/${target.key}/comments?page=$next")
                            comments = if (more) comments + list(c, "data") else list(c, "data"); page = next; hasMore = obj(c, "meta").optInt("last_page") > next
                        }
                    }
                    "story" -> { detail = obj(api.request("stories/${target.key}"), "data"); comments = list(api.request("stories/${target.key}/comments"), "data") }
                    "new-place", "edit-place" -> {
                        if (target.kind == "new-place") user = obj(api.request("me"), "data")
                        if (target.kind == "edit-place") detail = obj(api.request("owner/places/${target.key}"), "data")
                        categories = list(api.request("categories"), "data")
                        districts = strings(obj(api.request("config"), "data"), "districts")
                    }
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so a cancelled refresh ends quietly instead of showing
                // up as an error message.
                if (error is CancellationException) throw error
                this@AppModel.error = message(error)
            } finally {
                // A cancelled job leaves the loading flag alone; only a run that is still active
                // clears it.
                if (currentCoroutineContext().isActive) loading = false
            }
        }
    }

}
