package com.zalmevel.emobile.api.dao;

/**
 * Statements every DAO has; the mapper XML of each DAO names them save, update, delete and queryObject.
 */
public interface BaseDao<T> {

    void save(T t) throws Exception;

    void update(T t) throws Exception;

    /**
     * The id is taken as Object; its type must suit the mapper's statement.
     */
    void delete(Object id) throws Exception;

    T queryObject(Object id) throws Exception;
}
