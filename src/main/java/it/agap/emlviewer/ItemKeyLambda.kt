package it.agap.emlviewer

/**
 * Maps an index of a lazy list to the key of the item at that index.
 */
internal class ItemKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: MutableList<Any>
) : Function1<Int, Any> {
    /**
     * The index must lie within items. The item is looked up on each call, so later changes to the
     * list are seen.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
