/*
 * Splits a host name into subdomain, registrable label and public suffix using the Public Suffix
 * List. parse builds one RuleTrie per section, storing each rule along its labels from right to
 * left. decode normalizes the name to lowercase ASCII, and locate runs every accepted section's
 * trie, keeping the best match and turning it into the index where the suffix starts. With no
 * match, Rule.DEFAULT applies as a one-label suffix.
 */
package pl.obratia.etldx

import java.net.IDN
import pl.obratia.authnkey.CborDecoder
import pl.obratia.etldx.internal.RuleTrie

/**
 * The Public Suffix List as a rule trie for each section (null: rules outside any section).
 */
class PublicSuffixList(val tries: Map<Section?, RuleTrie>) {

    /**
     * Splits the name into subdomain, label and public suffix; null for an unknown suffix when
     * the options accept none.
     */
    fun decode(name: String, options: Options = Options.DEFAULT): DomainName? {
        val ascii = try {
            // Only one trailing dot is removed, and IDN gives Unicode labels their ASCII form;
            // STD3 rules make characters other than letters, digits and hyphens fail, e.g. an
            // underscore.
            IDN.toASCII(name.removeSuffix("."), IDN.USE_STD3_ASCII_RULES).lowercase()
        } catch (e: IllegalArgumentException) {
            throw InvalidDomainNameException(name)
        }
        // An empty name or an empty label, as in a..example.com, is refused.
        if (ascii.isEmpty() || ascii.split('.').any { it.isEmpty() }) throw InvalidDomainNameException(name)
        val located = locate(ArrayList(ascii.split('.')), options)
        // With unknown suffixes refused, a name such as example.test gives null rather than an
        // exception.
        if (!located.isKnownSuffix && !options.acceptUnknownSuffixes) return null
        val labels = located.labels as List<String>
        val boundary = located.boundary
        // For example, a.b.example.co.uk under a co.uk rule has boundary 3: subdomain a.b, label
        // example, suffix co.uk. A bare suffix such as com has boundary 0, with null subdomain and
        // label.
        return DomainName(
            ascii,
            if (boundary > 1) labels.subList(0, boundary - 1).joinToString(".") else null,
            if (boundary > 0) labels[boundary - 1] else null,
            labels.subList(boundary, labels.size).joinToString("."),
            located.rule as Rule,
            located.isKnownSuffix
        )
    }

    // The best rule of the accepted sections, or Rule.DEFAULT, and the index where the suffix starts.
    private fun locate(labels: ArrayList<String>, options: Options) = `PublicSuffixList$Located`().also {
        // Rules outside any section are always consulted; the fold feeds each trie's visit the
        // best match found so far.
        val rule = tries.filterKeys { section -> section == null || section in options.sections }.values
            .fold(null as CborDecoder?) { best, trie -> RuleTrie.visit(trie.root, labels, labels.size - 1, 0, best) }
        it.labels = labels
        it.isKnownSuffix = rule != null
        it.rule = rule?.data ?: Rule.DEFAULT
        val suffixLabels = if (rule == null) 1 else if ((rule.data as Rule).isException) rule.pos - 1 else rule.pos
        // maxOf keeps boundary at 0 when the suffix covers the whole name.
        it.boundary = maxOf(0, labels.size - suffixLabels)
    }

    companion object {

        /**
         * Reads a list in the standard format: section markers, one rule a line, `*` wildcards and
         * `!` exceptions.
         */
        fun parse(lines: Sequence<String>): PublicSuffixList {
            val tries = HashMap<Section?, RuleTrie>()
            var section: Section? = null
            for (line in lines.map { it.trim() }) {
                val marker = RuleTrie.SECTION_MARKER.find(line)
                if (marker != null) {
                    // BEGIN opens the named section and any other marker returns to null; an
                    // unknown section name makes valueOf throw.
                    section = if (marker.groupValues[1].uppercase() == "BEGIN") Section.valueOf(marker.groupValues[2].uppercase()) else null
                    continue
                }
                // The marker test has to come first, since in the list's format the section
                // markers are themselves comment lines.
                if (line.isEmpty() || line.startsWith("//")) continue
                // Only the text before the first space or tab is the rule.
                val text = line.split(' ', '\t')[0]
                val pattern = text.removePrefix("!")
                val trie = tries.getOrPut(section) { RuleTrie().also { it.root = RuleTrie.Node() } }
                var node = trie.root
                // Labels go in from the right, so co.uk is stored as uk then co and shares the uk
                // node with other rules; "*" is stored as an ordinary label.
                for (label in pattern.split('.').asReversed()) node = node.children.getOrPut(label) { RuleTrie.Node() }
                // A repeated rule in one section replaces the node's rule but still raises size.
                node.rule = Rule(pattern, section, text.startsWith("!"))
                trie.size++
            }
            return PublicSuffixList(tries)
        }
    }
}
