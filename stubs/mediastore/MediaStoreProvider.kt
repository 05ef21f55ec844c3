// Stand-in for the device's MediaStore images provider (content://media/external/images/media),
// which Robolectric, the test host, lacks. Rows live in an in-memory SQLite table. On creation it
// indexes the image files already on external storage, as the device's media scanner does.
package com.mivovia.proeditor.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaStore.MediaColumns.DATA} TEXT UNIQUE, " +
                "${MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME} TEXT, " +
                "${MediaStore.Images.ImageColumns.BUCKET_ID} INTEGER, " +
                "${MediaStore.MediaColumns.TITLE} TEXT, " +
                "${MediaStore.Images.ImageColumns.DESCRIPTION} TEXT, " +
                "${MediaStore.Images.ImageColumns.DATE_TAKEN} INTEGER, " +
                "${MediaStore.MediaColumns.DATE_ADDED} INTEGER, " +
                "${MediaStore.MediaColumns.DATE_MODIFIED} INTEGER)"
        )
        scanExternalStorage()
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // The uri is ignored here and in update and delete: an appended id does not narrow the
        // rows, unlike the device's MediaStore.
        val cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder)
        context?.let { cursor.setNotificationUri(it.contentResolver, uri) }
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = insertRow(ContentValues(values ?: ContentValues()))
        return if (id == -1L) null else ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return db.delete(TABLE, selection, selectionArgs)
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return db.update(TABLE, values, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String? = "image/*"

    /**
     * Indexes every image file already under external storage, with date_added and date_modified
     * both from its lastModified, as the device's media scanner does.
     */
    private fun scanExternalStorage() {
        val root = Environment.getExternalStorageDirectory() ?: return
        root.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in IMAGE_EXTENSIONS }
            .forEach { file ->
                val modified = seconds(file.lastModified())
                val row = ContentValues()
                row.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                row.put(MediaStore.MediaColumns.DATE_ADDED, modified)
                insertRow(row)
            }
    }

    /**
     * As on a device: the album is the folder holding the file at _data, whatever the caller said,
     * and date_modified is the file's lastModified. A row for an existing _data is replaced.
     */
    private fun insertRow(row: ContentValues): Long {
        val path = row.getAsString(MediaStore.MediaColumns.DATA)
        if (path != null) {
            val file = File(path)
            row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.parentFile?.name)
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, seconds(file.lastModified()))
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, seconds(System.currentTimeMillis()))
        }
        return db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun seconds(millis: Long): Long = millis / 1000

    companion object {
        private const val TABLE = "images"
        private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
    }
}
