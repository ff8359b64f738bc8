package com.zalmevel.emobile.module.core.service;

import com.zalmevel.emobile.module.core.entity.CustomDataSourcePropertiesEntity;
import com.zalmevel.emobile.module.core.entity.CustomRedisPropertiesEntity;

/**
 * A customer's own source of the database and Redis sign-in.
 */
public interface CustomDataSourceInterface {

    /**
     * Database sign-in, supplied by the implementing class.
     */
    CustomDataSourcePropertiesEntity getDataSourceProperties();

    CustomRedisPropertiesEntity getRedisProperties();
}
