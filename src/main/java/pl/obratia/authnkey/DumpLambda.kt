package pl.obratia.authnkey

import kotlinx.coroutines.launch
import org.json.JSONObject

// Dispatches on classId; f0 holds the captured value for the selected case.
class DumpLambda(val classId: Int) : Function1<Any?, Any?> {

    var f0: Any? = null

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val values = this@DumpLambda.f0 as Collection<Any>
                p1 as Dump
                for (v in values) {
                    p1.lines.add("- $v")
                }
                return Unit
            }
            // Matching the receiver itself stops a collection that contains itself from recursing
            // in toString.
            1 -> return if (this@DumpLambda.f0 === p1) {
                return "(this Collection)"
            } else {
                return p1.toString()
            }
            2 -> {
                val credId = this@DumpLambda.f0 as ByteArray
                val map = p1 as CborMapEncoder
                map.to(value = "public-key", key = "type")
                map.to(value = CborMapEncoder.bytes(credId), key = "id")
                return Unit
            }
            3 -> {
                val activity = this@DumpLambda.f0 as CredentialProviderActivity
                val pin = p1 as String
                val es256 = CredentialProviderActivity.EC2_P256_ALGORITHM_ID
                val session = activity.ctapSession
                // With a live connection the PIN is used now; otherwise it is kept in pendingPin
                // until a key connects.
                if (session != null && session.transport.isConnected) {
                    // requestJson must be set here; the !! throws if it is null.
                    val requestObj = JSONObject(activity.requestJson!!)
                    activity.showProgress(true)
                    activity.setInstruction(activity.getString(R.string.instruction_verifying))
                    activity.setState(CredentialBottomSheet.State.PROCESSING)
                    activity.bottomSheet?.showPinInput(false)
                    // Runs asynchronously, so invoke returns before authentication finishes.
                    activity.scope.launch { authenticateAndExecute(activity, requestObj, pin) }
                } else {
                    activity.pendingPin = pin
                    activity.showConnectPrompt()
                    activity.setState(CredentialBottomSheet.State.WAITING)
                    activity.bottomSheet?.showPinInput(false)
                }
                return Unit
            }
            4 -> {
                p1 as CborMapEncoder
                p1.to(value = true, key = "up")
                // "up" is always requested; "uv" only when the mode is BuiltIn.
                if (this@DumpLambda.f0 is FidoCommands.UvMode.BuiltIn) {
                    p1.to(value = true, key = "uv")
                }
                return Unit
            }
            5 -> {
                val algorithms = this@DumpLambda.f0 as ArrayList<kotlin.Pair<kotlin.String, kotlin.Int>>
                p1 as CborArrayEncoder

                for ((alg, cose) in algorithms) {
                    // Each (type, COSE id) pair becomes one map in the array, in list order.
                    p1.map {
                        to(alg, "type")
                        to(cose, "alg")
                    }
                }
                return Unit
            }
            else -> {
                val options = this@DumpLambda.f0 as LinkedHashMap<String, Any?>
                p1 as CborMapEncoder
                // LinkedHashMap keeps insertion order, so entries are encoded in that order.
                for ((key, value) in options) {
                    p1.to(value, key)
                }
                return Unit
            }
        }
    }
}
