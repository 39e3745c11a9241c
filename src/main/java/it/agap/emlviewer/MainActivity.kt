/*
 * Hosts a Compose screen that opens an EML message and shows it in a WebView, with an attachment
 * list below, a drawer, dialogs and a bottom bar. Several top-level states are shared between the
 * activity and the composables: currentEmlUri, currentHtmlFileUri and currentHtmlContent. A VIEW
 * intent and the document picker both end in SHOWEML, which records the URI and runs
 * loadEmlHtmlPath on the IO dispatcher between two main-thread UI steps. Attachments are either
 * copied to the cache and opened through a FileProvider URI, or written to a location picked with
 * the storage access framework. PDF export drives the WebView's print adapter from layout to write
 * into a timestamped file under the public Downloads folder.
 */
package it.agap.emlviewer

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import it.agap.emlviewer.ui.theme.EMLviewerTheme
import it.agap.emlviewer.viewmodel.UpdateViewModel
import it.agap.emlviewer.viewmodel.UpdateViewModelFactory
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintCallbackHelper
import android.print.PrintDocumentInfo
import android.provider.DocumentsContract
import android.view.ScaleGestureDetector
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import it.agap.emlviewer.ui.screens.UpdateCheckProgressDialog
import it.agap.emlviewer.ui.screens.UpdateCheckDialog
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.Properties

/**
 * Entry activity: it creates the Compose tree once and passes each incoming intent to it through
 * observable state instead of handling intents directly.
 */
class MainActivity : ComponentActivity() {
    // The intent the screen handles, held as state so that a new one runs the effect below again.
    private var viewIntent by mutableStateOf<Intent?>(null)

    /**
     * The order matters: slow whole-document drawing must be enabled before any WebView exists,
     * and the shared HTML and intent state must be set before setContent so that the first
     * composition already sees them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Makes WebViews draw the whole document rather than only the visible part, which printing
        // the full message to PDF relies on; the platform requires this call before the first
        // WebView is created.
        WebView.enableSlowWholeDocumentDraw()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Seeds the inline HTML; currentHtmlFileUri is still null here, so the WebView's update
        // block takes the inline branch and loads this content first.
        currentHtmlContent = getInitialHtml(this)
        // Hands the launch intent to the LaunchedEffect below. onCreate runs again when the
        // activity is recreated, so the same intent is handled again then.
        viewIntent = intent
        setContent {
            val systemDark = isSystemInDarkTheme()
            // The starting value comes from the system theme; after that only the toggle passed to
            // MainScreen changes it, and remember keeps it across recompositions.
            var isDark by remember { mutableStateOf(systemDark) }

            val ctx = LocalContext.current
            val scope = rememberCoroutineScope()

            // The factory receives the application context rather than the activity, and
            // viewModel() returns the same instance on later recompositions.
            val vm: UpdateViewModel = viewModel(
                    factory = UpdateViewModelFactory(ctx.applicationContext)
            )

            // Keyed on viewIntent, so the effect restarts each time onNewIntent stores a different
            // intent; handleIntent ignores anything that is not ACTION_VIEW.
            LaunchedEffect(viewIntent) { handleIntent(viewIntent, ctx, scope) }

            // The Unit key runs this automatic check once per composition of the content, without
            // force, unlike the drawer's manual check.
            LaunchedEffect(Unit) { vm.checkForUpdate(force = false, showProgressDialog = true) }

            EMLviewerTheme(darkTheme = isDark, dynamicColor = false) {
                MainScreen(vm, isDark) { isDark = !isDark }
            }
        }
        addlog("Applicazione avviata")
    }

    /**
     * Runs when the running activity receives a new intent instead of being created again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates what getIntent returns, so later reads see the latest intent rather than the
        // launch one.
        setIntent(intent)
        // Assigning the state restarts the LaunchedEffect in onCreate, which opens the new
        // message.
        viewIntent = intent
    }
}


// Stato condiviso tra Activity e Composable

var currentHtmlContent by mutableStateOf("")
/**
 * When non-null, this URL takes precedence over currentHtmlContent in the WebView's update block.
 */
var currentHtmlFileUri by mutableStateOf<String?>(null)
/**
 * Set by SHOWEML before loading starts, so it changes even when loading then fails; the export
 * launcher requires it to be non-null.
 */
var currentEmlUri by mutableStateOf<Uri?>(null)

// ── Intent handler ────────────────────────────────────────────────────────────

fun handleIntent(intent: Intent?, context: Context, scope: CoroutineScope) {
    // A null intent gives a null action and returns here too, so both null and non-VIEW intents
    // are ignored.
    if (intent?.action != Intent.ACTION_VIEW) return
    // A VIEW intent without data is ignored as well.
    val uri = intent.data ?: return
    addlog("Intent ACTION_VIEW ricevuto: $uri")
    SHOWEML(context, uri, scope)
}

// ── Apertura file EML ────────────────────────────────────────────────────────

fun SHOWEML(context: Context, uri: Uri, scope: CoroutineScope) {
    addlog("SHOWEML: apertura EML da URI = $uri")
    // Recorded right away, before the coroutine runs, so attachment export can read the source URI
    // while the load is still in progress.
    currentEmlUri = uri
    // Uses the caller's scope; the callers shown pass a rememberCoroutineScope, so the load is
    // cancelled if that composition leaves.
    scope.launch {
        withContext(Dispatchers.Main) { showEmlLoadingState(context) }
        // Only this step runs off the main thread; its result, which may be whatever
        // loadEmlHtmlPath returns on failure, goes unchanged to showEmlResult.
        val htmlPath = withContext(Dispatchers.IO) { loadEmlHtmlPath(context, uri) }
        withContext(Dispatchers.Main) { showEmlResult(htmlPath, context) }
    }
}

// ── Estrae e apre un allegato ─────────────────────────────────────────────────

fun saveAndOpenAttachment(context: Context, emlUri: Uri, fileName: String) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            addlog("saveAndOpenAttachment: apertura EML per allegato '$fileName'")
            // A null stream from the resolver ends the coroutine after logging, without any
            // message to the user.
            val inputStream = context.contentResolver.openInputStream(emlUri) ?: run {
                addlog("saveAndOpenAttachment: errore – impossibile aprire lo stream")
                return@launch
            }
            // A session with empty properties is enough for MimeMessage to parse the data; nothing
            // here connects to a server.
            val session = Session.getInstance(Properties())
            // The MimeMessage constructor reads the message from the stream, so use can close the
            // stream as soon as construction returns.
            val message = inputStream.use { MimeMessage(session, it) }
            // A null result leads to the not-found log in the else branch.
            val attachmentPart = findAttachmentPart(message, fileName)

            if (attachmentPart != null) {
                // Attachments share one cache subfolder that is created on first use.
                val outDir = File(context.cacheDir, "shared_attachments").apply { if (!exists()) mkdirs() }
                val outFile = File(outDir, fileName)
                // Accepts only names that resolve strictly inside outDir. For example, "../x"
                // resolves to cacheDir/x, which does not start with ".../shared_attachments/", so
                // it is rejected before any write.
                if (!outFile.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) {
                    addlog("saveAndOpenAttachment: nome allegato non valido '$fileName'")
                    return@launch
                }
                // FileOutputStream truncates the file, so an attachment with the same name as an
                // earlier one overwrites it.
                attachmentPart.inputStream.use { input ->
                    FileOutputStream(outFile).use { output -> input.copyTo(output) }
                }
                addlog("saveAndOpenAttachment: salvato in ${outFile.absolutePath} (${outFile.length()} bytes)")
                // getUriForFile throws IllegalArgumentException when the authority or path does
                // not match the provider's configuration; the catch below logs it.
                val fileUri = FileProvider.getUriForFile(context, "eml.io.fileprovider", outFile)
                val openIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, context.contentResolver.getType(fileUri) ?: "*/*")
                    // Grants the receiving app temporary read access to the content URI; without
                    // it the target could not open the file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(openIntent, context.getString(R.string.chooser_open_attachment)))
            } else {
                addlog("saveAndOpenAttachment: allegato '$fileName' non trovato nel messaggio")
            }
        } catch (e: Exception) {
            // Every failure, from parsing to starting the activity, ends here and is only logged.
            addlog("saveAndOpenAttachment: errore – ${e.message}")
        }
    }
}

// ── Esporta allegato tramite SAF ──────────────────────────────────────────────

fun exportAttachment(
    context: Context,
    emlUri: Uri,
    fileName: String,
    launcher: ActivityResultLauncher<Intent>
) {
    // Only opens a create-document picker with fileName as the suggested title. The picked
    // destination comes back to exportLauncher in MainScreen, which takes the name from
    // pendingExportName rather than from this call, so that state must already hold the name when
    // the picker returns.
    addlog("exportAttachment: avvio picker per '$fileName'")
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
        putExtra(Intent.EXTRA_TITLE, fileName)
    }
    launcher.launch(intent)
}

// ── Esporta HTML in PDF ───────────────────────────────────────────────────────

fun exportToPdf(context: Context, webView: WebView?) {
    // There is no WebView until AndroidView's factory has run, so export before that point shows a
    // toast and stops.
    if (webView == null) {
        addlog("exportToPdf: nessuna WebView disponibile")
        Toast.makeText(context, context.getString(R.string.msg_load_file_first), Toast.LENGTH_SHORT).show()
        return
    }
    try {
        // Writes to a fixed eml2pdf subfolder of the public Downloads directory, creating it when
        // missing.
        val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eml2pdf")
        if (!downloadDir.exists()) downloadDir.mkdirs()

        // The millisecond timestamp gives each export its own file name, for example
        // EML_1700000000000.pdf.
        val pdfFile = File(downloadDir, "EML_${System.currentTimeMillis()}.pdf")

        // The adapter prints the WebView's current page, so what is exported is whatever is loaded
        // at that moment.
        val adapter = webView.createPrintDocumentAdapter("EML_Export_${System.currentTimeMillis()}")

        // A4 page at 600×600 dpi with no minimum margins; these attributes are the ones passed to
        // onLayout.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        addlog("exportToPdf: avvio esportazione in ${pdfFile.absolutePath}")

        // Le callback di stampa hanno costruttori non pubblici: si passa dai proxy in android.print
        adapter.onLayout(null, attributes, null, object : PrintCallbackHelper.LayoutResultCallbackProxy() {
            // The print adapter contract is layout before write, so the output file is opened and
            // onWrite is called only after layout has succeeded.
            override fun onLayoutFinished(info: PrintDocumentInfo, usagesChanged: Boolean) {
                try {
                    // MODE_TRUNCATE clears any existing content; with the timestamped name this
                    // mainly matters if a file with that name already exists.
                    val pfd = ParcelFileDescriptor.open(
                        pdfFile,
                        ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE
                    )
                    // Requests every page. The descriptor is not closed here: it is passed on to
                    // ExportPdfWriteCallback together with the file and context.
                    adapter.onWrite(
                        arrayOf(PageRange.ALL_PAGES), pfd, CancellationSignal(),
                        ExportPdfWriteCallback(pfd, pdfFile, context)
                    )
                } catch (e: Exception) {
                    // Covers failures opening the descriptor or starting the write.
                    addlog("exportToPdf: errore in onLayoutFinished – ${e.message}")
                    (context as? Activity)?.runOnUiThread {
                        Toast.makeText(context, context.getString(R.string.msg_pdf_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Layout failure never reaches onWrite, so no file descriptor is opened on this path.
            override fun onLayoutFailed(error: CharSequence?) {
                addlog("exportToPdf: errore layout – $error")
                (context as? Activity)?.runOnUiThread {
                    Toast.makeText(context, context.getString(R.string.msg_pdf_error), Toast.LENGTH_SHORT).show()
                }
            }
        }, null)
    } catch (e: Exception) {
        // Catches synchronous failures during setup, such as creating the adapter or building the
        // attributes, before any callback runs.
        addlog("exportToPdf: errore esportazione – ${e.message}")
        Toast.makeText(context, context.getString(R.string.msg_pdf_error), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Opens a PDF through its FileProvider URI in a chooser. The file must be under a path the
 * provider exposes, or getUriForFile throws and the toast below is shown.
 */
fun openPdf(context: Context, file: File) {
    try {
        addlog("openPdf: apertura ${file.absolutePath}")
        val uri = FileProvider.getUriForFile(context, "eml.io.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Allows the start even when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.chooser_open_pdf)))
    } catch (e: Exception) {
        addlog("openPdf: errore – ${e.message}")
        // Reached both when no app handles application/pdf and when building the URI fails; both
        // show the same message.
        Toast.makeText(context, context.getString(R.string.msg_no_pdf_app), Toast.LENGTH_SHORT).show()
    }
}

// ── UI principale ─────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(updateViewModel: UpdateViewModel, isDarkTheme: Boolean, onToggleTheme: () -> Unit) {
    val context   = LocalContext.current
    val scope     = rememberCoroutineScope()
    val density   = LocalDensity.current

    // Font size
    val fontSizes  = listOf(12, 14, 16, 18, 20)
    // Index into fontSizes; 2 selects 16, which the WebView treats as 100% text zoom.
    var fontIndex  by remember { mutableStateOf(2) }
    // Used for the attachment list text; the WebView gets its size through textZoom instead.
    val fontSize   = fontSizes[fontIndex].sp

    // Altezza pannello allegati
    val panelHeight = remember { mutableStateOf(100.dp) }

    // Set from inside the AndroidView factory, so it stays null until the WebView exists;
    // exportToPdf checks for that.
    var webView          by remember { mutableStateOf<WebView?>(null) }
    // Written by AttachmentItemContent and read by exportLauncher once the create-document picker
    // returns.
    val pendingExportName = remember { mutableStateOf<String?>(null) }

    // Stati UI
    val drawerState  = rememberDrawerState(DrawerValue.Closed)

    var showLogs  by remember { mutableStateOf(false) }
    var showInfo  by remember { mutableStateOf(false) }

    // Versione dell'app letta dal PackageManager
    val versionName = remember {
        // Computed once thanks to remember; both a null versionName and any exception show "?".
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }
    }

    // Launcher: apri EML
    val safLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled picker or a result without a URI leaves the current message unchanged.
            result.data?.data?.let { uri ->
                addlog("safLauncher: file selezionato – ${uri.lastPathSegment}")
                // Passes the composition scope, so a load still running is cancelled if this
                // screen leaves the composition.
                SHOWEML(context, uri, scope)
            }
        }
    }

    // Launcher: esporta allegato
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // All three values must be present; a cancelled picker, an unset name or no open
            // message does nothing.
            val destUri = result.data?.data
            val fileName = pendingExportName.value
            if (destUri != null && fileName != null && currentEmlUri != null) {
                // Runs on IO in the composition scope. currentEmlUri is checked above but not
                // passed: saveAttachment receives only the name, the destination and the context.
                scope.launch(Dispatchers.IO) {
                    saveAttachment(fileName, destUri, context)
                }
            }
        }
    }

    // ── Dialog: Log sessione ──────────────────────────────────────────────────
    if (showLogs) {
        // Remembered inside the if block, so the scroll position is reset each time the dialog is
        // reopened.
        val listState   = rememberLazyListState()
        // A snapshot copy, so the list rendered on this pass does not change while the dialog
        // draws it.
        val appLogsCopy = appLogs.toList()
        // Keyed on the copy's size, so it runs when the dialog first appears and again whenever a
        // recomposition sees a different count; with 5 entries it scrolls to index 4.
        LaunchedEffect(appLogsCopy.size) {
            if (appLogsCopy.isNotEmpty()) listState.scrollToItem(appLogsCopy.size - 1)
        }
        AlertDialog(
            onDismissRequest = { showLogs = false },
            confirmButton    = { TextButton(onClick = { showLogs = false }) { CloseLabel() } },
            title            = { LogsTitle() },
            text = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f), MaterialTheme.shapes.small)
                        .padding(8.dp)
                ) {
                    // An empty log shows a centred placeholder instead of an empty list.
                    if (appLogsCopy.isEmpty()) {
                        Text(stringResource(R.string.log_empty), modifier = Modifier.align(Alignment.Center), fontSize = 12.sp)
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                            // ItemsContentFunction builds a content lambda from the list, which is
                            // then called with the item scope and the index.
                            items(appLogsCopy.size) { ItemsContentFunction(appLogsCopy)(this, it) }
                        }
                    }
                }
            }
        )
    }

    // ── Dialog: Info ──────────────────────────────────────────────────────────
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton    = { TextButton(onClick = { showInfo = false }) { CloseLabel() } },
            title            = { InfoTitle() },
            text = {
                Column {
                    // The version string is formatted into the resource's placeholder.
                    Text(stringResource(R.string.info_dialog_version, versionName), style = MaterialTheme.typography.bodyMedium)
                    Text(stringResource(R.string.info_dialog_copyright), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.info_dialog_content), style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }

    // ── Dialog aggiornamenti ──────────────────────────────────────────────────
    UpdateCheckProgressDialog(updateViewModel)
    // Takes the same view model as the progress dialog above.
    UpdateCheckDialog(updateViewModel)

    // ── Drawer + Scaffold ─────────────────────────────────────────────────────
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                Spacer(Modifier.height(16.dp))

                // App icon + version header
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),verticalAlignment = Alignment.CenterVertically,horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        painter = painterResource(R.drawable.emlviewer),
                        contentDescription = "App icon",
                        modifier = Modifier.size(40.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("EML.io", style = MaterialTheme.typography.titleMedium)
                        Text("v$versionName", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                // Closing the drawer runs in its own coroutine, so the picker launches right away
                // without waiting for the close animation.
                NavigationDrawerItem(label = { OpenEmlLabel() }, selected = false, onClick = { scope.launch { drawerState.close() }; launchEmlPicker(safLauncher, "downloads") }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding), icon = { OpenEmlIcon() })
                NavigationDrawerItem(label = { ExportPdfLabel() }, selected = false, onClick = { scope.launch { drawerState.close() }; exportToPdf(context, webView) }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding), icon = { ExportPdfIcon() })
                // Steps through the five sizes in a cycle: index 4 (20) plus 1, modulo 5, goes
                // back to 0 (12).
                NavigationDrawerItem(label = { FontSizeLabel() }, selected = false, onClick = { fontIndex = (fontIndex + 1) % fontSizes.size; scope.launch { drawerState.close() } }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding), icon = { FontSizeIcon() })
                // Label and icon name the theme the tap switches to, not the current one.
                NavigationDrawerItem(label = { Text(if (isDarkTheme) stringResource(R.string.menu_light_theme) else stringResource(R.string.menu_dark_theme)) }, icon = { Icon(if (isDarkTheme) Icons.Filled.LightMode else Icons.Filled.DarkMode, null) }, selected = false, onClick = { onToggleTheme(); scope.launch { drawerState.close() } }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding))
                HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                // force = true marks this as a manual check, unlike the automatic one at startup.
                NavigationDrawerItem(label = { CheckUpdateLabel() }, selected = false, onClick = { scope.launch { drawerState.close() }; updateViewModel.checkForUpdate(force = true, showProgressDialog = true) }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding), icon = { CheckUpdateIcon() })
                // The dialog flag is set before the close starts, so the dialog composes on the
                // next frame while the drawer animates.
                NavigationDrawerItem(label = { LogsLabel() }, selected = false, onClick = { showLogs = true; scope.launch { drawerState.close() } }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding), icon = { LogsIcon() })
                NavigationDrawerItem(label = { InfoLabel() }, selected = false, onClick = { showInfo = true; scope.launch { drawerState.close() } }, modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding), icon = { InfoIcon() })

                Spacer(Modifier.height(16.dp))
            }
        },
        drawerState = drawerState
    ) {
        // The bottom bar repeats three drawer actions (open, PDF export, font cycling) with the
        // same state and functions.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title          = { TopBarTitle() },
                    navigationIcon = { IconButton(onClick = { scope.launch { drawerState.open() } }) { Icon(Icons.Filled.Menu, null) } },
                    colors         = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                )
            },
            bottomBar = {
                // ── Barra inferiore ───────────────────────────────────────────
                BottomAppBar(
                    modifier       = Modifier.fillMaxWidth(),
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        // Same picker call as the drawer's first entry, starting in Downloads.
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { IconButton(onClick = { launchEmlPicker(safLauncher, "downloads") }, modifier = Modifier.size(36.dp)) { OpenIcon() }; Text(stringResource(R.string.btn_open), fontSize = 10.sp) }
                        // "Save" is the PDF export, with the same null check on the WebView.
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { IconButton(onClick = { exportToPdf(context, webView) }, modifier = Modifier.size(36.dp)) { SaveIcon() }; Text(stringResource(R.string.btn_save), fontSize = 10.sp) }
                        // Cycles fontIndex exactly like the drawer entry, which in turn changes
                        // both textZoom and the list font size.
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { IconButton(onClick = { fontIndex = (fontIndex + 1) % fontSizes.size }, modifier = Modifier.size(36.dp)) { ZoomIcon() }; Text(stringResource(R.string.btn_zoom), fontSize = 10.sp) }
                    }
                }
            }
        ) { innerPadding ->

            Column(modifier = Modifier.padding(innerPadding).fillMaxSize(), horizontalAlignment = Alignment.Start) {

                // ── WebView ───────────────────────────────────────────────────
                Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(4.dp)) {
                    // Tracking dell'ultimo contenuto effettivamente caricato in WebView.
                    // Serve perché il blocco update{} di AndroidView gira anche quando cambia
                    // solo fontIndex (recomposition dovuta a State): senza un confronto
                    // esplicito, in quel caso verrebbe eseguita di nuovo clearHistory() +
                    // loadUrl() con lo stesso URI, ricaricando pesantemente la pagina.
                    var lastLoadedFile by remember { mutableStateOf<String?>(null) }
                    // Holds the inline HTML last passed to loadDataWithBaseURL; it is null after a
                    // file URL is loaded.
                    var lastLoadedHtml by remember { mutableStateOf<String?>(null) }

                    // The factory runs once per WebView, while update runs on recompositions that
                    // read changed state. textZoom = size × 100 / 16 with integer division: 12→75,
                    // 14→87, 16→100, 18→112, 20→125.
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // A default WebViewClient keeps clicked links inside this WebView
                                // instead of handing them to a browser.
                                webViewClient = WebViewClient()
                                settings.apply {
                                    // Allows loadUrl to open file: URLs; JavaScript is enabled for
                                    // the loaded pages.
                                    allowFileAccess        = true
                                    javaScriptEnabled      = true
                                    // Pinch zoom uses the built-in handling, and the on-screen
                                    // zoom buttons are hidden.
                                    setSupportZoom(true)
                                    builtInZoomControls    = true
                                    displayZoomControls    = false
                                }
                                // Publishes the instance to MainScreen state so the export actions
                                // can reach it.
                                webView = this
                                isLongClickable = true
                                // Returning false leaves long presses to the WebView's own
                                // handling, such as text selection.
                                setOnLongClickListener { false }
                                // A pinch goes to TextZoomScaleListener, which receives this
                                // WebView.
                                val scaleDetector = ScaleGestureDetector(ctx, TextZoomScaleListener(this))
                                // Every touch event reaches the scale detector first and is then
                                // passed on to the view.
                                setOnTouchListener { view, event ->
                                    scaleDetector.onTouchEvent(event)
                                    view.onTouchEvent(event)
                                    false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            view.settings.textZoom = fontSizes[fontIndex] * 100 / 16
                            // Ricarica il contenuto solo se è effettivamente
                            // cambiato rispetto all'ultima volta che abbiamo
                            // chiamato loadUrl/loadDataWithBaseURL su questa View
                            // (vedi commento sopra dichiarazione di lastLoadedFile).
                            if (currentHtmlFileUri != null) {
                                // The file URL branch wins whenever one is set, and only a new URL
                                // triggers a reload; a change of fontIndex alone only updates
                                // textZoom above.
                                if (currentHtmlFileUri != lastLoadedFile) {
                                    lastLoadedFile = currentHtmlFileUri
                                    // Clearing the inline marker means that going back to inline
                                    // HTML later reloads it even if the string is the same as
                                    // before.
                                    lastLoadedHtml = null
                                    // History is cleared before the new load.
                                    view.clearHistory()
                                    view.loadUrl(currentHtmlFileUri!!)
                                }
                            } else if (currentHtmlContent != lastLoadedHtml) {
                                // Inline HTML is reloaded only when the string differs from the
                                // last one loaded.
                                lastLoadedHtml = currentHtmlContent
                                // Reset so that the same file URL set again later is loaded anew.
                                lastLoadedFile = null
                                // A null base URL and explicit UTF-8 encoding for the inline
                                // string.
                                view.loadDataWithBaseURL(null, currentHtmlContent, "text/html", "UTF-8", null)
                            }
                        }
                    )
                }

                // ── Separatore trascinabile ───────────────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(MaterialTheme.colorScheme.outlineVariant)
                        // Trascinando il separatore si ridimensiona il pannello allegati
                        .pointerInput(Unit, AttachmentListDragHandler(density, panelHeight))
                )

                // ── Lista allegati ────────────────────────────────────────────
                Box(modifier = Modifier.fillMaxWidth().height(panelHeight.value).padding(4.dp).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                    // The empty case shows a centred placeholder in the current font size.
                    if (attachmentList.isEmpty()) {
                        Text(stringResource(R.string.no_attachments), modifier = Modifier.align(Alignment.Center), fontSize = fontSize)
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Each row gets the full list, its index, the export launcher and the
                            // shared pending-name state, so an export started from a row reaches
                            // exportLauncher above.
                            items(attachmentList.size) { index ->
                                AttachmentItemContent(
                                    items              = attachmentList,
                                    index              = index,
                                    context            = context,
                                    exportLauncher     = exportLauncher,
                                    attachmentToExport = pendingExportName,
                                    currentFontSize    = fontSize
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens the system picker for a message file, optionally starting in a known folder. The callers
 * shown all pass "downloads"; "documents" maps to another folder, and any other value adds no
 * starting location.
 */
private fun launchEmlPicker(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, folder: String) {
    addlog("launchEMLPicker: apertura picker (folder=$folder)")
    launcher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        // The main type is message/rfc822, and EXTRA_MIME_TYPES also admits
        // application/octet-stream, so files without a specific type can be picked too.
        type = "message/rfc822"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("message/rfc822", "application/octet-stream"))
        // EXTRA_INITIAL_URI exists only from API 26; on older versions the picker opens at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pathUri = when (folder) {
                "downloads"  -> "content://com.android.externalstorage.documents/document/primary%3ADownload"
                "documents"  -> "content://com.android.externalstorage.documents/document/primary%3ADocuments"
                else         -> null
            }
            // Only a known folder name sets a starting location; the picker may ignore it, but the
            // selection still works.
            if (pathUri != null) putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(pathUri))
        }
    })
}
