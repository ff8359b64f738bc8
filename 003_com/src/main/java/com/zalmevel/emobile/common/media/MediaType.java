package com.zalmevel.emobile.common.media;

/**
 * Kind of medium a stored file is kept as; its number goes into the file record.
 */
public interface MediaType {

    /**
     * The number is stored, so a kind must keep its number once files exist.
     */
    int mediaType();
}
