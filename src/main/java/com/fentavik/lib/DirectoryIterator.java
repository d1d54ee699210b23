/*
 * Walks a file tree recursively, counting files and summing their lengths into the public count
 * and size fields; a directory for which GenericUtils.isSymbolicDirectoryLink reports true against
 * the root is not entered.
 */
package com.fentavik.lib;

import java.io.File;

public class DirectoryIterator {
	public int count = 0;
	public long size = 0;
	
	File _root;
	
	public DirectoryIterator(File file) {
		_root = file;
		visit(file);
	}
	
	/**
	 * Leaves the root null, so the link check returns false and visit descends every directory;
	 * visit must be called explicitly.
	 */
	public DirectoryIterator() {
	}

	public void visit(File file) {
		if (file.isFile()) {
			visitFile(file);
		}
		if (file.isDirectory() && !GenericUtils.isSymbolicDirectoryLink(_root, file)) {
			visitDirectory(file);
		}
	}

	protected void visitDirectory(File file) {
		File[] fileList = file.listFiles();
		// listFiles yields null on an I/O error; such a directory is skipped.
		if (fileList == null) return;
		
		for (File f : fileList) {
			visit(f);
		}
	}

	protected void visitFile(File file) {
		++count;
		size += file.length();
	}
}
