/*
 * Holds a file's name and size, both fixed at construction. Neither value is checked, so a null
 * name or a zero or negative size passes through unchanged.
 */
package com.ixlanor.helpdesk.model;

/**
 * The display name and size of a file picked for upload.
 */
public class FileInfo {

    private final String fileName;
    private final long fileSize;

    public FileInfo(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }
}
