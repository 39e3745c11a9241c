/*
 * Maps a list index to its item's content type by applying the given function.
 */
package it.agap.emlviewer

internal class ItemsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
