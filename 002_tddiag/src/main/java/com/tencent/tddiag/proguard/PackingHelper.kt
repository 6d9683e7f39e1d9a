/*
 * Recursively gathers the readable files under a source into FileEntry records, which share one
 * base path. Each record captures the file's path, size and modification time when it is created.
 */
package com.tencent.tddiag.proguard

import com.tencent.tddiag.util.LogUtil

import java.io.File

internal object PackingHelper {
    internal class FileEntry(
            val file: File,
            val basePath: String)
        : Comparable<FileEntry> {

        val path = file.absolutePath

        val size = file.length()

        val lastModified = file.lastModified()

        override fun compareTo(other: FileEntry): Int {
            val bigger = when {
                lastModified < other.lastModified -> -1
                lastModified == other.lastModified -> 0
                else -> 1
            }
            // Negating the time comparison puts the newest files first, and equal times fall back
            // to ascending path order.
            return if (bigger != 0) -bigger else path.compareTo(other.path)
        }

        /**
         * Equality and hash use only the absolute path, so two entries for one file match even if
         * their captured size or time differ.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as FileEntry
            if (path != other.path) return false
            return true
        }

        override fun hashCode(): Int {
            return path.hashCode()
        }

        override fun toString(): String {
            return "FileEntry(" +
                    "file=$file, " +
                    "basePath=$basePath)"
        }
    }

    fun collect(src: File, basePath: String, dst: MutableList<FileEntry>) {
        if (!src.canRead()) {
            LogUtil.i("tddiag.pack", "can not read ${src.absolutePath}")
            return
        }
        when {
            src.isFile -> dst += FileEntry(src, basePath)
            // A directory whose listing fails yields null and adds nothing, and the base path is
            // passed down unchanged.
            src.isDirectory -> src.listFiles()?.forEach { collect(it, basePath, dst) }
            else -> LogUtil.i("tddiag.pack", "Invalid file type ${src.absolutePath}")
        }
    }
}
