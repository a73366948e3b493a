/*
 * Shows a dialog that asks AdbChecker for the current ADB state, then sets four on/off indicators
 * and either a ready label or one guide card per required action. onCreateDialog inflates the
 * layout and fills it through setupViews before building the alert, so the checks run once for
 * each new dialog instance. The refresh button calls refreshStatus, which runs an endpoint probe
 * on the activity's lifecycle scope and then shows a new instance. Both that path and the
 * companion show use the same "adb_status" tag.
 */
package com.quavivia.tunnel.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.quavivia.tunnel.R
import com.quavivia.tunnel.util.AdbChecker
import kotlinx.coroutines.launch

/**
 * ADB 状态详细对话框
 * 显示具体的ADB开启状态和引导步骤
 */
class AdbStatusDialog : DialogFragment() {

    /**
     * Holds the status read by the latest setupViews call and stays null until onCreateDialog has
     * run.
     */
    private var lastStatus: AdbChecker.AdbStatus? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // The view is inflated with no parent because the AlertDialog builder hosts it through
        // setView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_adb_status, null)

        setupViews(view)

        // The negative button has a null listener, so it only dismisses the dialog.
        return AlertDialog.Builder(context)
            .setTitle(R.string.adb_dialog_title)
            .setView(view)
            .setPositiveButton(R.string.dialog_refresh_status) { _, _ ->
                refreshStatus()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
    }

    private fun setupViews(view: View) {
        val context = requireContext()
        // The status is read once, synchronously, and the views show that snapshot until a new
        // dialog is created.
        val status = AdbChecker.checkAdbStatus(context)
        lastStatus = status

        // 状态指示器
        val statusDeveloper = view.findViewById<View>(R.id.statusDeveloper)
        val statusUsb = view.findViewById<View>(R.id.statusUsb)
        val statusWireless = view.findViewById<View>(R.id.statusWireless)
        val statusTcp = view.findViewById<View>(R.id.statusTcp)
        val containerActions = view.findViewById<LinearLayout>(R.id.containerActions)
        val tvReady = view.findViewById<TextView>(R.id.tvReady)

        // 更新状态指示器
        val labels = listOf(
            getString(R.string.adb_label_developer_mode),
            getString(R.string.adb_label_usb_debugging_short),
            getString(R.string.adb_label_wireless_debugging),
            getString(R.string.adb_label_local_port)
        )

        // Label indexes 0 to 3 follow the order of the labels list, so that list and these four
        // calls must stay in the same order.
        updateStatusItem(statusDeveloper, labels[0], status.developerModeEnabled)
        updateStatusItem(statusUsb, labels[1], status.usbDebuggingEnabled)
        updateStatusItem(statusWireless, labels[2], status.wirelessDebuggingEnabled)
        updateStatusItem(statusTcp, labels[3], status.adbTcpPortOpen)

        // 清空旧的操作按钮
        containerActions.removeAllViews()

        // 根据状态显示不同内容
        if (status.isAdbReady) {
            tvReady.visibility = View.VISIBLE
            tvReady.text = getString(R.string.adb_ready_indicator)
            tvReady.setTextColor(ContextCompat.getColor(context, R.color.status_connected))
        } else {
            // GONE removes the ready label from the layout, so the guide cards take its place.
            tvReady.visibility = View.GONE
            // 添加引导卡片
            status.getRequiredActions().forEach { action ->
                val guide = AdbChecker.getActionGuide(context, action)
                // One card is added for each action, in the order getRequiredActions returns them.
                addActionCard(containerActions, guide, context)
            }
        }
    }

    /**
     * Both branches clear any color filter, so only the drawable and the title color show the
     * state.
     */
    private fun updateStatusItem(view: View, title: String, enabled: Boolean) {
        val tvTitle = view.findViewById<TextView>(R.id.tvStatusTitle)
        val ivIcon = view.findViewById<ImageView>(R.id.ivStatusIcon)

        tvTitle.text = title
        if (enabled) {
            ivIcon.setImageResource(R.drawable.indicator_connected)
            ivIcon.clearColorFilter()
            tvTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
        } else {
            ivIcon.setImageResource(R.drawable.indicator_disconnected)
            ivIcon.clearColorFilter()
            tvTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
        }
    }

    private fun addActionCard(container: LinearLayout, guide: AdbChecker.ActionGuide, context: Context) {
        val actionView = LayoutInflater.from(context).inflate(R.layout.item_action_guide, container, false)

        actionView.findViewById<TextView>(R.id.tvActionTitle).text = guide.title
        actionView.findViewById<TextView>(R.id.tvActionDescription).text = guide.description

        val tvSteps = actionView.findViewById<TextView>(R.id.tvActionSteps)
        // Steps ["A", "B"] become "1. A\n2. B". Alternative steps are added after a blank line and
        // are not numbered.
        tvSteps.text = guide.steps.mapIndexed { i, step -> "${i + 1}. $step" }.joinToString("\n")
        val alternativeSteps = guide.alternativeSteps
        if (alternativeSteps != null) {
            tvSteps.append("\n\n" + alternativeSteps.joinToString("\n"))
        }

        val btnSettings = actionView.findViewById<Button>(R.id.btnOpenSettings)
        val settingsAction = guide.settingsAction
        // The button appears only when auto-open is allowed and an action string exists. The local
        // settingsAction lets the null check smart-cast it.
        if (guide.canAutoOpen && settingsAction != null) {
            btnSettings.visibility = View.VISIBLE
            btnSettings.setOnClickListener {
                try {
                    val intent = Intent(settingsAction).apply {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from the given Context
                        // even when it is not an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Any failure to launch, such as no activity handling the action, becomes a
                    // short toast instead of a crash.
                    Toast.makeText(context, R.string.toast_open_settings_failed, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            btnSettings.visibility = View.GONE
        }

        // Cards are appended after removeAllViews in setupViews, so each fill starts from an empty
        // container.
        container.addView(actionView)
    }

    /**
     * Clicking the positive button dismisses this dialog, so the port is probed off the main
     * thread and a fresh instance is shown under the same tag to run the ADB checks again.
     */
    private fun refreshStatus() {
        // The activity and manager are captured before this dialog is dismissed, because
        // requireActivity and parentFragmentManager throw once the fragment is detached.
        val activity = requireActivity()
        val fragmentManager = parentFragmentManager
        activity.lifecycleScope.launch {
            // The return value is ignored, and the new dialog is shown only after this call
            // returns.
            AdbChecker.findAdbEndpointAsync(activity)
            // 重新显示对话框
            AdbStatusDialog().show(fragmentManager, "adb_status")
        }
    }

    companion object {
        /**
         * Returns the shown instance so that callers can keep a reference to it.
         */
        fun show(fragmentManager: FragmentManager): AdbStatusDialog {
            val dialog = AdbStatusDialog()
            dialog.show(fragmentManager, "adb_status")
            return dialog
        }
    }
}
