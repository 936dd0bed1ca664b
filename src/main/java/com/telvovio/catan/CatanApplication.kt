package com.telvovio.catan

import android.app.Application

/** Owns the process-lifetime [AppContainer]; registered in the manifest. */
class CatanApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
