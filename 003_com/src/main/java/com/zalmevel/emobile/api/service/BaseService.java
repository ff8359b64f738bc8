/*
 * Service contract for save, update, delete and lookup by id.
 */
package com.zalmevel.emobile.api.service;

public interface BaseService<T> {

    void save(T t) throws Exception;

    void update(T t) throws Exception;

    void delete(Object id) throws Exception;

    T queryObject(Object id) throws Exception;
}
