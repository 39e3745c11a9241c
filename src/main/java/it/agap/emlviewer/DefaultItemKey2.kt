package it.agap.emlviewer

/**
 * Behaves like DefaultItemKey: every item gets a null content type.
 */
internal object DefaultItemKey2 : Function1<Any, Nothing?> {

    /** Default content type for lazy list items: always null. */
    override fun invoke(item: Any): Nothing? = null
}
