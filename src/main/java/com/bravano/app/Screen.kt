/*
 * Describes one screen; defaults to home with empty key and title.
 */
package com.bravano.app

data class Screen(val kind: String = "home", val key: String = "", val title: String = "")
