/*
 * Groups a source path, a file name and the result proxy to answer for one export.
 */
package app.audio.export

import results.ResultProxy

data class PendingAudioExport(
    val sourcePath: String,
    val fileName: String,
    val result: ResultProxy,
)
