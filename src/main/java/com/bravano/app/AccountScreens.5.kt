package com.bravano.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun getStoryBody(bodyState: MutableState<String>): String = bodyState.value

private fun setStoryBody(bodyState: MutableState<String>, s: String) {
    bodyState.value = s
}

private fun getStoryTags(tagsState: MutableState<String>): String = tagsState.value

private fun setStoryTags(tagsState: MutableState<String>, s: String) {
    tagsState.value = s
}

private fun getStoryPhotos(photosState: MutableState<List<Uri>>): List<Uri> = photosState.value

private fun setStoryPhotos(photosState: MutableState<List<Uri>>, list: List<Uri>) {
    photosState.value = list
}

private fun postStoryFromState(
    vm: AppModel,
    key: String,
    bodyState: MutableState<String>,
    tagsState: MutableState<String>,
    photosState: MutableState<List<Uri>>,
) {
    // States are read once, when called, so edits made after posting do not change this post.
    vm.postStory(getStoryBody(bodyState), getStoryTags(tagsState), getStoryPhotos(photosState), key)
}

@Composable
fun NewPlaceScreen(vm: AppModel) {
    // imePadding sits inside verticalScroll, so the keyboard height is added to the scrolled
    // content and lower fields can still be scrolled above it; the 22dp padding scrolls with the
    // form.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FullPlaceForm(vm)
    }
}
