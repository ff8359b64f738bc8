package com.zalmevel.emobile.module.sys.scheduling;

import com.zalmevel.emobile.module.sys.entity.SysBaseFileEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a stored file to the object storage of the given template. No object storage client is in this tree,
 * so the file stays where it is and the copy is logged as not done.
 */
public class SysBaseFileUploadToOSSTask implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(SysBaseFileUploadToOSSTask.class);

    /**
     * Used only in the log line.
     */
    private final String ossTemplateId;

    /**
     * Must not be null, or run fails when it reads the path.
     */
    private final SysBaseFileEntity baseFile;

    public SysBaseFileUploadToOSSTask(String ossTemplateId, SysBaseFileEntity baseFile) {
        this.ossTemplateId = ossTemplateId;
        this.baseFile = baseFile;
    }

    @Override
    public void run() {
        // baseFile is not changed, so its storage status stays as it was.
        logger.warn("no object storage client for template {}: file {} not copied", ossTemplateId, baseFile.getPath());
    }
}
