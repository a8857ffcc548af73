/*
 * Shared network constants; UTF_8 is a ready-made Charset.
 */
package ru.taltavia.faktura.network;

import java.nio.charset.Charset;

public final class Constants {

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Constants() {
    }
}
