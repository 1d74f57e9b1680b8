/*
 * Holds the Compose-observable state for every screen of the app and loads it from the remote API
 * through `api`. Navigation calls (`selectTab`, `open`, `back`) replace `screen` and call
 * `refresh`. `refresh` cancels any earlier load and starts `refreshJob`, which picks endpoints by
 * `screen.kind` and fills `items`, `detail`, `comments`, `categories` and the paging fields.
 * User-triggered writes go through `action`, where the `busy` flag drops new requests while one is
 * running. Sign-in state is split between the stored token in `api.tokens` and the `user` object,
 * and a 401 response clears `user`.
 */
package com.bravano.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class AppModel @JvmOverloads constructor(
    application: Application,
    val api: Api = Api(System.getProperty("bravano.api.base", BuildConfig.API_BASE_URL), TokenVault(application)),
) : AndroidViewModel(application) {
    /**
     * Set only by `nearby`. `refreshJob` reads it only for the map screen, to send latitude and
     * longitude.
     */
    internal var coordinates: Pair<Double, Double>? = null
    /**
     * The coroutine of the current screen load. `refresh` cancels it before starting another, so a
     * slow earlier response cannot overwrite state for a newer screen.
     */
    private var loadJob: Job? = null
    /**
     * The screen the last refresh was started for. When a refresh targets a screen equal to this
     * one, the old content stays visible while the new data loads, instead of being blanked.
     */
    private var loadedTarget: Screen? = null
    var screen by mutableStateOf(Screen())
        internal set
    var tab by mutableIntStateOf(0)
        private set
    /**
     * The back stack. `open` pushes the current screen, `back` pops it, and `selectTab` empties
     * it.
     */
    internal val history = mutableListOf<Screen>()
    internal val displayPrefs: SharedPreferences =
        application.getSharedPreferences("android_display", Context.MODE_PRIVATE)
    /**
     * Restored from preferences at start. If the stored text is not valid JSON, `runCatching`
     * falls back to an empty object. The home response replaces it and writes it back.
     */
    var presentation: JSONObject by mutableStateOf(
        runCatching { JSONObject(displayPrefs.getString("presentation", "{}") ?: "{}") }.getOrDefault(JSONObject())
    )
        internal set
    var weather by mutableStateOf<JSONObject?>(null)
        internal set
    var weatherLoading by mutableStateOf(false)
        internal set
    var weatherError by mutableStateOf<String?>(null)
        internal set
    var home by mutableStateOf(JSONObject())
        internal set
    var user by mutableStateOf<JSONObject?>(null)
        internal set
    var items by mutableStateOf<List<JSONObject>>(emptyList())
        internal set
    var detail by mutableStateOf(JSONObject())
        internal set
    var comments by mutableStateOf<List<JSONObject>>(emptyList())
        internal set
    var districts by mutableStateOf<List<String>>(emptyList())
        internal set
    var categories by mutableStateOf<List<JSONObject>>(emptyList())
        internal set
    var loading by mutableStateOf(false)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var notice by mutableStateOf<String?>(null)
    /**
     * The last page number loaded for the current list. `hasMore` says whether the server reports
     * pages after it.
     */
    var page by mutableIntStateOf(1)
        internal set
    var hasMore by mutableStateOf(false)
        internal set
    var query by mutableStateOf("")
    var profileTab by mutableIntStateOf(0)
        private set
    var exploreTab by mutableIntStateOf(0)

    /**
     * On start, the initial screen is loaded. If a token is stored, the signed-in user is fetched.
     * A 401 there removes the stored token. Cancellation is rethrown so that `viewModelScope`
     * shutdown is not swallowed. Any other failure leaves `user` null.
     */
    init {
        refresh()
        if (api.tokens.read() != null) viewModelScope.launch {
            try {
                user = obj(api.request("me"), "data")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e is ApiFailure && e.code == 401) api.tokens.clear()
            }
        }
    }

    var chat by mutableStateOf<List<Pair<Boolean, String>>>(emptyList())
        private set
    var suggestions by mutableStateOf<List<JSONObject>>(emptyList())
        private set

    /**
     * A second call is ignored while `weatherLoading` is true. The error is cleared before the new
     * attempt starts.
     */
    fun loadWeather(latitude: Double, longitude: Double) {
        if (weatherLoading) return
        weatherLoading = true
        weatherError = null
        viewModelScope.launch { loadWeatherJob(latitude, longitude) }
    }

    /**
     * Choosing the tab that is already selected does nothing. Otherwise `items` is emptied first,
     * so the old feed does not show under the new tab while it loads.
     */
    fun selectProfileFeed(index: Int) {
        if (profileTab != index) {
            profileTab = index
            items = emptyList()
            refresh()
        }
    }

    fun nearby(latitude: Double, longitude: Double) {
        coordinates = latitude to longitude
        refresh()
    }

    /**
     * The index maps to a root kind, for example 4 gives `Screen("profile")`. An index outside
     * 0..4 throws. Both the back stack and the search query are reset.
     */
    fun selectTab(index: Int) {
        tab = index
        history.clear()
        screen = Screen(listOf("home", "explore", "stories", "map", "profile")[index])
        query = ""
        refresh()
    }

    /**
     * The current screen is pushed before being replaced, so `back` can return to it. The query is
     * cleared so a search does not carry over to the new screen.
     */
    fun open(kind: String, key: String = "", title: String = "") {
        history += screen
        screen = Screen(kind, key, title)
        query = ""
        refresh()
    }

    /**
     * Returns false when there is nothing to go back to, so the caller can let the system handle
     * the back press.
     */
    fun back(): Boolean {
        if (history.isEmpty()) return false
        screen = history.removeAt(history.lastIndex)
        refresh()
        return true
    }

    /**
     * Returns true, and opens the login screen, when no user is signed in. Callers return early on
     * true.
     */
    fun needLogin(): Boolean {
        if (user != null) return false
        open("login")
        return true
    }

    /**
     * Turns a failure into text for the UI. A 401 also signs the user out locally. Only
     * `ApiFailure` messages are shown as they are; every other exception gets one fixed connection
     * message.
     */
    internal fun message(e: Exception): String {
        if (e is ApiFailure && e.code == 401) user = null
        return if (e is ApiFailure) e.message else "Koneksi belum lancar. Coba lagi, ya."
    }

    /**
     * With `more`, the call is skipped while a load is running or when no further page exists.
     * Without `more`, paging restarts at page 1. `loading` is set true here and cleared only by a
     * job that was not cancelled, so a cancelled earlier load cannot hide the spinner of the newer
     * one.
     */
    fun refresh(more: Boolean = false) {
        if (more && (loading || !hasMore)) return
        loadJob?.cancel()
        val target = screen
        if (!more) {
            if (loadedTarget != target) {
                items = emptyList()
                detail = JSONObject()
                comments = emptyList()
            }
            page = 1
            hasMore = false
        }
        loadedTarget = target
        error = null
        loading = true
        loadJob = viewModelScope.launch { refreshJob(more, target) }
    }

    /**
     * Only one action runs at a time. A call made while `busy` is dropped, not queued.
     */
    fun action(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch { actionJob(block) }
    }

    fun login(email: String, password: String, name: String = "", owner: Boolean = false) =
        action { loginJob(email, password, name, owner) }

    /**
     * Generates 32 random bytes as a 64-character hex verifier. It is saved with the synchronous
     * `commit` before the browser opens, so it is on disk when the redirect returns. Only the hex
     * SHA-256 of the verifier is sent as `challenge`, on the API host with its path and query
     * replaced.
     */
    fun beginGoogle(context: Context) {
        val random = ByteArray(32)
        SecureRandom().nextBytes(random)
        val verifier = random.hex()
        displayPrefs.edit().putString("google_verifier", verifier).commit()
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).hex()
        val url = Uri.parse(api.base).buildUpon()
            .encodedPath("/auth/google/android")
            .clearQuery()
            .appendQueryParameter("challenge", challenge)
            .build()
        openLink(context, url.toString())
    }

    /**
     * Each byte becomes two lowercase hex digits, for example 0x0f gives "0f" and the byte -1
     * gives "ff", so 32 bytes give 64 characters.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    fun finishGoogle(uri: Uri?) {
        if (uri?.scheme != "bravano" || uri.host != "google" || uri.path != "/complete") return
        val verifier = displayPrefs.getString("google_verifier", null) ?: return
        val code = uri.getQueryParameter("code") ?: return
        if (!Regex("[A-Za-z0-9]{64}").matches(code)) return
        action {
            val data = obj(api.request("auth/google/exchange", "POST", JSONObject().put("code", code).put("verifier", verifier).put("device_name", "Android")), "data")
            displayPrefs.edit().remove("google_verifier").apply()
            api.tokens.save(data.getString("token"))
            user = obj(data, "user")
            selectTab(4)
        }
    }

    /**
     * The local token is cleared only after the logout request returns without throwing.
     */
    fun logout() {
        action {
            api.request("auth/logout", "POST")
            api.tokens.clear()
            user = null
            selectTab(4)
            notice = "Sampai ketemu lagi!"
        }
    }

    fun favorite(slug: String) {
        if (needLogin()) return
        action {
            api.request("favorites/$slug", "PUT")
            notice = "Disimpan ke favorit."
        }
    }

    fun removeFavorite(slug: String) {
        action {
            api.request("favorites/$slug", "DELETE")
            refresh()
            notice = "Dihapus dari favorit."
        }
    }

    fun reaction(kind: String) {
        if (needLogin()) return
        action { reactionJob(kind) }
    }

    /**
     * `screen.key` is read when the action runs, not when the call is made. `onDone` runs before
     * the reload, so the caller can clear its input first.
     */
    fun comment(text: String, key: String, onDone: () -> Unit) {
        if (needLogin()) return
        action {
            api.request(
                "stories/${screen.key}/comments",
                "POST",
                JSONObject().put("body", text).put("submission_key", key),
            )
            onDone()
            refresh()
        }
    }

    /**
     * The slug and the new saved state are captured before launching. The reply is applied only if
     * the same news item is still open. A copy of `detail` is assigned because Compose state is
     * notified only when a different object is set.
     */
    fun saveNews() {
        if (needLogin()) return
        val slug = screen.key
        val active = !detail.optBoolean("is_saved")
        action {
            val response = api.request("news/$slug/save", "PUT", JSONObject().put("active", active))
            val saved = obj(response, "data")
            if (screen.kind == "news" && screen.key == slug) {
                detail = JSONObject(detail.toString()).put("is_saved", saved.optBoolean("is_saved"))
            }
        }
    }

    /**
     * The slug is captured up front, and the reload happens only if that item is still on screen.
     */
    fun commentNews(text: String, key: String, onDone: () -> Unit) {
        if (needLogin()) return
        val slug = screen.key
        action {
            api.request(
                "news/$slug/comments",
                "POST",
                JSONObject().put("body", text).put("submission_key", key),
            )
            onDone()
            if (screen.key == slug) refresh()
        }
    }

    fun deleteNewsComment(id: Int) {
        action {
            api.request("news-comments/$id", "DELETE")
            refresh()
        }
    }

    fun review(rating: Int, text: String) {
        if (needLogin()) return
        action {
            api.request("places/${screen.key}/reviews", "POST", JSONObject().put("rating", rating).put("comment", text))
            notice = "Ulasan dikirim untuk diperiksa admin."
        }
    }

    /**
     * Stories and places use different payloads. A story sends the text as `reason`; a place sends
     * the fixed reason "other" with the text as `description`.
     */
    fun report(text: String) {
        if (needLogin()) return
        action {
            val story = screen.kind == "story"
            api.request(
                if (story) "stories/${screen.key}/reports" else "places/${screen.key}/reports",
                "POST",
                if (story) JSONObject().put("reason", text) else JSONObject().put("reason", "other").put("description", text),
            )
            notice = "Laporan diterima. Terima kasih!"
        }
    }

    /**
     * After deletion, `back` returns to and reloads the previous screen, so the deleted story is
     * not left showing.
     */
    fun deleteStory() {
        action {
            api.request("stories/${screen.key}", "DELETE")
            back()
            notice = "Cerita dihapus."
        }
    }

    fun postStory(body: String, tags: String, photos: List<Uri>, submission: String) {
        action { postStoryJob(photos, body, tags, submission) }
    }

    fun saveProfile(name: String, bio: String, location: String, photo: Uri?, cover: Uri?) {
        action { saveProfileJob(name, bio, location, photo, cover) }
    }

    /**
     * Any type other than "user" or "owner" is rejected locally without a request. The returned
     * object replaces `user`.
     */
    fun changeAccountType(type: String) {
        if (type !in listOf("user", "owner")) return
        action {
            user = obj(api.request("me/account-type", "PUT", JSONObject().put("account_type", type)), "data")
            notice = if (type == "owner") "Akun Owner aktif. Tambahkan tempat dari Profil → Tempat milikku." else "Akun Pengunjung aktif. Data tempatmu tetap tersimpan."
        }
    }

    fun savePlace(name: String, categoryId: String, address: String, description: String, whatsapp: String, photo: Uri?) {
        action { savePlaceJob(photo, name, categoryId, address, description, whatsapp) }
    }

    /**
     * Sent as a multipart POST. When editing, a `_method=PUT` field asks the server to treat it as
     * an update. Field values are trimmed. Temporary JPEGs made by `PhotoUpload` are deleted in
     * `finally`, whether or not the request succeeds. After creating a place, the form's entry is
     * dropped from the back stack and the owner list is shown.
     */
    fun saveFullPlace(
        fields: Map<String, String>,
        mainPhoto: Uri?,
        gallery: List<Uri>,
        editing: Boolean,
        onSaved: () -> Unit = {},
    ) {
        action {
            val temporaryFiles = mutableListOf<File>()
            val slug = screen.key
            try {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            if (editing) body.addFormDataPart("_method", "PUT")
            fields.forEach { (key, value) -> body.addFormDataPart(key, value.trim()) }
            if (mainPhoto != null) {
                val file = PhotoUpload.prepare(getApplication(), mainPhoto)
                temporaryFiles += file
                body.addFormDataPart("main_photo", file.name, file.asRequestBody("image/jpeg".toMediaType()))
            }
            gallery.forEach { uri ->
                val file = PhotoUpload.prepare(getApplication(), uri)
                temporaryFiles += file
                body.addFormDataPart("photos[]", file.name, file.asRequestBody("image/jpeg".toMediaType()))
            }
            api.request(if (editing) "owner/places/$slug" else "owner/places", "POST", multipart = body.build())
            onSaved()
            notice = if (editing) "Perubahan tersimpan." else "Tempatmu sudah dikirim."
            if (!editing) {
                if (history.isNotEmpty()) history.removeAt(history.lastIndex)
                screen = Screen("owner", title = "Tempat milikku")
            }
            refresh()
            } finally { temporaryFiles.forEach(File::delete) }
        }
    }

    /**
     * Sends JSON with no photo. The category id is taken from the place already loaded into
     * `detail`.
     */
    fun updatePlace(name: String, address: String, description: String, whatsapp: String) {
        action {
            api.request(
                "owner/places/${screen.key}",
                "PUT",
                JSONObject()
                    .put("name", name)
                    .put("category_id", obj(detail, "category").optInt("id"))
                    .put("address", address)
                    .put("description", description)
                    .put("whatsapp", whatsapp),
            )
            notice = "Perubahan dikirim untuk diperiksa admin."
            refresh()
        }
    }

    fun deletePlace() {
        action {
            api.request("owner/places/${screen.key}", "DELETE")
            back()
            notice = "Tempat dihapus."
        }
    }

    /**
     * An empty `id` creates a product, for example at `owner/places/{key}/products`. An id such as
     * "7" posts to `.../products/7` with `_method=PUT`. The photo is prepared before the `try`, so
     * if preparing fails there is no file to delete.
     */
    fun saveProduct(id: String, name: String, price: String, description: String, active: Boolean, photo: Uri? = null, onDone: () -> Unit) {
        action {
            val path = "owner/places/${screen.key}/products${if (id.isBlank()) "" else "/$id"}"
            val temporaryPhoto = photo?.let { PhotoUpload.prepare(getApplication(), it) }
            try {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                if (id.isNotBlank()) body.addFormDataPart("_method", "PUT")
                mapOf(
                    "name" to name,
                    "price" to price,
                    "description" to description,
                    "status" to if (active) "active" else "inactive",
                ).forEach { (key, value) -> body.addFormDataPart(key, value) }
                temporaryPhoto?.let { file -> body.addFormDataPart("photo", file.name, file.asRequestBody("image/jpeg".toMediaType())) }
                api.request(path, "POST", multipart = body.build())
                onDone()
                refresh()
                notice = "Etalase diperbarui."
            } finally {
                temporaryPhoto?.delete()
            }
        }
    }

    fun deleteProduct(id: String) {
        action {
            api.request("owner/places/${screen.key}/products/$id", "DELETE")
            refresh()
            notice = "Produk dihapus."
        }
    }

    /**
     * The user's line is appended before the request, so it shows at once. If the request fails,
     * it stays without a reply. Each result is reshaped to look like a place item. For example, a
     * `detail` ending in `/places/kopi-a` gets the slug "kopi-a", and the plain `category` name is
     * wrapped in an object.
     */
    fun ask(text: String) {
        if (needLogin()) return
        action {
            chat = chat + (true to text)
            val response = api.request("sapa", "POST", JSONObject().put("message", text))
            chat = chat + (false to text(response, "message"))
            suggestions = list(response, "results").map {
                JSONObject(it.toString()).put("slug", Uri.parse(text(it, "detail")).lastPathSegment.orEmpty())
                    .put("photo_url", text(it, "photo"))
                    .put("category", JSONObject().put("name", text(it, "category")))
            }
        }
    }

    /**
     * The page asked for is one past the current page when appending, otherwise 1.
     */
    private suspend fun refreshJob(more: Boolean, target: Screen) {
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
                    // The second explore tab shows categories only. The early `return` skips
                    // paging, but `finally` still clears `loading`.
                    if (target.kind == "explore" && exploreTab == 1) {
                        categories = list(api.request("categories"), "data")
                        return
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
                    // The map asks for 50 items per page, and other lists ask for 20. Search text
                    // and category are sent only for places and the map.
                    val params = mutableMapOf("page" to "$next", "per_page" to if (target.kind == "map") "50" else "20")
                    if (target.kind in listOf("places", "map")) { params["q"] = query; params["category"] = target.key }
                    if (target.kind == "map") {
                        coordinates?.let { params["latitude"] = "${it.first}"; params["longitude"] = "${it.second}" }
                    }
                    val result = api.request(api.query(path, params))
                    items = if (more) items + list(result, "data") else list(result, "data")
                    page = next
                    // For example, `last_page` 3 with `next` 2 gives true, and with `next` 3 gives
                    // false. A missing `last_page` reads as 0, so paging stops.
                    hasMore = obj(result, "meta").optInt("last_page") > next
                }
                "profile" -> if (api.tokens.read() == null) { user = null; items = emptyList() } else {
                    if (!more) user = obj(api.request("me"), "data")
                    val path = listOf("me/stories", "favorites", "me/saved-stories")[profileTab]
                    val result = api.request(api.query(path, mapOf("page" to "$next")))
                    items = if (more) items + list(result, "data") else list(result, "data"); page = next; hasMore = obj(result, "meta").optInt("last_page") > next
                }
                "place" -> { detail = obj(api.request("places/${target.key}"), "data"); comments = list(api.request("places/${target.key}/reviews"), "data") }
                "news" -> {
                    // Comments, and their paging, are loaded only when the item reports
                    // `interactions_available`. When appending, the already loaded `detail` is
                    // reused.
                    if (!more) detail = obj(api.request("news/${target.key}"), "data")
                    if (detail.optBoolean("interactions_available")) {
                        val c = api.request("news/${target.key}/comments?page=$next")
                        comments = if (more) comments + list(c, "data") else list(c, "data"); page = next; hasMore = obj(c, "meta").optInt("last_page") > next
                    }
                }
                "story" -> { detail = obj(api.request("stories/${target.key}"), "data"); comments = list(api.request("stories/${target.key}/comments"), "data") }
                "new-place", "edit-place" -> {
                    // The new-place form refreshes the user, and the edit form loads the owner's
                    // copy of the place. Both then fetch categories and the district list for
                    // their pickers.
                    if (target.kind == "new-place") user = obj(api.request("me"), "data")
                    if (target.kind == "edit-place") detail = obj(api.request("owner/places/${target.key}"), "data")
                    categories = list(api.request("categories"), "data")
                    districts = strings(obj(api.request("config"), "data"), "districts")
                }
            }
        } catch (error: Exception) {
            // Cancellation from `refresh` or from the scope is rethrown, so it is not shown as an
            // error.
            if (error is CancellationException) throw error
            this@AppModel.error = message(error)
        } finally {
            // A job cancelled by a newer `refresh` leaves `loading` alone, because the newer job
            // owns that flag now.
            if (currentCoroutineContext().isActive) loading = false
        }
    }
}
