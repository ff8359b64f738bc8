/*
 * Implements each BaseService operation as a single call on getDao(), passing arguments, results
 * and exceptions straight through; a subclass only supplies the DAO.
 */
package com.zalmevel.emobile.api.service.impl;

import com.zalmevel.emobile.api.dao.BaseDao;
import com.zalmevel.emobile.api.service.BaseService;

/**
 * Runs the common operations through the DAO that each service hands over.
 */
public abstract class AbstractBaseServiceImpl<T> implements BaseService<T> {

    /**
     * Called again for every operation, so it must return a non-null DAO whenever any method runs.
     */
    public abstract BaseDao<T> getDao();

    @Override
    public void save(T t) throws Exception {
        getDao().save(t);
    }

    @Override
    public void update(T t) throws Exception {
        getDao().update(t);
    }

    @Override
    public void delete(Object id) throws Exception {
        getDao().delete(id);
    }

    @Override
    public T queryObject(Object id) throws Exception {
        return getDao().queryObject(id);
    }
}
