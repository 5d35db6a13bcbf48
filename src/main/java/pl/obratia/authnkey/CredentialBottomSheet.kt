/*
 * Bottom-anchored dialog that CredentialProviderActivity drives through a request. The activity
 * changes it with setState, showPinInput and hideBiometricOption and writes status and instruction
 * text into its views. onCreate binds those views and sends both buttons into one DumpLambda(3)
 * action bound to the activity. The lateinit views are set only in onCreate, so any call that
 * touches them needs show() first.
 */
package pl.obratia.authnkey

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

// The sheet over the caller: status, instruction, progress, PIN entry and the account list. Its views exist once shown.
class CredentialBottomSheet(val activity: CredentialProviderActivity) : Dialog(activity) {
    enum class State { WAITING, PIN, PROCESSING, ACCOUNT_SELECT }

    class AccountInfo(val title: String, val subtitle: String?)

    class AccountAdapter(val accounts: List<AccountInfo>, val onClick: (Int) -> Unit) : BaseAdapter() {
        override fun getCount() = accounts.size
        override fun getItem(position: Int) = accounts[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * A reused row gets a fresh click listener, so it reports its current position rather than
         * the one it was created for.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            (convertView ?: View.inflate(parent.context, android.R.layout.simple_list_item_2, null)).apply {
                requireViewById<TextView>(android.R.id.text1).text = accounts[position].title
                requireViewById<TextView>(android.R.id.text2).text = accounts[position].subtitle
                setOnClickListener { onClick(position) }
            }
    }

    var currentState = State.WAITING
    var statusText: TextView? = null
    /**
     * Status text given before the views exist; onCreate copies it into statusText.
     */
    var pendingStatus: String? = null
    var instructionText: TextView? = null
    var progress: ProgressBar? = null
    var onAccountSelected: ((Int) -> Unit)? = null
    lateinit var accountList: ListView
    lateinit var pinInputField: EditText
    lateinit var btnContinue: Button
    lateinit var btnBiometric: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet)
        window?.setGravity(Gravity.BOTTOM)
        statusText = requireViewById<TextView>(R.id.status_text).also { it.text = pendingStatus }
        instructionText = requireViewById(R.id.instruction_text)
        progress = requireViewById(R.id.progress)
        accountList = requireViewById(R.id.account_list)
        pinInputField = requireViewById(R.id.pin_input)
        btnContinue = requireViewById(R.id.btn_continue)
        btnBiometric = requireViewById(R.id.btn_biometric)
        val submit = DumpLambda(3).also { it.captured = activity }
        btnContinue.setOnClickListener { submit(pinInputField.text.toString()) }
        // An empty string stands for no PIN and leaves verification to the key.
        btnBiometric.setOnClickListener { submit("") }
        // Back or an outside tap finishes the activity without setting a result here.
        setOnCancelListener { activity.finish() }
    }

    fun setState(state: State) { currentState = state }

    fun showPinInput(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        pinInputField.visibility = visibility
        btnContinue.visibility = visibility
        btnBiometric.visibility = visibility
        // The field is cleared each time it is shown, so a rejected PIN is not offered again when
        // the activity asks anew.
        if (show) pinInputField.text.clear()
    }

    fun hideBiometricOption() { btnBiometric.visibility = View.GONE }
}
