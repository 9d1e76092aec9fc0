// Stand-in for the fleet panel server, which can't be had here. Not the real panel: a small HTTP
// server on 127.0.0.1 that answers the calls the app makes, from a data file (riders with their
// code, PIN and assignments, accounts, per-company app settings), and keeps what the app sends.
package fleetpanel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class FleetPanel(dataFile: File, port: Int) {
    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val riders = data.getAsJsonArray("riders").map { it.asJsonObject }
    private val tokens = HashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every reported point, latest first. */
    val locations = CopyOnWriteArrayList<JsonObject>()

    val port: Int get() = server.address.port

    init {
        route("/api/fleet/auth") { ex ->
            val req = body(ex)
            val rider = riders.firstOrNull {
                it.str("code") == req.str("code") && it.str("pin") == req.str("pin")
            } ?: return@route 401 to mapOf("ok" to false, "error" to "Código o PIN incorrectos")
            val token = UUID.randomUUID().toString()
            tokens[token] = rider
            200 to mapOf(
                "ok" to true, "riderId" to rider.str("id"), "fullName" to rider.str("fullName"),
                "code" to rider.str("code"), "token" to token,
            )
        }
        route("/api/apk/config") { ex ->
            val company = query(ex)["company"]
            val overrides = data.getAsJsonObject("companies").getAsJsonObject(company ?: "")
            val config = data.getAsJsonObject("defaultConfig").deepCopy()
            overrides?.entrySet()?.forEach { (key, value) -> config.add(key, value) }
            200 to mapOf("ok" to true, "scope" to if (overrides != null) company else "default", "config" to config)
        }
        route("/api/fleet/assignments") { ex ->
            val rider = tokens[ex.requestHeaders.getFirst("X-Fleet-Token")]
            val items = rider?.getAsJsonArray("assignments")
            when {
                rider == null || items == null -> 401 to mapOf("ok" to false, "error" to "Token inválido")
                ex.requestMethod == "GET" -> {
                    if (query(ex)["riderId"] != rider.str("id")) return@route 401 to mapOf("ok" to false, "error" to "Token de otro motorizado")
                    200 to mapOf("ok" to true, "items" to items, "unread" to items.count { !it.asJsonObject["notified"].asBoolean })
                }
                else -> {
                    val req = body(ex)
                    val item = items.map { it.asJsonObject }.firstOrNull { it.str("id") == req.str("id") }
                    when {
                        req.str("action") != "ack" -> 400 to mapOf("ok" to false, "error" to "Acción desconocida")
                        item == null -> 404 to mapOf("ok" to false, "error" to "Asignación no encontrada")
                        else -> {
                            item.addProperty("notified", true)
                            200 to mapOf("ok" to true)
                        }
                    }
                }
            }
        }
        route("/api/fleet/location") { ex ->
            if (tokens[ex.requestHeaders.getFirst("X-Fleet-Token")] == null) {
                return@route 401 to mapOf("ok" to false, "error" to "Token inválido")
            }
            locations.add(0, body(ex))
            200 to mapOf("ok" to true)
        }
        route("/api/maps/status") {
            200 to mapOf("ok" to true, "apiReady" to false, "hint" to "Sin servicio de rutas: solo enlaces de mapas")
        }
        route("/api/maps/directions") { ex -> directions(body(ex)) }
        route("/api/auth/login") { ex ->
            val req = body(ex)
            val account = data.getAsJsonArray("accounts").map { it.asJsonObject }.firstOrNull {
                it.str("email") == req.str("email") && it.str("password") == req.str("password")
            } ?: return@route 401 to mapOf("error" to "Credenciales inválidas")
            val user = mapOf("id" to account.str("id"), "name" to account.str("name"), "email" to account.str("email"))
            200 to mapOf("token" to UUID.randomUUID().toString(), "user" to user, "approvalStatus" to account.str("approvalStatus"))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Links to the destination (coordinates, else address, else trade name); a route only between two points. */
    private fun directions(req: JsonObject): Pair<Int, Any> {
        val tradeName = req.str("tradeName")
        if (tradeName.isNullOrBlank()) return 400 to mapOf("ok" to false, "error" to "tradeName es obligatorio")
        val lat = req.num("latitude")
        val lng = req.num("longitude")
        val originLat = req.num("originLat")
        val originLng = req.num("originLng")
        val destination = if (lat != null && lng != null) "$lat,$lng" else req.str("address")?.ifBlank { null } ?: tradeName
        val origin = if (originLat != null && originLng != null) "&origin=" + enc("$originLat,$originLng") else ""
        val mode = req.str("mode") ?: "driving"
        val route = if (lat != null && lng != null && originLat != null && originLng != null) {
            val meters = distanceMeters(originLat, originLng, lat, lng)
            mapOf("distanceMeters" to meters, "distanceText" to "%.1f km".format(meters / 1000.0))
        } else null
        return 200 to mapOf(
            "ok" to true,
            "apiReady" to false,
            "mapsUrl" to "https://www.google.com/maps/search/?api=1&query=" + enc(destination),
            "directionsUrl" to "https://www.google.com/maps/dir/?api=1&destination=" + enc(destination) + origin + "&travelmode=" + enc(mode),
            "embedUrl" to "https://maps.google.com/maps?q=" + enc(destination) + "&output=embed",
            "route" to route,
        )
    }

    /** Straight-line (great-circle) distance. */
    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
        val rad = Math.PI / 180
        val h = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).pow(2)
        return (2 * 6_371_000 * asin(sqrt(h))).roundToInt()
    }

    private fun route(path: String, handle: (HttpExchange) -> Pair<Int, Any>) {
        server.createContext(path) { ex ->
            val (status, answer) = try {
                handle(ex)
            } catch (e: Exception) {
                400 to mapOf("ok" to false, "error" to e.toString())
            }
            val bytes = gson.toJson(answer).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    private fun body(ex: HttpExchange): JsonObject =
        JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }

    private fun enc(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.num(key: String): Double? = get(key)?.takeUnless { it.isJsonNull }?.asDouble
}
