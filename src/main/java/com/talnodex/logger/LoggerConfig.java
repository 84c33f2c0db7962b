package com.talnodex.logger;

/**
 * One file logger: which lines it takes, the directory and the file name it writes to.
 */
public class LoggerConfig {

    private final LoggerFilter filter;
    private final String dir;
    private final String fileName;

    public LoggerConfig(LoggerFilter filter, String dir, String fileName) {
        this.filter = filter;
        this.dir = dir;
        this.fileName = fileName;
    }

    public LoggerFilter getFilter() {
        return filter;
    }

    public String getDir() {
        return dir;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "LoggerConfig{dir=" + dir + ", fileName=" + fileName + "}";
    }
}
