/*
 * Turns any item into the Uri.encode form of its toString(), for use as a joinToString transform.
 */
package lambdas

import android.net.Uri

/** Encodes each item that ProfileInstallerCallback.joinWithPipe joins, so a '|' in a name survives. */
class ItemTransform(val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(item: Any?): CharSequence = Uri.encode(item.toString())
}
