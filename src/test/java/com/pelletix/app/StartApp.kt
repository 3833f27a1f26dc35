package com.pelletix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host: Robolectric builds MainActivity, with -Dopen_url=… as its extra, and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val activity = start(System.getProperty("open_url")).get()
        println("${activity.getString(R.string.app_name)}: loaded ${shadowOf(web(activity)).lastLoadedUrl}, " +
            "asked for ${shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()}")
    }
}
