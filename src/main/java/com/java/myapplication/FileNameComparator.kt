/*
 * Orders files by name with plain, case-sensitive string comparison.
 */
package com.java.myapplication

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
