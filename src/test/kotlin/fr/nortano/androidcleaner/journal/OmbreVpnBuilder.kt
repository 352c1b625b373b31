/*
 * Replaces VpnService.Builder under Robolectric so the journal service can start without a real
 * tun device. The address and route calls are no-ops that return the real builder for chaining.
 * establish is driven by two global switches in the companion: echec makes it throw, and
 * sansConsentement makes it return null. Otherwise it returns a read-write descriptor on an empty
 * file under target/.
 */
package fr.nortano.androidcleaner.journal

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Doublure de test du Builder de VpnService : Robolectric ne sait pas ajouter d'adresse
 * (addAddress y lève NoSuchMethodError) et n'a pas de périphérique tun. establish rend le
 * descripteur d'un fichier vide sous target/, ou ce que le test a fixé.
 */
@Implements(VpnService.Builder::class)
class OmbreVpnBuilder {
    @RealObject
    private lateinit var reel: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = reel

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = reel

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        // A set failure wins over missing consent, since it is checked first.
        echec?.let { throw it }
        if (sansConsentement) return null
        // The file is rewritten empty on each call, so nothing from an earlier run is read back.
        val tunnel = File("target/tunnel-vide").apply { parentFile.mkdirs(); writeBytes(ByteArray(0)) }
        return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /**
     * These are static and outlive a single test, so each test class must call reinitialiser
     * before use.
     */
    companion object {
        var echec: RuntimeException? = null
        var sansConsentement = false

        fun reinitialiser() {
            echec = null
            sansConsentement = false
        }
    }
}
