/*
 * Checks decode against the app's bundled list, so the expected results follow that file's rules.
 * parts gives subdomain, label, suffix, the matched rule's section and whether the suffix was
 * known.
 */
package pl.obratia.etldx

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PublicSuffixListTest {
    private val list = PublicSuffixList.parse(File("src/main/res/raw/public_suffix_list.dat").readLines().asSequence())

    private fun parts(name: String, options: Options = Options.DEFAULT) =
        list.decode(name, options)?.let { listOf(it.subdomain, it.label, it.publicSuffix, it.rule.section, it.isKnownSuffix) }

    @Test
    fun decodesByTheListsRules() {
        assertEquals(listOf("a.b", "example", "co.uk", Section.ICANN, true), parts("A.b.Example.CO.uk."))
        assertEquals(listOf(null, "x", "github.io", Section.PRIVATE, true), parts("x.github.io"))
        // With only ICANN accepted, the PRIVATE github.io rule is not consulted, so the suffix
        // shrinks to io.
        assertEquals(listOf("x", "github", "io", Section.ICANN, true), parts("x.github.io", Options(setOf(Section.ICANN))))
        assertEquals(listOf(null, "a", "b.ck", Section.ICANN, true), parts("a.b.ck"))
        assertEquals(listOf(null, "www", "ck", Section.ICANN, true), parts("www.ck"))
        assertEquals(listOf(null, null, "com", Section.ICANN, true), parts("com"))
        // An unknown suffix counts as one label under the default rule, whose section is null.
        assertEquals(listOf("a", "example", "test", null, false), parts("a.example.test"))
        assertNull(parts("example.test", Options(acceptUnknownSuffixes = false)))
    }

    @Test(expected = InvalidDomainNameException::class)
    fun refusesWhatIsNoDomainName() {
        list.decode("a..example.com")
    }
}
