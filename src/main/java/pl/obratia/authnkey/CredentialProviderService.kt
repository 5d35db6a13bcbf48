/*
 * Answers the Credential Manager's begin calls without contacting a key. A get receives one
 * security-key entry per public-key option, a public-key create receives one create entry, and any
 * other create is refused. Each entry's PendingIntent opens CredentialProviderActivity, which
 * reads the full request from its intent. Clearing credential state succeeds at once.
 */
package pl.obratia.authnkey

import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry

// Offers the security key for each passkey request; its entries open CredentialProviderActivity.
class CredentialProviderService : androidx.credentials.provider.CredentialProviderService() {
    /**
     * FLAG_MUTABLE lets the system add the request extras that the activity reads. The request
     * code keeps PendingIntents built from the same Intent apart: get entries use their option
     * index 0, 1 and so on, and create uses -1.
     */
    private fun pendingIntent(code: Int) = PendingIntent.getActivity(this, code, Intent(this, CredentialProviderActivity::class.java),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    override fun onBeginGetCredentialRequest(request: BeginGetCredentialRequest, cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>) {
        // Options of any other type get no entry.
        val entries = request.beginGetCredentialOptions.filterIsInstance<BeginGetPublicKeyCredentialOption>().mapIndexed { i, option ->
            PublicKeyCredentialEntry.Builder(this, getString(R.string.security_key), pendingIntent(i), option)
                .setIcon(Icon.createWithResource(this, R.drawable.ic_key)).build()
        }
        callback.onResult(BeginGetCredentialResponse(entries))
    }

    override fun onBeginCreateCredentialRequest(request: BeginCreateCredentialRequest, cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>) {
        if (request is BeginCreatePublicKeyCredentialRequest) {
            // The create entry carries no per-request data; the activity finds the request in the
            // intent that launches it.
            callback.onResult(BeginCreateCredentialResponse(listOf(CreateEntry(getString(R.string.security_key), pendingIntent(-1)))))
        } else callback.onError(CreateCredentialUnsupportedException())
    }

    override fun onClearCredentialStateRequest(request: ProviderClearCredentialStateRequest, cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>) = callback.onResult(null)
}
