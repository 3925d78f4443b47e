/*
 * Appends text to the end of a file, encoded as UTF-8, through Kotlin's appendText.
 */
package ru.ralretec;

import java.io.File;

public final class FileAppender {
    private FileAppender() {
    }

    public static void append(File file, String text) {
        kotlin.io.FilesKt.appendText(file, text, CharsetConstants.DEFAULT);
    }
}
