/*
 * Arguments of the plugin's commands, filled by Invoke.parseArgs from the command's JSON.
 */
package gg.alreren.callservice

import app.tauri.plugin.Channel

class StartArgs {
    var channel: String = ""
    var muted: Boolean = false
}

class ScreenArgs {
    var url: String = ""
    var token: String = ""
    var shortSide: Int = 720
    var audio: Boolean = false
}

class UpdateArgs {
    var url: String = ""
    var sha256: String = ""
    var onProgress: Channel? = null
}
