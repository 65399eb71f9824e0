/*
 * PLACEHOLDER for the sample content sites (/site/, /img/), which the "sites" branch writes for real: this one
 * handles nothing. On merging, take the sites branch's SampleSites.kt.
 */
package backend

import com.sun.net.httpserver.HttpExchange

object SampleSites {
    fun handle(ex: HttpExchange, base: String): Boolean = false
}
