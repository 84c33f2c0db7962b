/*
 * Holds the criteria of one file logger and tests each line against them in turn: level first,
 * then tags, message text, caller class and caller package. The first criterion that fails rejects
 * the line.
 */
package com.talnodex.logger;

/**
 * Decides which log lines a file logger takes. A null criterion matches everything; a line must
 * be at least the given level and match every criterion that is set.
 */
public class LoggerFilter {

    private final String[] tags;
    private final String message;
    private final int level;
    private final String[] classes;
    private final String[] packages;

    public LoggerFilter(String[] tags, String message, int level, String[] classes, String[] packages) {
        this.tags = tags;
        this.message = message;
        this.level = level;
        this.classes = classes;
        this.packages = packages;
    }

    public boolean matches(int lineLevel, String tag, String text, String className) {
        // With level WARN (4), an INFO (3) line is rejected.
        if (lineLevel < level) {
            return false;
        }
        if (tags != null && !contains(tags, tag)) {
            return false;
        }
        if (message != null && (text == null || !text.contains(message))) {
            return false;
        }
        // The class and package criteria need the caller's class name, which Logger passes only
        // while recordStack is on. Without it, a filter that sets either criterion rejects every
        // line.
        if (classes != null && (className == null || !contains(classes, className))) {
            return false;
        }
        if (packages != null) {
            if (className == null) {
                return false;
            }
            boolean found = false;
            for (String p : packages) {
                // The prefix must end at a dot: "com.a" matches "com.a.B" but not "com.ab.C".
                if (className.startsWith(p + ".")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
