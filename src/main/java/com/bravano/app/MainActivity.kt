package com.bravano.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the provider is first used in onCreate, not during construction.
     */
    private val model by lazy { ViewModelProvider(this)[AppModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        // Without this, later reads of intent would still return the original launch intent
        // instead of this callback.
        setIntent(intent)
        model.finishGoogle(intent.data)
    }
}
