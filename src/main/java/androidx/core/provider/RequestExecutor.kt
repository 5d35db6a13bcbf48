/*
 * Shows a chooser of accounts built from assertion responses on the credential sheet, or runs a
 * Callable and hands its result to a Consumer through a Handler; classId picks the path. The three
 * untyped fields are cast in run by classId, so they must hold matching types before run is
 * called. The account constructor fills them itself, while the no-argument form leaves them for
 * callers to set. The account path changes views, so it must run on the thread that owns them.
 */
package androidx.core.provider

import android.os.Handler
import android.view.View
import kotlinx.coroutines.CancellableContinuation
import pl.obratia.authnkey.CredentialBottomSheet.AccountAdapter
import pl.obratia.authnkey.CredentialBottomSheet.AccountInfo
import pl.obratia.authnkey.CredentialBottomSheet.State
import pl.obratia.authnkey.CredentialPickerCallback
import pl.obratia.authnkey.CredentialProviderActivity
import pl.obratia.authnkey.FidoCommands
import pl.obratia.authnkey.R

object RequestExecutor {

    /**
     * The account constructor stores the responses in mCallable, the activity in mConsumer and the
     * continuation in mHandler; run reads them back with the same mapping.
     */
    class ReplyRunnable : Runnable {
        // 0: font request reply, 1: account picker on the credential sheet
        @JvmField
        val classId: Int

        @JvmField
        var mCallable: Any? = null

        @JvmField
        var mConsumer: Any? = null

        @JvmField
        var mHandler: Any? = null

        constructor(
            responses: List<FidoCommands.GetAssertionResponse>,
            continuation: CancellableContinuation<*>,
            activity: CredentialProviderActivity
        ) {
            classId = 1
            mCallable = responses
            mConsumer = activity
            mHandler = continuation
        }

        override fun run() {
            // Every classId other than 0 takes the account path.
            if (classId != 0) {
                val responses = mCallable as List<FidoCommands.GetAssertionResponse>
                val activity = mConsumer as CredentialProviderActivity
                val accounts = ArrayList<AccountInfo>(responses.size)

                for (response in responses) {
                    val user = response.user
                    var displayName = user?.displayName
                    // Title fallback: displayName, then name, then the unknown-account string; a
                    // user with no displayName but name "ann" gets the title "ann".
                    if (user == null || displayName == null) {
                        displayName = user?.name
                        if (displayName == null) {
                            displayName = activity.getString(R.string.unknown_account)
                        }
                    }

                    var subtitle: String? = null
                    // The name becomes a subtitle only when displayName was used as the title, so
                    // it is never shown twice.
                    if (user?.displayName != null) {
                        val name = user.name
                        if (name != null) {
                            subtitle = name
                        }
                    }

                    accounts.add(AccountInfo(displayName, subtitle))
                }

                val text1 = activity.getString(R.string.choose_account)
                val bottomSheet = activity.bottomSheet
                if (bottomSheet != null) {
                    var statusText = bottomSheet.statusText
                    // If the status view does not exist yet, the text is kept in pendingStatus
                    // instead.
                    if (statusText != null) {
                        statusText.text = text1
                    } else {
                        bottomSheet.pendingStatus = text1
                    }
                }

                activity.setInstruction("")
                activity.showProgress(false)
                val sheet = activity.bottomSheet
                if (sheet != null) {
                    // The callback is set before the list check, so the sheet holds it even when
                    // the list is not built here.
                    sheet.onAccountSelected = CredentialPickerCallback(
                        responses, mHandler as CancellableContinuation<*>, activity
                    )
                }

                // the account list only exists once the sheet's views have been created
                if (sheet != null && runCatching { sheet.accountList }.isSuccess) {
                    sheet.setState(State.ACCOUNT_SELECT)
                    sheet.pinInputField.visibility = View.GONE
                    sheet.btnContinue.visibility = View.GONE
                    sheet.hideBiometricOption()
                    sheet.accountList.visibility = View.VISIBLE
                    val accountList = sheet.accountList
                    // Each row's index matches the position of its response in responses, and the
                    // click reads onAccountSelected at that moment.
                    val adapter = AccountAdapter(accounts) { index -> sheet.onAccountSelected?.invoke(index) }
                    accountList.adapter = adapter
                }
            } else {
                var result: Any? = null
                try {
                    // The Callable runs on the thread that runs this Runnable, and the post sends
                    // only the delivery to the Handler's thread.
                    result = (mCallable as java.util.concurrent.Callable<*>).call()
                } catch (e: Exception) {
                    // a failed request is delivered as a null result
                }

                (mHandler as Handler).post { (mConsumer as androidx.core.util.Consumer<Any?>).accept(result) }
            }
        }

        constructor() {
            classId = 0
        }
    }
}
