package it.agap.emlviewer

/**
 * Ignores the item, so every item gets the same null content type.
 */
internal object DefaultItemKey : Function1<Any, Nothing?> {

    /** Default content type for lazy list items: always null. */
    override fun invoke(item: Any): Nothing? = null
}
