// A stand-in for the SDK's server, which is not available here. It speaks the JSON-RPC protocol that
// src/main/java/com/obnenor/gandalf/network/RequestsFactory.kt builds (getToken, reissueToken, getContext,
// store, verify_purchase). The example and the tests start it in-process; it also runs alone with its main().
package stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val INVALID_TOKEN = -32001
private const val APP_NOT_MANAGED = -32002
private const val INVALID_REQUEST = -32600
private const val UNKNOWN_METHOD = -32601
private const val INTERNAL_ERROR = -32603

/** Thrown by a handler to answer with a JSON-RPC error and the given HTTP status. */
private class RpcError(val status: Int, val code: Int, message: String) : Exception(message)

class StubServer(private val context: File, private val managedApps: Set<String>? = null, port: Int = 0) {
    private class Token(val app: String, var active: Boolean)

    private val gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()
    private val lock = Any()
    private val tokens = HashMap<String, Token>()
    private val records = HashMap<String, MutableList<JsonObject>>()
    private val requests = HashMap<String, MutableList<JsonObject>>()
    private val paid = HashSet<String>()

    @Volatile private var port: Int = port
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started (a port of 0 is replaced by the one the system chose). */
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer = synchronized(lock) {
        if (server != null) return this
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { exchange -> handle(exchange) }
        s.start()
        port = s.address.port
        server = s
        executor = pool
        this
    }

    fun stop() = synchronized(lock) {
        server?.stop(0)
        executor?.shutdown()
        server = null
        executor = null
    }

    fun records(model: String): List<JsonObject> = synchronized(lock) { records[model].orEmpty().map { it.deepCopy() } }

    fun requests(method: String): List<JsonObject> = synchronized(lock) { requests[method].orEmpty().map { it.deepCopy() } }

    fun markPaid(transactionId: String) = synchronized(lock) { paid.add(transactionId); Unit }

    fun expireTokens() = synchronized(lock) { tokens.values.forEach { it.active = false } }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (path.startsWith("/stub/")) control(exchange, path.removePrefix("/stub/")) else rpc(exchange)
        } catch (e: Exception) {
            send(exchange, 500, JsonObject().apply { addProperty("error", e.toString()) })
        } finally {
            exchange.close()
        }
    }

    /** The control endpoints, answered from the same state as the Kotlin API. */
    private fun control(exchange: HttpExchange, path: String) {
        val method = exchange.requestMethod
        val ok = JsonObject().apply { addProperty("ok", true) }
        when {
            method == "GET" && path.startsWith("records/") ->
                send(exchange, 200, JsonArray().apply { records(path.removePrefix("records/")).forEach { add(it) } })
            method == "GET" && path.startsWith("requests/") ->
                send(exchange, 200, JsonArray().apply { requests(path.removePrefix("requests/")).forEach { add(it) } })
            method == "POST" && path == "paid" -> {
                val id = parse(exchange)?.takeIf { it.isJsonObject }?.asJsonObject?.string("transaction_id")
                if (id == null) send(exchange, 400, JsonObject().apply { addProperty("error", "body must be {\"transaction_id\": \"...\"}") })
                else { markPaid(id); send(exchange, 200, ok) }
            }
            method == "POST" && path == "expire-tokens" -> { expireTokens(); send(exchange, 200, ok) }
            else -> send(exchange, 404, JsonObject().apply { addProperty("error", "unknown control endpoint $method /stub/$path") })
        }
    }

    private fun rpc(exchange: HttpExchange) {
        val body = parse(exchange)?.takeIf { it.isJsonObject }?.asJsonObject
        val id: JsonElement = body?.get("id") ?: JsonNull.INSTANCE
        val answer = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", id) }
        try {
            // A body that is not valid JSON, or a JSON array, is answered here with -32600, while
            // JSON-RPC 2.0 defines -32700 for unparseable JSON and accepts arrays as batch
            // requests.
            if (exchange.requestMethod != "POST" || body == null) throw RpcError(400, INVALID_REQUEST, "Invalid request: POST a JSON-RPC object")
            val method = body.string("method") ?: throw RpcError(400, INVALID_REQUEST, "Invalid request: no method")
            val params = body.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            synchronized(lock) { requests.getOrPut(method) { mutableListOf() }.add(params.deepCopy()) }
            val auth = exchange.requestHeaders.getFirst("Authorization")
            val result = when (method) {
                "getToken" -> getToken(params)
                "reissueToken" -> reissueToken(jwt(auth))
                "getContext" -> getContext(jwt(auth), params)
                "store" -> store(auth, params)
                "verify_purchase" -> verifyPurchase(auth, params)
                else -> throw RpcError(400, UNKNOWN_METHOD, "Method not found: $method")
            }
            result.entrySet().forEach { (k, v) -> answer.add(k, v) }
            send(exchange, 200, answer)
        } catch (e: RpcError) {
            answer.add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) })
            send(exchange, e.status, answer)
        }
    }

    private fun getToken(params: JsonObject): JsonObject {
        val app = params.get("application")?.takeIf { it.isJsonObject }?.asJsonObject?.string("args")
            ?: throw RpcError(400, INVALID_REQUEST, "Invalid params: application.args is required")
        return tokenAnswer(synchronized(lock) { issue(app) })
    }

    private fun reissueToken(token: String?): JsonObject = tokenAnswer(synchronized(lock) {
        val old = token?.let { tokens.remove(it) } ?: throw invalidToken()
        issue(old.app)
    })

    private fun getContext(token: String?, params: JsonObject): JsonObject {
        active(token)
        val ctx = try {
            JsonParser.parseString(context.readText()).asJsonObject
        } catch (e: Exception) {
            throw RpcError(500, INTERNAL_ERROR, "Cannot read context file $context: $e")
        }
        val blacklist = params.get("campaignTypeBlacklist")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }?.toSet().orEmpty()
        val campaigns = ctx.get("campaigns")
        if (campaigns != null && campaigns.isJsonArray) {
            val kept = JsonArray()
            campaigns.asJsonArray.filterNot { c ->
                c.isJsonObject && c.asJsonObject.string("type") in blacklist
            }.forEach { kept.add(it) }
            ctx.add("campaigns", kept)
        }
        return JsonObject().apply { add("context", ctx) }
    }

    private fun store(token: String?, params: JsonObject): JsonObject {
        active(token)
        val model = params.string("model") ?: throw RpcError(400, INVALID_REQUEST, "Invalid params: model is required")
        val objects = params.get("objects")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.takeIf { a -> a.all { it.isJsonObject } }
            ?: throw RpcError(400, INVALID_REQUEST, "Invalid params: objects must be an array of objects")
        synchronized(lock) { records.getOrPut(model) { mutableListOf() }.addAll(objects.map { it.asJsonObject.deepCopy() }) }
        return JsonObject().apply { addProperty("success", true) }
    }

    private fun verifyPurchase(token: String?, params: JsonObject): JsonObject {
        val app = active(token)
        if (managedApps != null && app !in managedApps) throw RpcError(400, APP_NOT_MANAGED, "Application not managed: $app")
        val valid = synchronized(lock) { params.string("transaction_id") in paid }
        return JsonObject().apply { addProperty("is_valid", valid) }
    }

    /** The application of an active token; an unknown or expired token is an invalid-token error. */
    private fun active(token: String?): String = synchronized(lock) {
        tokens[token]?.takeIf { it.active }?.app ?: throw invalidToken()
    }

    private fun issue(app: String): String = UUID.randomUUID().toString().also { tokens[it] = Token(app, true) }

    private fun tokenAnswer(token: String) = JsonObject().apply { addProperty("token", token) }

    private fun invalidToken() = RpcError(401, INVALID_TOKEN, "Invalid token")

    /** "JWT <token>" gives the token; a header without the prefix gives none. */
    private fun jwt(header: String?): String? = header?.takeIf { it.startsWith("JWT ") }?.removePrefix("JWT ")

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun parse(exchange: HttpExchange): JsonElement? = try {
        JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: Exception) {
        null
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** --port N (default 8080) --context FILE (default stubs/server/context.json) [--apps name1,name2] */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val port = arg("--port")?.toInt() ?: 8080
    val context = File(arg("--context") ?: "stubs/server/context.json")
    require(context.isFile) { "No context file at ${context.absolutePath}" }
    val apps = arg("--apps")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
    val server = StubServer(context, apps, port).start()
    println("Stub server listening at ${server.url} (context ${context.path}${apps?.let { ", managed apps $it" } ?: ""})")
    Thread.currentThread().join()
}
