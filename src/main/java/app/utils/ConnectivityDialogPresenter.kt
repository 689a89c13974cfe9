/*
 * Shows a non-cancelable alert whose message depends on whether the active network is connected.
 * It keeps the last dialog built, so its visibility can be queried and it can be dismissed later.
 * The single button dismisses the dialog and then runs the caller's action.
 */
package app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import com.hyprmx.android.R

class ConnectivityDialogPresenter : ConnectivityDialog {

    private var dialog: AlertDialog? = null

    override fun showErrorDialog(activity: Activity, onClickAction: () -> Unit) {
        val connManager = activity
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo
        val message = if (activeNetwork?.isConnected == true) {
            activity.getString(R.string.c)
        } else {
            activity.getString(R.string.h)
        }
        val dialogClickListener =
            DialogInterface.OnClickListener { dialogInterface, _ ->
                if (dialog?.isShowing == true) {
                    dialogInterface.dismiss()
                }
                dialogInterface.dismiss()
                onClickAction.invoke()
            }

        val dialogClickWrapper = DialogClickWrapper(dialogClickListener)

        val dialog = AlertDialog.Builder(activity)
            .setMessage(message)
            .setNegativeButton(
                activity.getString(android.R.string.ok),
                dialogClickWrapper
            )
            .setCancelable(false)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // A finishing activity gets no dialog shown, but the dialog is still stored, so
        // isDialogShowing then reports false.
        if (!activity.isFinishing) {
            dialog.show()
        }
        dialogClickWrapper.attach(dialog)
        // This overwrites any earlier dialog reference without dismissing that dialog.
        this.dialog = dialog
    }

    override fun isDialogShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    override fun dismissDialog() {
        dialog?.dismiss()
    }
}
