/*
 * Two Compose dialogs that render update-check state held in UpdateViewModel: one offers a newer
 * version, the other shows a live log of the check. Both collect the view model's StateFlows with
 * collectAsState, so they recompose whenever the view model publishes. Neither closes on an
 * outside tap or back press. Every close path calls a dismiss method on the view model, so
 * visibility is decided there and not in local composable state.
 */
package it.agap.emlviewer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.agap.emlviewer.R
import it.agap.emlviewer.UpdateHelper
import it.agap.emlviewer.viewmodel.UpdateViewModel

/**
 * Dialog that announces an available update.
 */
@Composable
fun UpdateCheckDialog(viewModel: UpdateViewModel) {
    // Delegated state cannot be smart-cast, which is why the null check below is followed by
    // info!! when the value is read.
    val info by viewModel.updateInfo.collectAsState()

    // The dialog appears only when info exists and is flagged as a new version. Null, or info for
    // the current version, renders nothing.
    if (info != null && info!!.isNewVersion) {
        val context = LocalContext.current
        // The empty onDismissRequest ignores outside taps and back presses, so the user must
        // choose one of the two buttons.
        AlertDialog(
            onDismissRequest = { /* non chiudibile */ },
            title = { Text(stringResource(R.string.update_available_title)) },
            text = {
                Text(stringResource(R.string.update_available_msg, info!!.siteVersion))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        UpdateHelper.openDownloadPage(context)
                        viewModel.dismissUpdateDialog()
                    },
                ) {
                    // The confirm action opens the download page and then dismisses the dialog, so
                    // it does not remain when the user returns.
                    Text(stringResource(R.string.update_btn_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissUpdateDialog() }) {
                    Text(stringResource(R.string.update_btn_later))
                }
            },
        )
    }
}

/**
 * Dialog showing the log of the update check while it runs.
 */
@Composable
fun UpdateCheckProgressDialog(viewModel: UpdateViewModel) {
    val inProgress by viewModel.checkInProgress.collectAsState()
    val progressVisible by viewModel.progressDialogVisible.collectAsState()
    val log by viewModel.updateLog.collectAsState()
    // The list state is remembered outside the visibility check, so the effect below can scroll it
    // even while the dialog is hidden.
    val listState = rememberLazyListState()

    // Auto-scroll al fondo ogni volta che arriva un nuovo messaggio
    LaunchedEffect(log.size) {
        // The effect is keyed on log.size, so it restarts on each new message. With 5 messages it
        // scrolls to index 4. An empty log is skipped because index -1 is invalid.
        if (log.isNotEmpty()) listState.animateScrollToItem(log.size - 1)
    }

    // Visibility is tracked separately from inProgress, so the dialog stays open after the check
    // ends and the final log can still be read.
    if (progressVisible) {
        AlertDialog(
            onDismissRequest = { /* non chiudibile cliccando fuori */ },
            title = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner shows only while the check runs. Afterwards the title row holds
                    // just the text and the close icon.
                    if (inProgress) CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp, top = 8.dp, bottom = 8.dp),
                    )
                    // weight(1f) lets the title take the leftover width, pushing the close icon to
                    // the right edge.
                    Text(stringResource(R.string.update_check_progress), Modifier.weight(1f))
                    IconButton(
                        onClick = { viewModel.dismissProgressDialog() },
                        modifier = Modifier.padding(0.dp),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.update_check_close))
                    }
                }
            },
            text = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .background(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.shapes.small,
                        )
                        .padding(8.dp),
                ) {
                    // The LazyColumn sits in a fixed 150dp box, so long logs scroll inside it
                    // instead of growing the dialog.
                    LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
                        items(log) { message ->
                            Text(
                                text = message,
                                modifier = Modifier.padding(2.dp),
                                color = when {
                                    // Color is chosen by prefix, checked in order. Lines starting
                                    // with "✓" use primary, the two error prefixes use error, and
                                    // anything else uses onSurface.
                                    message.startsWith("✓") -> MaterialTheme.colorScheme.primary
                                    message.startsWith("UpdateHelper: errore") ||
                                        message.startsWith("Errore") -> MaterialTheme.colorScheme.error

                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.dismissProgressDialog() }) {
                    // The OK button and the close icon both call dismissProgressDialog.
                    // confirmButton is left empty.
                    Text("OK")
                }
            },
        )
    }
}
