package com.talnodex.util;

/**
 * Reads the text out of a speech dictation result: {"ws":[{"cw":[{"w":"word"}, ...]}, ...]}.
 */
public class JsonParser {

    /** The first candidate word of every segment, joined (ResultFormatter reads it). */
    public static String parseIatResult(String json) {
        return ResultFormatter.parseResult(json);
    }
}
