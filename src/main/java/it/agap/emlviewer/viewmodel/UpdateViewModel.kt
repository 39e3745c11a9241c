/*
 * Runs an update check in the view model's coroutine scope and exposes the result, a busy flag,
 * the progress dialog's visibility and collected log lines as read-only state flows for the UI.
 * checkForUpdate clears the log, raises the flags, routes the helper's log callback into the log
 * flow, stores the returned info and lowers the busy flag in a finally block. The two dismiss
 * methods reset state: one only clears the result, the other also hides the progress dialog and
 * empties the log.
 */
package it.agap.emlviewer.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.agap.emlviewer.UpdateHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(private val appContext: Context) : ViewModel() {

    /**
     * Null means there is no result to show; only a completed check sets it, and either dismiss
     * method clears it.
     */
    private val _updateInfo = MutableStateFlow<UpdateHelper.VersionInfo?>(null)
    val updateInfo: StateFlow<UpdateHelper.VersionInfo?> = _updateInfo

    private val _checkInProgress = MutableStateFlow(false)
    val checkInProgress: StateFlow<Boolean> = _checkInProgress

    /**
     * Only dismissProgressDialog lowers this flag, so the dialog stays visible after the check
     * ends.
     */
    private val _progressDialogVisible = MutableStateFlow(false)
    val progressDialogVisible: StateFlow<Boolean> = _progressDialogVisible

    private val _updateLog = MutableStateFlow<List<String>>(emptyList())
    val updateLog: StateFlow<List<String>> = _updateLog

    /**
     * force goes straight to the helper; with showProgressDialog false, the dialog flag is left as
     * it was.
     */
    fun checkForUpdate(force: Boolean = true, showProgressDialog: Boolean = true) {
        viewModelScope.launch {
            // Cleared first so each check's log holds only its own lines.
            _updateLog.value = emptyList()
            if (showProgressDialog) _progressDialogVisible.value = true
            _checkInProgress.value = true
            // Collect log lines emitted by the helper while the check runs
            UpdateHelper.onLog = { msg -> _updateLog.value = _updateLog.value + msg }
            try {
                val info = UpdateHelper.runUpdateCheck(appContext, force)
                // If runUpdateCheck throws, this assignment is skipped and the previous value
                // stays.
                _updateInfo.value = info
            } finally {
                _checkInProgress.value = false
                // Detached once the check ends, returned, failed or cancelled with the model, so
                // later helper messages no longer append to this model's log.
                UpdateHelper.onLog = null
            }
        }
    }

    fun dismissUpdateDialog() {
        _updateInfo.value = null
    }

    fun dismissProgressDialog() {
        _progressDialogVisible.value = false
        _updateLog.value = emptyList()
        _updateInfo.value = null
    }
}
