package android.print;

/**
 * Sottoclassi dei callback di PrintDocumentAdapter, estendibili anche
 * da codice fuori dal package android.print.
 */
public class PrintCallbackHelper {

    /**
     * Declared in android.print to reach the callback's package-private constructor.
     */
    public static abstract class WriteResultCallbackProxy extends PrintDocumentAdapter.WriteResultCallback {
    }

    /**
     * Same package access, for the layout callback.
     */
    public static abstract class LayoutResultCallbackProxy extends PrintDocumentAdapter.LayoutResultCallback {
    }
}
