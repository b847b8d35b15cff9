package work.aasc.mobile

/**
 * One Mac found on the LAN, as pairing would reach it.
 */
data class FoundMac(val host: String, val port: Int)
