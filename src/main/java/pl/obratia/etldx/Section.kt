/*
 * The two sections a list rule can belong to, with ALL accepting both.
 */
package pl.obratia.etldx

/**
 * Sections of the Public Suffix List.
 */
enum class Section {
    ICANN, PRIVATE;

    companion object {
        val ALL = setOf(ICANN, PRIVATE)
    }
}
