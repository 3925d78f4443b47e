/*
 * The charset that FileAppender writes with: Kotlin's UTF-8 constant.
 */
package ru.ralretec;

import java.nio.charset.Charset;

public final class CharsetConstants {
    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;

    private CharsetConstants() {
    }
}
