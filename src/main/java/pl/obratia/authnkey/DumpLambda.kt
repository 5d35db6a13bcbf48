/*
 * Packs several small callbacks into one Function1: classId picks the behaviour and captured
 * supplies its input. captured must hold the type that case casts to before invoke, or the cast
 * fails. The cases fill a Dump, format a collection element, encode CBOR maps or arrays, or act on
 * a PIN entered in the activity.
 */
package pl.obratia.authnkey

import kotlinx.coroutines.launch
import org.json.JSONObject

// Dispatches on classId; captured holds the value captured for the selected case.
class DumpLambda(val classId: Int) : Function1<Any?, Any?> {

    var captured: Any? = null

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            // Writes one "- item" line per captured element into the given dump, as Dump.list
            // does.
            0 -> {
                val values = captured as Collection<Any>
                p1 as Dump
                for (v in values) {
                    p1.lines.add("- $v")
                }
                return Unit
            }
            // Formats a collection element, showing a placeholder when the element is the captured
            // collection itself rather than calling its toString.
            1 -> return if (captured === p1) "(this Collection)" else p1.toString()
            2 -> {
                // Encodes a credential descriptor whose type is public-key and whose id is the
                // captured bytes.
                val credId = captured as ByteArray
                val map = p1 as CborMapEncoder
                map.to(value = "public-key", key = "type")
                map.to(value = CborMapEncoder.bytes(credId), key = "id")
                return Unit
            }
            3 -> {
                val activity = captured as CredentialProviderActivity
                val pin = p1 as String
                val session = activity.ctapSession
                // With a connected transport the PIN is used at once on the activity's scope.
                // Otherwise it is kept in pendingPin and the user is asked to connect.
                if (session != null && session.transport.isConnected) {
                    val requestObj = JSONObject(activity.requestJson!!)
                    activity.showProgress(true)
                    activity.setInstruction(activity.getString(R.string.instruction_verifying))
                    activity.setState(CredentialBottomSheet.State.PROCESSING)
                    activity.bottomSheet?.showPinInput(false)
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
                // up is always written, and uv is added only for the built-in mode.
                if (captured is FidoCommands.UvMode.BuiltIn) {
                    p1.to(value = true, key = "uv")
                }
                return Unit
            }
            5 -> {
                val algorithms = captured as ArrayList<Pair<String, Int>>
                p1 as CborArrayEncoder

                // Each pair becomes its own map, holding type and alg, inside the array.
                for ((type, alg) in algorithms) {
                    p1.map {
                        to(type, "type")
                        to(alg, "alg")
                    }
                }
                return Unit
            }
            else -> {
                // Covers every classId not listed above, copying each option in insertion order,
                // null values included.
                val options = captured as LinkedHashMap<String, Any?>
                p1 as CborMapEncoder
                for ((key, value) in options) {
                    p1.to(value, key)
                }
                return Unit
            }
        }
    }
}
