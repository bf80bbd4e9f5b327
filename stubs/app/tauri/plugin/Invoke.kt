/*
 * Stand-in for Tauri's Invoke: one command call with its JSON arguments. parseArgs fills a new
 * argument object's fields from those arguments; resolve and reject answer the caller once.
 */
package app.tauri.plugin

class Invoke(
    val command: String,
    private val args: JSObject,
    private val onResolve: (JSObject?) -> Unit,
    private val onReject: (String) -> Unit,
    private val channelSink: (Long, JSObject) -> Unit = { _, _ -> },
) {
    fun <T> parseArgs(cls: Class<T>): T {
        val target = cls.getDeclaredConstructor().newInstance()
        for (field in cls.declaredFields) {
            if (!args.has(field.name)) continue
            field.isAccessible = true
            val value = args.get(field.name)
            field.set(target, when (field.type) {
                String::class.java -> value as? String
                    ?: throw IllegalArgumentException("${field.name}: expected a string")
                Boolean::class.javaPrimitiveType -> args.getBoolean(field.name)
                Int::class.javaPrimitiveType -> args.getInt(field.name)
                Long::class.javaPrimitiveType -> args.getLong(field.name)
                Channel::class.java -> Channel(
                    args.getString(field.name).removePrefix("__CHANNEL__:").toLong(), channelSink,
                )
                else -> value
            })
        }
        return target
    }

    fun resolve() = onResolve(null)

    fun resolve(data: JSObject) = onResolve(data)

    fun reject(message: String) = onReject(message)
}
