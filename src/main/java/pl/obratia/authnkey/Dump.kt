package pl.obratia.authnkey

class Dump() {

    val lines = mutableListOf<String>()

    fun field(value: Any?, label: String) {
        // A null value leaves no line at all rather than printing "null".
        if (value != null) lines.add("$label: $value")
    }

    /**
     * An empty collection writes nothing, not even the label, because section skips empty dumps.
     */
    fun list(label: String, values: Collection<Any>) = section(label) { lines ->
        values.forEach { v -> lines.lines.add("- $v") }
    }

    // Builds the section into a nested dump and adds it, indented, only when it has lines.
    fun section(label: String, build: (Dump) -> Unit) {
        val sub = Dump().also(build)
        if (sub.lines.isNotEmpty()) {
            lines.add("$label:")
            sub.lines.forEach { line -> lines.add("  $line") }
        }
    }
}
