package com.zalmevel.emobile.module.csdev.tjyh3110757.task;

import com.zalmevel.emobile.module.sys.entity.SysBaseFileEntity;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work done after a user's file is saved. What the customer's system does with it is not in this tree, so the
 * saved file is logged.
 */
public class TjyhTask implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(TjyhTask.class);

    private final SysBaseUserEntity baseUser;

    private final SysBaseFileEntity baseFile;

    /**
     * baseUser may be null; baseFile must not be, or run throws.
     */
    public TjyhTask(SysBaseUserEntity baseUser, SysBaseFileEntity baseFile) {
        this.baseUser = baseUser;
        this.baseFile = baseFile;
    }

    @Override
    public void run() {
        // A missing user is logged as null rather than failing the task.
        logger.info("file {} saved by user {}", baseFile.getPath(), baseUser == null ? null : baseUser.getId());
    }
}
