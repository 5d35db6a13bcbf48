/*
 * Writes a DeviceInfo into a Dump as labelled fields, lists and sections in a fixed order. info
 * must be assigned before invoke. Null fields and empty collections add no lines, since Dump skips
 * them.
 */
package pl.obratia.authnkey

class DeviceInfoDumpLambda() : Function1<Dump, Unit> {

    lateinit var info: DeviceInfo

    override fun invoke(it: Dump) {
        it.list("versions", info.versions)
        it.list("extensions", info.extensions)
        it.field(info.aaguid?.let { bytes -> Aaguid(bytes) }, "aaguid")
        it.field(info.firmwareVersion, "firmwareVersion")
        it.section("options") { opts ->
            for ((key, value) in info.options) opts.field(value, key)
        }
        it.list("transports", info.transports.map { transport -> transport.value })
        it.list("pinUvAuthProtocols", info.pinUvAuthProtocols)
        it.section("algorithms") { algs ->
            for (alg in info.algorithms) {
                val type = alg.type
                val id = alg.alg?.id?.toString()
                val algName = alg.alg?.name
                val algNameFormatted = algName?.let { s -> "($s)" }
                // Null parts are dropped, so type "public-key", id 5 and name "A" give "-
                // public-key 5 (A)", while an entry with no alg gives just "- public-key".
                algs.lines.add("- " + listOfNotNull(type, id, algNameFormatted).joinToString(" "))
            }
        }
        it.field(info.uvModality, "uvModality")
        it.list("uvMethods", info.uvMethods.map { uvMethod -> uvMethod.name })
        it.field(info.maxMsgSize, "maxMsgSize")
        it.field(info.maxCredentialCountInList, "maxCredentialCountInList")
        it.field(info.maxCredentialIdLength, "maxCredentialIdLength")
        it.field(info.minPinLength, "minPINLength")
    }

}
