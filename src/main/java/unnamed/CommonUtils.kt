package unnamed

/** What MainActivity shows. */
object CommonUtils {
    /** MainActivity's content: the settings screen. */
    @JvmField
    val mainContent: ScreenContent = SettingsContent
}
