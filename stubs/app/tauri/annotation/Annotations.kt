/*
 * Stand-in for Tauri's Android annotations (not served by any registry here): markers only, read
 * by the host stand-in in app.tauri.plugin.
 */
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TauriPlugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Command

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityCallback
