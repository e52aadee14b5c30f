// Stand-in for the company's servers (203.0.113.10 and 203.0.113.13), which can't be had here.
// It answers the four calls that the app makes from the data file beside it, ewe-data.txt.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class EweServer {
    private val records = File("stubs/server/ewe-data.txt").readLines().map { it.trim().split(Regex("\\s+")) }.filter { it[0] != "" && !it[0].startsWith("#") }
    private val steps = HashMap<String, Int>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // host:port for the app's ewe.mainHost and ewe.deviceHost settings
    val address get() = "127.0.0.1:" + http.address.port

    init {
        http.createContext("/") { exchange ->
            // the app writes //EweMobile, which a URI reads as a host: take the path from the raw request
            val path = exchange.requestURI.toString().substringBefore('?').replace(Regex("/+"), "/")
            val query = exchange.requestURI.rawQuery ?: exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = query.split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            when (path) {
                "/office/InstallationTechnicianl/loginTechnicial" -> login(exchange, params)
                "/Mobile/api/Device/v1/SearchDevice" -> searchDevice(exchange, params)
                "/EweMobile/api/car/v1/GetCarInfoByDevice" -> carInfo(exchange, params)
                "/EWEMobileService/api/car/v1/CarWeight" -> carWeight(exchange, params)
                else -> send(exchange, 404, "{}")
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun records(kind: String) = records.filter { it[0] == kind }

    // technician <user_id> <username> <password>
    private fun login(exchange: HttpExchange, params: Map<String, String>) {
        val technician = records("technician").find { it[2] == params["username"] && it[3] == params["password"] }
        send(exchange, 200, "{\"user_id\":${technician?.get(1) ?: 0},\"user_pass\":\"${technician?.get(3) ?: ""}\"}")
    }

    // device <DeviceID> <DeviceName> <IMEI> <DriverName> <PlateNumber> <GroupID> <Weight> <WeightVolt>
    private fun searchDevice(exchange: HttpExchange, params: Map<String, String>) {
        if (params["password"] != records("api").first()[1]) return send(exchange, 401, "{}")
        val device = records("device").find { it[2].equals(params["DeviceName"], ignoreCase = true) }
            ?: return send(exchange, 404, "{}")
        send(exchange, 200, "{\"DeviceID\":${device[1]},\"DeviceName\":\"${device[2]}\",\"DeviceIMEI\":\"${device[3]}\"," +
                "\"DriverName\":\"${device[4]}\",\"PlateNumber\":\"${device[5]}\"}")
    }

    // track <DeviceID> <Latitude> <Longitude> <Ignition> <Speed> <Satellites> <minutes since the fix>;
    // each call answers the device's next position, as a JSON string holding an array of one object
    private fun carInfo(exchange: HttpExchange, params: Map<String, String>) {
        val device = records("device").find { it[1] == params["DeviceID"] } ?: return send(exchange, 404, "{}")
        val track = records("track").filter { it[1] == device[1] }
        val step = steps.getOrDefault(device[1], 0)
        steps[device[1]] = step + 1
        val point = track[step % track.size]
        val minutes = point[7].toLong()
        val time = LocalDateTime.now().minusMinutes(minutes)
        val car = "[{\"DeviceID\":${device[1]},\"Latitude\":${point[2]},\"Longitude\":${point[3]}," +
                "\"GPSDate\":\"${time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}\"," +
                "\"GPSDateWithSecond\":\"${time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}\"," +
                "\"Ignition\":${point[4]},\"IsOnLine\":${minutes < 10},\"Satellite\":${point[6]},\"Speed\":${point[5]}," +
                "\"DeviceName\":\"${device[2]}\",\"PlateNumber\":\"${device[5]}\",\"GroupID\":${device[6]}," +
                "\"LastUpdatesInMinuts\":$minutes,\"DriverName\":\"${device[4]}\"}]"
        send(exchange, 200, "\"" + car.replace("\"", "\\\"") + "\"")
    }

    private fun carWeight(exchange: HttpExchange, params: Map<String, String>) {
        val device = records("device").find { it[1] == params["DeviceID"] && it[3] == params["Imei"] }
            ?: return send(exchange, 404, "{}")
        send(exchange, 200, "{\"Weight\":${device[7]},\"WeightVolt\":${device[8]}}")
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
