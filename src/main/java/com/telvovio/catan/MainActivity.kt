/*
 * Hosts the Compose UI and ties the shared container's music and sound effects to the activity
 * lifecycle. Music follows the app into the foreground and background on start and stop, and the
 * sound pool is set up on each create. Both are released only when the activity is finishing, not
 * when it is recreated.
 */
package com.telvovio.catan

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.telvovio.catan.ui.theme.CatanTheme

class MainActivity : AppCompatActivity() {

    /**
     * Lazy, so the application is read only after the activity is attached to it.
     */
    internal val container: AppContainer by lazy {
        (application as CatanApplication).container
    }

    override fun onStart() {
        super.onStart()
        container.backgroundMusic.onAppForeground()
    }

    override fun onStop() {
        super.onStop()
        container.backgroundMusic.onAppBackground()
    }

    override fun onDestroy() {
        if (isFinishing) {
            container.backgroundMusic.release()
            container.soundEffects.release()
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A reopened app gets back the sound effects the last finished activity released.
        container.soundEffects.initPool()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.parseColor("#261810"))
        )
        setContent {
            CatanTheme {
                MainContent(this@MainActivity)
            }
        }
    }

}
