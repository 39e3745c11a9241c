/*
 * Small composables that give MainScreen its titles, drawer labels and icons, each reading its
 * text from string resources so it follows the device language. A labelled icon passes a null
 * description because the label beside it already names the item, while the bottom-bar icons carry
 * their text as the description.
 */
package it.agap.emlviewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Titoli, etichette e icone di MainScreen

@Composable fun CloseLabel() = Text(stringResource(R.string.log_dialog_close))
@Composable fun LogsTitle() = Text(stringResource(R.string.log_dialog_title))
/**
 * The info dialog has no close string of its own: the info test in ScreenTest closes it by the log
 * dialog's close text, which CloseLabel shows.
 */
@Composable fun InfoTitle() = Text(stringResource(R.string.info_dialog_title))
@Composable fun TopBarTitle() = Text(stringResource(R.string.app_name))

/**
 * Each drawer label is paired with the icon below it, whose null content description leaves the
 * label as the item's only name.
 */
@Composable fun OpenEmlLabel() = Text(stringResource(R.string.btn_open))
@Composable fun OpenEmlIcon() = Icon(Icons.Filled.FolderOpen, null)
/**
 * The PDF label reuses the save button's string, so this label and SaveIcon's description always
 * read the same.
 */
@Composable fun ExportPdfLabel() = Text(stringResource(R.string.btn_save))
@Composable fun ExportPdfIcon() = Icon(Icons.Filled.PictureAsPdf, null)
/**
 * ScreenTest taps this drawer item by the zoom string together with a click action, so a second
 * clickable node showing that text would make the lookup ambiguous.
 */
@Composable fun FontSizeLabel() = Text(stringResource(R.string.btn_zoom))
@Composable fun FontSizeIcon() = Icon(Icons.Filled.FormatSize, null)
@Composable fun CheckUpdateLabel() = Text(stringResource(R.string.btn_update))
@Composable fun CheckUpdateIcon() = Icon(Icons.Filled.SystemUpdate, null)
@Composable fun LogsLabel() = Text(stringResource(R.string.menu_log))
@Composable fun LogsIcon() = Icon(Icons.AutoMirrored.Filled.List, null)
@Composable fun InfoLabel() = Text(stringResource(R.string.menu_info))
@Composable fun InfoIcon() = Icon(Icons.Filled.Info, null)

// Bottom bar buttons hold only their icon, so the icon names the button.
@Composable fun OpenIcon() = Icon(Icons.Filled.FolderOpen, stringResource(R.string.btn_open))
/**
 * PdfExportTest presses the save button by this description, so changing btn_save also changes
 * what that test looks for.
 */
@Composable fun SaveIcon() = Icon(Icons.Filled.Save, stringResource(R.string.btn_save))
@Composable fun ZoomIcon() = Icon(Icons.Filled.ZoomIn, stringResource(R.string.btn_zoom))
