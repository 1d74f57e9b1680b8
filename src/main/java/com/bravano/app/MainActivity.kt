/*
 * Hosts the app's Compose interface in one activity. The activity obtains an AppModel, hands any
 * incoming intent data to finishGoogle both at creation and on later intents, and then draws
 * SekitarApp inside SekitarTheme and LaunchFlow. SekitarApp reads vm.screen.kind to pick between a
 * tab layout (logo, support button and bottom bar) and a sub-screen layout (back button and
 * title), and routes each kind to its screen composable. BottomNavigation reports the tapped index
 * to vm.selectTab. Navigation and notices live in AppModel; the composables read that state and
 * change it only through its methods or by clearing vm.notice.
 */
package com.bravano.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The model is handed explicitly to LaunchFlow and SekitarApp, so both work on this activity's
 * instance.
 */
class MainActivity : ComponentActivity() {
    /**
     * The lazy delegate defers creation until onCreate first reads it. ViewModelProvider scoped to
     * the activity returns the same AppModel after a configuration change, so screen state
     * survives rotation.
     */
    private val model by lazy { ViewModelProvider(this)[AppModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so the top bar applies statusBarsPadding and
        // the bottom bar applies navigationBarsPadding.
        enableEdgeToEdge()
        // The launching intent's data may carry the Google sign-in callback.
        model.finishGoogle(intent.data)
        setContent {
            SekitarTheme {
                LaunchFlow(model) { SekitarApp(model) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later reads of intent see this one and not the
        // launching intent.
        setIntent(intent)
        // The data may be null when the new intent carries no URI; it is passed on unchanged.
        model.finishGoogle(intent.data)
    }
}

/**
 * Hosts the shared chrome for every screen. The local donate flag decides which overlay is shown:
 * the opening promotion or the support dialog.
 */
@Composable
fun SekitarApp(vm: AppModel = viewModel()) {
    val snackbar = remember { SnackbarHostState() }
    var donate by remember { mutableStateOf(false) }
    // The effect restarts whenever notice changes. showSnackbar suspends until the snackbar is
    // dismissed, and only then is notice cleared. If a new notice arrives mid-display, the effect
    // is cancelled and restarted, and the new text is shown. Posting the same text twice in a row
    // therefore needs the earlier clear to have run.
    LaunchedEffect(vm.notice) { vm.notice?.let { snackbar.showSnackbar(it); vm.notice = null } }
    // Tab screens show the logo and bottom bar; every other screen gets a back button.
    val root = vm.screen.kind in listOf("home", "explore", "stories", "map", "profile")
    // Enabled only off the tab screens. On a tab screen, system back falls through to the default
    // behaviour instead of calling vm.back.
    BackHandler(!root) { vm.back() }

    Scaffold(topBar = {
        Column {
            Row(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Sub-screens get a back arrow wired to the same vm.back as the system back; tab
                // screens show the logo instead.
                if (!root) IconButton(onClick = vm::back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Kembali", modifier = Modifier.size(28.dp)) } else Image(painterResource(R.drawable.brand_logo), "Logo Sekitar Pringsewu", modifier = Modifier.size(34.dp))
                Column(Modifier.weight(1f).padding(start = 9.dp)) {
                    // A blank screen title falls back by kind. For example, kind "place" with
                    // title "" shows "Detail tempat", and an unlisted kind such as "sapa" shows
                    // "Jelajah sekitar".
                    Text(if (root) "Sekitar Pringsewu" else vm.screen.title.ifBlank { when (vm.screen.kind) { "place" -> "Detail tempat"; "story" -> "Cerita warga"; "news" -> "Kabar Sekitar"; "login" -> "Selamat datang"; else -> "Jelajah sekitar" } }, style = MaterialTheme.typography.titleMedium)
                    if (root) Text("DEKAT. KENAL. JADI CERITA.", color = Muted, style = MaterialTheme.typography.labelSmall)
                }
                // Setting donate hides the promotion and opens SupportDialog in its place.
                if (root) IconButton({ donate = true }, modifier = Modifier.clip(CircleShape).background(Mist)) { Icon(Icons.Outlined.VolunteerActivism, "Dukung pembangunan") }
            }
        }
    }, bottomBar = { if (root) BottomNavigation(vm.tab, vm::selectTab) }, snackbarHost = { SnackbarHost(snackbar) }, containerColor = Color.White) { padding ->
        AnimatedContent(vm.screen, modifier = Modifier.padding(padding).fillMaxSize(), transitionSpec = { (fadeIn(tween(180)) + slideInHorizontally(tween(220)) { it / 18 }).togetherWith(fadeOut(tween(110))) }, label = "halaman") { s ->
            when (s.kind) {
                "home" -> HomeScreen(vm)
                "explore" -> ExploreScreen(vm)
                "stories", "mine", "saved" -> StoryFeed(vm)
                "map" -> MapScreen(vm)
                "profile" -> ProfileScreen(vm)
                "place" -> PlaceScreen(vm)
                "story" -> StoryScreen(vm)
                "new-place" -> NewPlaceScreen(vm)
                "edit-place" -> OwnerEditScreen(vm)
                "compose" -> ComposeStoryScreen(vm)
                "login" -> LoginScreen(vm)
                "edit-profile" -> EditProfileScreen(vm)
                "news" -> NewsScreen(vm)
                "saved-news" -> SavedNewsScreen(vm)
                "categories" -> AllCategories(vm)
                "sapa" -> SapaScreen(vm)
                else -> PlaceListScreen(vm)
            }
        }
    }
    // The promotion is hidden while the support dialog is open, so only one overlay shows at a
    // time; its saved state (the dismissal) is kept while it is hidden.
    val promotion = rememberSaveableStateHolder()
    if (!donate) promotion.SaveableStateProvider("promotion") { OpeningPromotion(vm) }
    // The dismiss callback resets donate, which brings the promotion back with its kept state.
    if (donate) SupportDialog(vm) { donate = false }
}

/**
 * labels and icons are parallel lists indexed by i. The index is compared with selected and passed
 * to onSelect, so both lists must keep the same length and order.
 */
@Composable
fun BottomNavigation(selected: Int, onSelect: (Int) -> Unit) {
    val labels = listOf("Home", "Eksplor", "Cerita", "Peta", "Profil"); val icons = listOf(Icons.Outlined.Home, Icons.Outlined.Explore, Icons.Outlined.AutoStories, Icons.Outlined.Map, Icons.Outlined.PersonOutline)
    Surface(color = Color.White, shadowElevation = 12.dp) {
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Each item animates its own colour between Green and Muted. Only the newly selected
            // item and the previous one change, so only those two animate.
            labels.forEachIndexed { i, label -> val color by animateColorAsState(if (selected == i) Green else Muted, label = "warna nav"); Tap(Modifier.weight(1f), { onSelect(i) }) { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                val active = selected == i
                // animateContentSize with a spring smooths the padding change from 12dp to 20dp
                // when an item becomes active, so the Mint pill widens instead of jumping.
                Box(Modifier.clip(RoundedCornerShape(16.dp)).background(if (active) Mint else Color.Transparent).animateContentSize(spring()).padding(horizontal = if (active) 20.dp else 12.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) { Icon(icons[i], label, tint = color, modifier = Modifier.size(23.dp)) }
                Text(label, color = color, style = MaterialTheme.typography.labelSmall)
            } } }
        }
    }
}
