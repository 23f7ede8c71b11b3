/*
 * Orders files by bare name, with case-sensitive string comparison, so directory flows load in a
 * fixed order.
 */
package elnonix

import java.io.File

class FlowFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
