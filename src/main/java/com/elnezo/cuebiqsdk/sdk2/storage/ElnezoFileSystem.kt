/*
 * Reads and writes text files kept in the app's private files directory, turning every step that
 * can throw into an ElnezoError through QTry.catching. Steps are chained with flatMap, so the
 * first failure skips the rest and is returned as is. Writing creates the file first when it is
 * absent.
 */
package com.elnezo.cuebiqsdk.sdk2.storage

import android.content.Context
import com.elnezo.cuebiqsdk.kotlinfeat.ElnezoError
import com.elnezo.cuebiqsdk.kotlinfeat.QTry
import java.io.File
import kotlin.text.Charsets

internal class ElnezoFileSystem(
        val context: Context
) : FileSystem {

    override fun read(
            fileName: String
    ): QTry<String, ElnezoError> =
            QTry.catching({ ElnezoError.generic(it) }) {
                File(context.filesDir, fileName)
            }
            .flatMap {
                QTry.catching({ ElnezoError.generic(it) }) {
                    // A missing or unreadable file becomes a failed QTry rather than empty text.
                    it.readText(Charsets.UTF_8)
                }
            }

    override fun write(
            fileName: String,
            text: String
    ): QTry<Unit, ElnezoError> =
            QTry.catching({ ElnezoError.generic(it) }) {
                File(context.filesDir, fileName)
            }
            .flatMap { file ->
                QTry.catching({ ElnezoError.generic(it) }) { file to file.exists() }
            }
            .flatMap { (file, exists) ->
                if (exists) {
                    QTry.success(file)
                }
                else {
                    // The Boolean from createNewFile is dropped by map, so the File itself moves
                    // on to the write step.
                    QTry.catching({ ElnezoError.generic(it) }) {
                        file.createNewFile()
                    }.map { file }
                }
            }.flatMap {
                QTry.catching({ ElnezoError.generic(it) }) {
                    // writeText replaces any earlier content instead of appending to it.
                    it.writeText(text)
                }
            }
}
