/*
 * Asks the transport for the device's info first and only then builds the session, so attach
 * returns one with both fields set.
 */
package pl.obratia.authnkey

class CtapSession {
    lateinit var transport: FidoTransport
    var deviceInfo: DeviceInfo? = null

    companion object {
        suspend fun attach(transport: FidoTransport): CtapSession {
            val deviceInfo = CtapClient.getInfo(transport)
            val session = CtapSession()
            session.transport = transport
            session.deviceInfo = deviceInfo
            return session
        }
    }
}
