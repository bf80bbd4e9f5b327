/*
 * Stand-in for Tauri's Channel: sends events back to the caller that passed "__CHANNEL__:<id>".
 */
package app.tauri.plugin

class Channel(val id: Long, private val sink: (Long, JSObject) -> Unit) {
    fun send(data: JSObject) = sink(id, data)
}
