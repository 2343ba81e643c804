/*
 * Answers whether anything exists at a path, a file and a directory alike.
 */
package common

import java.io.File

object AudioFiles {
    fun exists(path: String): Boolean = File(path).exists()
}
