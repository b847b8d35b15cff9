/*
 * Finds hosts that advertise `_aasc._tcp.` over DNS-SD and turns them into IPv4 address and port
 * pairs. browse collects up to 16 services until its timeout fires on the main looper, stops
 * discovery and hands a snapshot to resolveAll. resolveAll resolves the services one at a time
 * through resolveOne, which uses the callback API on Android 14 and newer and resolveService below
 * that. Each level has its own timer, so a silent resolver cannot stall the chain. localIpv4
 * separately lists this device's private IPv4 addresses.
 */
package work.aasc.mobile

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Discovers candidate Macs on the LAN via NsdManager (`_aasc._tcp.`).
 */
class LanDiscovery(private val context: Context) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val main = Handler(Looper.getMainLooper())

    fun browse(timeoutMs: Long, done: (List<FoundMac>) -> Unit) {
        val found = mutableListOf<NsdServiceInfo>()
        // Set when discovery never started, so the later stop call is skipped.
        val failed = AtomicBoolean(false)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                failed.set(true)
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Cap how many services are held.
                synchronized(found) { if (found.size < 16) found.add(info) }
            }
        }
        @Suppress("DEPRECATION")
        try {
            nsd.discoverServices("_aasc._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            // In this path done runs synchronously on the caller's thread, not on the main looper.
            done(emptyList())
            return
        }
        main.postDelayed({
            if (!failed.get()) {
                try { nsd.stopServiceDiscovery(listener) } catch (e: Exception) { /* already stopped */ }
            }
            // Copies under the same lock that onServiceFound takes, because discovery callbacks
            // can still be adding entries.
            val services = synchronized(found) { found.toList() }
            resolveAll(services) { macs -> done(DiscoveryRules.keep(macs)) }
        }, timeoutMs)
    }

    private fun resolveAll(services: List<NsdServiceInfo>, done: (List<FoundMac>) -> Unit) {
        val out = mutableListOf<FoundMac>()
        // Whichever comes first, the overall timer or the end of the chain, delivers out. The
        // other call is ignored.
        val finished = AtomicBoolean(false)
        fun finish() {
            if (finished.compareAndSet(false, true)) done(out.toList())
        }
        // Safety so a stuck resolver can't hang the scan.
        main.postDelayed({ finish() }, 2500)
        var i = 0
        // Resolves strictly in sequence. For example, if the first service times out at 1500 ms,
        // the second starts then, and the 2500 ms timer delivers only the first service's result.
        fun next() {
            // Ends the chain once the overall timer has delivered, so late replies start no
            // further resolves.
            if (finished.get()) return
            if (i >= services.size) { finish(); return }
            val svc = services[i++]
            resolveOne(svc) { macs ->
                out.addAll(macs)
                next()
            }
        }
        next()
    }

    private fun resolveOne(service: NsdServiceInfo, done: (List<FoundMac>) -> Unit) {
        val finished = AtomicBoolean(false)
        var teardown: () -> Unit = {}
        fun answer(macs: List<FoundMac>) {
            if (!finished.compareAndSet(false, true)) return
            // The post runs teardown only after the assignment below has completed. A synchronous
            // registration failure therefore still reads the returned lambda rather than the
            // initial empty one.
            main.post { teardown(); done(macs) }
        }
        // Per-service cap: if no reply comes within 1500 ms, the answer is an empty list.
        main.postDelayed({ answer(emptyList()) }, 1500)
        // The returned lambda is the cleanup that answer runs after the first reply.
        teardown = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            resolveModern(service, ::answer)
        } else {
            resolveLegacy(service, ::answer)
        }
    }

    @Suppress("DEPRECATION")
    private fun resolveLegacy(service: NsdServiceInfo,
                              answer: (List<FoundMac>) -> Unit): () -> Unit {
        try {
            nsd.resolveService(service, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    answer(emptyList())
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    @Suppress("DEPRECATION")
                    val h = info.host
                    // Only an IPv4 host yields an entry. An IPv6 host gives an empty answer.
                    val macs = if (h is Inet4Address) {
                        listOfNotNull(h.hostAddress?.let { FoundMac(it, info.port) })
                    } else emptyList()
                    answer(macs)
                }
            })
        } catch (e: Exception) { answer(emptyList()) }
        // A legacy resolve has nothing to unregister.
        return {}
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun resolveModern(service: NsdServiceInfo,
                              answer: (List<FoundMac>) -> Unit): () -> Unit {
        val cb = object : NsdManager.ServiceInfoCallback {
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                answer(emptyList())
            }
            override fun onServiceUpdated(info: NsdServiceInfo) {
                val macs = info.hostAddresses
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress }
                    .map { FoundMac(it, info.port) }
                // An update with no IPv4 address is ignored. The callback stays registered until a
                // later update or the 1500 ms timeout answers.
                if (macs.isNotEmpty()) answer(macs)
            }
            override fun onServiceLost() {}
            override fun onServiceInfoCallbackUnregistered() {}
        }
        try {
            nsd.registerServiceInfoCallback(service, ContextCompat.getMainExecutor(context), cb)
        } catch (e: Exception) {
            answer(emptyList())
            return {}
        }
        return {
            try {
                nsd.unregisterServiceInfoCallback(cb)
            } catch (e: Exception) { /* gone */ }
        }
    }
}

/** Private and link-local IPv4 addresses of the up, non-loopback interfaces. */
fun localIpv4(): List<String> {
    return try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress || it.isLinkLocalAddress }
            .mapNotNull { it.hostAddress }
            .distinct()
    } catch (e: Exception) {
        // Enumeration failure yields an empty list instead of an exception.
        emptyList()
    }
}
