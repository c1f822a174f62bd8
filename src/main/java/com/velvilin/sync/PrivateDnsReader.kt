/*
 * Reads the two global private-DNS settings each time it is called; a setting that is not set
 * comes back null.
 */
package com.velvilin.sync

import android.content.Context
import android.provider.Settings

/** The system's private-DNS settings, as DnsIntegrityProbe reports them. */
object PrivateDnsReader {
    data class Snapshot(val mode: String?, val specifier: String?)

    fun read(context: Context): Snapshot = Snapshot(
        mode = Settings.Global.getString(context.contentResolver, "private_dns_mode"),
        specifier = Settings.Global.getString(context.contentResolver, "private_dns_specifier"),
    )
}
