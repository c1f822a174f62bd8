// Starts the app in Robolectric, the Android host here (README: "Start the app"). It starts the sync
// server and key-check stand-ins from stubs/ on this machine, points the settings at them, launches
// the launcher activity from the app's own manifest the way Android does, lets it settle, prints
// what the screen shows and writes a PNG of it; then the same for SettingsActivity and
// BlowForJadeActivity. Run by `mvn test -Dtest=AppStart`, never by the test suite.
package start

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velvilin.sync.BacTrackAuth
import com.velvilin.sync.BlowForJadeActivity
import com.velvilin.sync.SettingsActivity
import com.velvilin.sync.TokenStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.KeyCheckServer
import stubs.SyncServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // The server and the store read the same property with the same default, so posts carry
        // the JWT the server expects.
        val syncServer = SyncServer(System.getProperty("velvilin.jwt", "demo-jwt")).start()
        val keyCheck = KeyCheckServer().start()
        println("Sync server stand-in: ${syncServer.baseUrl}; key-check stand-in: ${keyCheck.url}")
        TokenStore(app).apply {
            baseUrl = syncServer.baseUrl
            jwt = System.getProperty("velvilin.jwt", "demo-jwt")
            bactrackApiKey = System.getProperty("velvilin.apiKey", "demo-api-key")
        }
        BacTrackAuth.endpoint = keyCheck.url
        phoneIsReady()

        // Both !! fail if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        show("main", Robolectric.buildActivity(launcher, launch).setup().get())
        show("settings", Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
        show("blow_for_jade", Robolectric.buildActivity(BlowForJadeActivity::class.java, Intent(app, BlowForJadeActivity::class.java)).setup().get())
        // The servers stop only after every screen has been shown.
        keyCheck.stop()
        syncServer.stop()
    }

    private fun show(name: String, activity: Activity) {
        // The key check runs on a background dispatcher: keep the main looper going until it has answered.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("== ${activity.javaClass.simpleName}")
        printViews(activity.window.decorView)
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates target/screens when it does not exist.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.path}")
    }

    private fun printViews(view: View) {
        // Hidden views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        // Button and EditText are TextViews, so their branches must come before the TextView
        // branch.
        when (view) {
            is Button -> println("   [button ${if (view.isEnabled) "enabled" else "disabled"}] ${view.text}")
            is EditText -> println("   [field] ${view.hint}: ${view.text}")
            is TextView -> if (view.text.isNotEmpty()) println("   ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}

/** What a phone ready for a breath test has: permissions, Bluetooth, location and a network. */
fun phoneIsReady() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
    )
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The capabilities are attached to the current active network, the one the app sees.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
