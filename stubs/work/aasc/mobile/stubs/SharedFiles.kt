/*
 * Stand-in for another app's content provider, the one a share's images come from: it serves this
 * machine's files by their path, content://AUTHORITY/PATH, with their names and types.
 */
package work.aasc.mobile.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class SharedFiles : ContentProvider() {
    private fun file(uri: Uri) = File(uri.path ?: "")

    override fun onCreate() = true

    override fun getType(uri: Uri): String? =
        when (file(uri).extension.lowercase()) {
            "heic" -> "image/heic"
            "webp" -> "image/webp"
            else -> URLConnection.guessContentTypeFromName(file(uri).name)
        }

    /**
     * The mode is ignored: every file opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Projection, selection and order are ignored: one row, display name only.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file(uri).name)) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.example.gallery.files"
    }
}
