package pl.obratia.etldx

/**
 * EffectiveTld domain name
 */
data class DomainName(

    /**
     * The domain name.
     */
    val name: String,

    /**
     * If present the subdomain.
     */
    val subdomain: String?,

    /**
     * The label.
     */
    val label: String?,

    /**
     * The public suffix.
     */
    val publicSuffix: String,

    /**
     * The matching rule.
     */
    val rule: Rule,

    /**
     * True if the public suffix is a known one.
     */
    val isKnownSuffix : Boolean
)
