package work.aasc.mobile

/**
 * How long the LAN is browsed, and which of the Macs found pairing can use.
 */
object DiscoveryRules {
    const val BROWSE_DEFAULT_MS = 3_000L
    const val BROWSE_MIN_MS = 500L
    const val BROWSE_MAX_MS = 10_000L

    // The page's timeout, held within bounds; none gives the default.
    fun browseMs(requested: Int?): Long =
        requested?.toLong()?.coerceIn(BROWSE_MIN_MS, BROWSE_MAX_MS) ?: BROWSE_DEFAULT_MS

    // Pairable hosts with a real port, each host and port once, in the order found.
    fun keep(found: List<FoundMac>): List<FoundMac> =
        found.filter { ShellRules.isPairableHost(it.host) && it.port in 1..65535 }.distinct()
}
