/*
 * The three fields are filled from the store on create. Save writes all three back exactly as
 * typed, blanks included, and closes the screen; leaving with Back keeps the old values.
 */
package com.velvilin.sync

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/** Edits the sync server's base URL, the JWT and the breathalyzer API key kept in [TokenStore]. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val store = TokenStore(this)
        val baseUrl: EditText = findViewById(R.id.settingsBaseUrl)
        val jwt: EditText = findViewById(R.id.settingsJwt)
        val apiKey: EditText = findViewById(R.id.settingsApiKey)
        baseUrl.setText(store.baseUrl)
        jwt.setText(store.jwt)
        apiKey.setText(store.bactrackApiKey)
        // The store is only written on Save, so edits made before a rotation or Back are not
        // saved.
        findViewById<Button>(R.id.settingsSaveButton).setOnClickListener {
            store.baseUrl = baseUrl.text.toString()
            store.jwt = jwt.text.toString()
            store.bactrackApiKey = apiKey.text.toString()
            finish()
        }
    }
}
