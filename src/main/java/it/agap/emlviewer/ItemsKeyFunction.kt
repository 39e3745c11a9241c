/*
 * Turns a list index into a key computed from that item.
 */
package it.agap.emlviewer

internal class ItemsKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
