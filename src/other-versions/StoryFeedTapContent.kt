/*
 * Renders one story JSON object as a feed card with an author header, the story's first photo, a
 * like and comment count row with a bookmark icon, a shortened body and a hashtag line. The class
 * is itself a composable BoxScope lambda, so an instance can be passed wherever such content is
 * expected. Every value is read straight from the JSONObject on each composition, and the AppModel
 * supplies only its api, which goes to the main photo.
 */
package com.bravano.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Holds the story and the model and draws them when invoked as BoxScope content.
 */
internal class StoryFeedTapContent(
    private val story: JSONObject,
    private val vm: AppModel,
) : @Composable BoxScope.() -> Unit {

    @Composable
    override fun invoke(tap: BoxScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The avatar comes from the nested author object, and PersonOutline is passed to
                // Photo as its icon.
                val avatarUrl = story.obj("author").text("avatar_url")
                Photo(
                    avatarUrl,
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape),
                    Icons.Outlined.PersonOutline,
                )
                // weight(1f) gives this column all the leftover width, which pushes the MoreHoriz
                // icon to the row's end.
                Column(modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)) {
                    Text(story.obj("author").text("name"), style = MaterialTheme.typography.titleMedium)
                    // The place prefix is a fixed literal, and take(10) keeps at most the first 10
                    // characters of created_at, so a shorter value is shown whole.
                    val subtitle = "Pringsewu · " + story.text("created_at").take(10)
                    Text(subtitle, color = muted, style = MaterialTheme.typography.labelSmall)
                }
                Icon(Icons.Outlined.MoreHoriz, "Buka cerita")
            }

            // Only the first photo is used, and an empty list sends null to Photo; aspectRatio
            // 1.25 makes a 400dp-wide image 320dp tall.
            Photo(
                story.strings("photos").firstOrNull(),
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.25f),
                description = "Foto cerita",
                api = vm.api,
            )

            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // optBoolean yields false for a missing or non-boolean is_liked, so the heart
                    // then uses ink instead of green.
                    Icon(Icons.Outlined.FavoriteBorder, null, tint = if (story.optBoolean("is_liked")) green else ink)
                    Text(story.text("likes_count"), style = MaterialTheme.typography.labelLarge)
                    Icon(Icons.Outlined.ChatBubbleOutline, null)
                    Text(story.text("comments_count"), style = MaterialTheme.typography.labelLarge)
                    // The weighted spacer pushes the bookmark icon to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.Outlined.BookmarkBorder, null)
                }
                Text(story.text("body"), maxLines = 3, overflow = TextOverflow.Ellipsis)
                // Each tag gets a # prefix and a space between, so ["a","b"] becomes "#a #b", and
                // the line is left out when there are no tags.
                if (story.strings("tags").isNotEmpty()) {
                    Text(story.strings("tags").joinToString(" ") { "#$it" }, color = green, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
