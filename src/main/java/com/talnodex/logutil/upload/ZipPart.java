/*
 * Pairs one zip archive with the log files packed into it, so delete() removes the archive and
 * those sources together.
 */
package com.talnodex.logutil.upload;

import java.io.File;
import java.util.List;

/**
 * 压缩后的zip文件
 */
class ZipPart {
	public File file;
	public List<File> sourceFiles;

	public ZipPart(File file, List<File> sourceFiles) {
		this.file = file;
		this.sourceFiles = sourceFiles;
	}

	public void delete() {
		file.delete();
		for (File sourceFile : sourceFiles) {
			sourceFile.delete();
		}
	}
}
