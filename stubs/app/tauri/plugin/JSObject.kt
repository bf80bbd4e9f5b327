/*
 * Stand-in for Tauri's JSObject: a JSON object whose put takes any value.
 */
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Any?): JSObject {
        super.put(name, value)
        return this
    }

    override fun put(name: String, value: Boolean): JSObject {
        super.put(name, value)
        return this
    }
}
