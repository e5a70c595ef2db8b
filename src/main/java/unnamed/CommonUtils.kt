package unnamed

/** Helpers the Java data classes and MainActivity call. */
object CommonUtils {
    /** Null-safe equality, as Kotlin's `==`. */
    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean = first == second

    /** MainActivity's content: the settings screen. */
    @JvmField
    val mainContent: ScreenContent = SettingsContent
}
