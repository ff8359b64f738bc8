/*
 * Holds the record of one stored file: its name, extension, content type, size, path, parent id
 * and several int flags and statuses. Only name, extension and path have getters in this class;
 * every other field has only a setter here.
 */
package com.zalmevel.emobile.module.sys.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SysBaseFileEntity extends BaseEntity {

    private String name;

    private String extension;

    private String contentType;

    /**
     * Kept as a long, so sizes above the int limit of 2147483647 fit without overflow.
     */
    private long size;

    private String path;

    private int fileFrom;

    private int fileDelete;

    private int open;

    private int mediaType;

    private String parentId;

    private int thumbnail;

    private int backupStatus;

    /**
     * A primitive int that starts at 0. SysBaseFileStorageStatusConsts.NOT_STORE is 0, so a record
     * whose storage status was never set reads as NOT_STORE.
     */
    private int storageStatus;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileFrom(int fileFrom) {
        this.fileFrom = fileFrom;
    }

    public void setFileDelete(int fileDelete) {
        this.fileDelete = fileDelete;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setBackupStatus(int backupStatus) {
        this.backupStatus = backupStatus;
    }

    public void setStorageStatus(int storageStatus) {
        this.storageStatus = storageStatus;
    }
}
