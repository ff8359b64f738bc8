/*
 * Stores uploaded files and resolves stored files for download, routing both through an external
 * encryption service when configuration enables it. saveFile falls back to defaultSaveFile when
 * the feature or upload encryption is off or the extension is whitelisted. Otherwise it stages the
 * upload in a temp file, sends it to the service, and keeps either the service's decrypted copy
 * (type 0) or the original bytes. Both save paths persist a SysBaseFileEntity, may queue an OSS
 * backup and run TjyhTask. getFile throws UnsupportedOperationException in the cases it does not
 * handle, and for type 1 points the returned entity at a downloaded encrypted temp copy.
 */
package com.zalmevel.emobile.module.csdev.tjyh3110757.service.impl;

import com.zalmevel.emobile.common.media.MediaType;
import com.zalmevel.emobile.core.exception.EMException;
import com.zalmevel.emobile.core.threadpool.TaskThreadPool;
import com.zalmevel.emobile.core.util.BaseUserCacheUtil;
import com.zalmevel.emobile.core.util.FileUtils;
import com.zalmevel.emobile.core.util.cache.SysCacheUtils;
import com.zalmevel.emobile.module.csdev.tjyh3110757.task.TjyhTask;
import com.zalmevel.emobile.module.csdev.tjyh3110757.util.EnabledUtil;
import com.zalmevel.emobile.module.csdev.tjyh3110757.util.FileTjUtil;
import com.zalmevel.emobile.module.sys.dao.SysBaseFileDao;
import com.zalmevel.emobile.module.sys.entity.SysBaseFileEntity;
import com.zalmevel.emobile.module.sys.entity.SysBaseFileStorageStatusConsts;
import com.zalmevel.emobile.module.sys.entity.SysBaseSettingEntity;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;
import com.zalmevel.emobile.module.sys.scheduling.SysBaseFileUploadToOSSTask;
import com.zalmevel.emobile.module.sys.service.impl.AbstractSysCustomBaseFileServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TjyhBaseFileServiceImpl extends AbstractSysCustomBaseFileServiceImpl{
	
	@Autowired
	private SysBaseFileDao sysBaseFileDao;
	protected static Logger logger = LoggerFactory.getLogger(TjyhBaseFileServiceImpl.class);
	

	/**
	 * 保存文件
	 * @param is 输入流
	 * @param filesize 文件大小
	 * @param destination
	 * @param fileFrom
	 * @param originalFilename
	 * @param contentType
	 * @param open
	 * @param mediaType 文件媒介(普通类型,网页类型)
	 * @return 文件
	 * @throws Exception
	 */
	public SysBaseFileEntity saveFile(InputStream is, long filesize, File destination, int fileFrom,
    String originalFilename, String contentType, boolean open, MediaType mediaType,String parentId) throws Exception {
		/**
		 * 处理逻辑：
		 * 1、未开启配置或者文件后缀在白名单内时，按默认方法保存
		 * 2、否则将文件上传到加密服务获取文件类型，类型为0时下载解密后的文件保存，否则直接保存原文件
		 */
		if(!EnabledUtil.getEnable()) {
			//配置文件内容未开启 即为false就进行默认方法处理
			return defaultSaveFile(is, filesize, destination, fileFrom, originalFilename,
					contentType, open, mediaType, parentId);
		}
		if(!EnabledUtil.getUploadEncrypt()) {
			//配置文件内容未开启 即为false或者未配置任何内容就进行默认方法处理
			return defaultSaveFile(is, filesize, destination, fileFrom, originalFilename,
					contentType, open, mediaType, parentId);
		}
		
        // A null destination is replaced by a new path from FileUtils.getFilePath for this
        // fileFrom; an existing directory is rejected, while a path that does not yet exist is
        // accepted.
        if (destination == null) {
            destination = new File(FileUtils.getFilePath(fileFrom));
        } else if (destination.exists() && !destination.isFile()) {
            throw new IllegalArgumentException("destination must be a file");
        }
        String fileName = originalFilename;
        if (StringUtils.isBlank(originalFilename)) {
            fileName = destination.getName();
        }
        // The extension is whatever follows the last dot of the name as given, before any
        // directory part is stripped: 'report.final.PDF' gives 'PDF', and a name with no dot gives
        // an empty string.
        String extension = fileName.indexOf(".") > -1
			               ? fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()) : null;
        extension = StringUtils.defaultIfBlank(extension, "");//扩展名称
        try {
        	// Keeps only the last non-blank segment after backslashes, then after slashes, so
        	// 'C:\docs\a.txt' and 'docs/a.txt' both become 'a.txt'.
        	if(fileName.contains("\\")) {
            	String[] nameArry = fileName.split("\\\\");
            	if(nameArry.length>1) {
            		String nametemp = nameArry[nameArry.length-1];
            		if(StringUtils.isNotBlank(nametemp)) {
            			fileName = nametemp;
            		}
            	}
            }
            if(fileName.contains("/")) {
            	String[] nameArry = fileName.split("/");
            	if(nameArry.length>1) {
            		String nametemp = nameArry[nameArry.length-1];
            		if(StringUtils.isNotBlank(nametemp)) {
            			fileName = nametemp;
            		}
            	}
            }
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
        
        //配置中不进行格式限制的白名单后缀格式
        String whitesuffix = EnabledUtil.getWhitesuffixUpload();
        logger.info("上传的文件拓展名："+extension+",上传的文件名："+fileName+",配置不进行格式限制的配置内容："+whitesuffix);
        // The whitelist test uses the extension as computed above and ignores case, so whitelisted
        // types never reach the encryption service.
        if(inWhitesuffix(whitesuffix, extension)) {
        	//默认方法进行文件的保存
        	return defaultSaveFile(is, filesize, destination, fileFrom, originalFilename,
					contentType, open, mediaType, parentId);
        }
        File tempFile = null;
        try {
        	// The upload is copied to a temp file first because the service call reads the content
        	// through a FileDataSource over that file.
        	tempFile = FileUtils.getTempFileByName(fileName);
        	org.apache.commons.io.FileUtils.copyInputStreamToFile(is, tempFile);
			FileDataSource fileDataSource = new FileDataSource(tempFile);
			//将要上传的文件内容通过DataHandler构造
			DataHandler dataHandler = new DataHandler(fileDataSource);
			String urlString = FileTjUtil.uploadFile(fileName, dataHandler);//根据上传文件展示名称和数据流，返回指定的文件路径
			// A blank URL, or a null type from the service, aborts the save with EMException; the
			// finally block below still deletes the temp directory and closes the input.
			if(StringUtils.isBlank(urlString)) {
				throw new EMException("文件上传到加密服务异常");
			}
			Integer fileType = FileTjUtil.getFileType(urlString);
			if(fileType == null) {
				throw new EMException("文件加密类型获取异常");
			}
			// For type 0 the file downloaded from getDecryptFile's address is written into
			// destination; any other type writes the staged copy of the uploaded bytes.
			if(fileType != null && fileType == 0) {
				//获取解密后的文件地址，进行下载
				String filepath = FileTjUtil.getDecryptFile(urlString);
				if(StringUtils.isBlank(filepath)) {
					throw new EMException("文件解密异常");
				}
				InputStream input = null;
				try {
					//根据文件地址下载文件
					input = FileTjUtil.downloadFile(filepath);
					if(input == null) {
						throw new EMException("文件解密后下载异常");
					}
					//将文件保存到目标文件中
					org.apache.commons.io.FileUtils.copyInputStreamToFile(input, destination);
				} finally {
					//关闭下载的文件流
					if(input != null) {
						input.close();
					}
				}
			} else {
				//直接将原文件保存到指定位置
				org.apache.commons.io.FileUtils.copyInputStreamToFile(new FileInputStream(tempFile), destination);
			}
        } finally {
        	// This cleanup runs on success and on every exception above, so no staged copy is left
        	// behind; the caller's stream is closed here and close errors are ignored.
        	if(tempFile != null) {
        		//删除临时文件本身和所在文件夹即可
        		org.apache.commons.io.FileUtils.forceDelete(tempFile.getParentFile());
        	}
        	if(is != null) {
        		//关闭请求的文件流
        		try {
					is.close();
				} catch (Exception e) {
				}
        	}
		}

        // Size and canonical path are read from destination, so for type 0 they describe the
        // downloaded copy rather than the upload.
        SysBaseFileEntity baseFile = new SysBaseFileEntity();
        baseFile.setName(fileName);
        baseFile.setExtension(extension);
        baseFile.setContentType(contentType);
        baseFile.setSize(destination.length());
        baseFile.setPath(destination.getCanonicalPath());
        baseFile.setFileFrom(fileFrom);
        baseFile.setFileDelete(0);
        // When open is false the open field is left as the entity defaults it; a non-blank
        // parentId also marks the record as a thumbnail.
        if (open) {
        baseFile.setOpen(1);
        }
        if (mediaType != null) {
        baseFile.setMediaType(mediaType.mediaType());
        }
        if (StringUtils.isNotBlank(parentId)) {
        baseFile.setParentId(parentId);
        baseFile.setThumbnail(1);
        }
        
        //备份状态
        baseFile.setBackupStatus(0);
        baseFile.setStorageStatus(SysBaseFileStorageStatusConsts.NOT_STORE);
        // The record is saved before the OSS task and TjyhTask start, so both receive an entity
        // that has already been persisted.
        sysBaseFileDao.save(baseFile);
        
        // 判断是否开启了将文件存储到OSS的定时器
        SysBaseSettingEntity baseSetting = SysCacheUtils.getBaseSetting();
        // Comparing through Integer(1).equals treats a null setting as off instead of failing on
        // unboxing; both the flag and an OSS template are required.
        if (new Integer(1).equals(baseSetting.getEnableFileStorage()) && baseSetting.getOssTemplate()!= null) {
        	
            // 开启了，异步备份到oss中
        	TaskThreadPool.execute(new SysBaseFileUploadToOSSTask(baseSetting.getOssTemplate().getId(), baseFile));
        	
        }
        
        // A true syncDealTask runs TjyhTask on the thread pool and returns at once; false runs it
        // on this thread before returning. The current user is read here and handed to the task in
        // both cases.
        boolean flag = EnabledUtil.syncDealTask();
        SysBaseUserEntity baseUser = BaseUserCacheUtil.getCurrentBaseUser();
        if(flag) {
			//异步执行逻辑
        	TaskThreadPool.execute(new TjyhTask(baseUser, baseFile));
		} else {
			//同步处理逻辑
			new TjyhTask(baseUser, baseFile).run();
		}
        
        return baseFile;
    }
	
    /**
     * 获取文件
     * @param request
     * @param baseUser
     * @param mediaId 文件id
     * @param thumbnail 是否是缩略图
     * @param isOpen 是否是公开文件
     * @param groupid 群组id
     * @param incloudStream 是否获取文件流
     * @param gettemp 是否获取临时文件
     * @return 文件
     * @throws Exception
     *
     * 根据文件ID查询文件对象获取到文件路径，经加密服务判断为需要加密时，返回加密后的临时文件路径
     */
    public SysBaseFileEntity getFile(HttpServletRequest request, SysBaseUserEntity baseUser, String mediaId, String thumbnail,
			boolean isOpen, String groupid, boolean incloudStream, boolean gettemp) throws Exception {
    	// Every case this method does not handle is signalled by throwing
    	// UnsupportedOperationException rather than returning null: temp requests, feature off,
    	// download decryption off, and whitelisted extensions.
    	if(gettemp) {
    		//获取临时文件时不进行处理
    		throw new UnsupportedOperationException();
    	}
    	
    	if(!EnabledUtil.getEnable()) {
			//配置文件内容未开启 即为false就进行默认方法处理
    		throw new UnsupportedOperationException();
		}
    	
    	if(!EnabledUtil.getDownloadDecrypt()) {
			//配置文件内容未开启 即为false,进行默认处理
    		throw new UnsupportedOperationException();
		}
    	
    	
    	// An unknown mediaId gives null from the DAO, and null is returned without calling the
    	// service.
    	SysBaseFileEntity baseFile = sysBaseFileDao.queryObject(mediaId);
    	if(baseFile != null) {
    		String fileExtension = getFileExtension(baseFile);//获取文件拓展名
    		//配置中不进行格式限制的白名单后缀格式
            String whitesuffix = EnabledUtil.getWhitesuffixDownload();
            logger.info("下载的文件拓展名："+fileExtension+",下载的文件名："+baseFile.getName()+",配置不进行格式限制的配置内容："+whitesuffix);
            if(inWhitesuffix(whitesuffix, fileExtension)) {
            	//默认方法进行文件的获取
            	throw new UnsupportedOperationException();
            }
    		// The stored file is sent to the service by its path on each non-whitelisted download,
    		// only to learn its type.
    		FileDataSource fileDataSource = new FileDataSource(baseFile.getPath());
			//将要上传的文件内容通过DataHandler构造
			DataHandler dataHandler = new DataHandler(fileDataSource);
			String urlString = FileTjUtil.uploadFile(baseFile.getName(), dataHandler);//根据上传文件展示名称和数据流，返回指定的文件路径
			if(StringUtils.isBlank(urlString)) {
				throw new EMException("文件上传到加密服务异常");
			}
			Integer fileType = FileTjUtil.getFileType(urlString);
			if(fileType == null) {
				throw new EMException("文件加密类型获取异常");
			}
			// Only type 1 changes the result: the encrypted copy is downloaded into a temp file
			// named after the stored name, and the returned entity's path points there. Nothing
			// here writes that path back through the DAO, and other types return the stored path
			// unchanged.
			if(fileType == 1) {
				//根据返回的加密地址，将文件进行下载，并且保存到本地，修改文件路径指向
				String filepath = FileTjUtil.getEncryptFile(urlString);
				if(StringUtils.isBlank(filepath)) {
					throw new EMException("文件加密异常");
				}
				InputStream input = null;
				File tempFile = FileUtils.getTempFileByName(baseFile.getName());
				try {
					//根据文件地址下载文件
					input = FileTjUtil.downloadFile(filepath);
					if(input == null) {
						throw new EMException("文件加密后下载异常");
					}
					//将文件保存到临时文件路径中
					org.apache.commons.io.FileUtils.copyInputStreamToFile(input, tempFile);
				} finally {
					//关闭下载的文件流
					if(input != null) {
						input.close();
					}
				}
				baseFile.setPath(tempFile.getCanonicalPath());
			}
    	}
		return baseFile;
	}
	
    /**
     * Splits the whitelist on any run of non-alphanumeric characters and compares ignoring case,
     * so 'pdf, DOCX;png' accepts 'docx'. A blank extension never matches, and the empty token from
     * a leading separator cannot match a non-blank extension.
     */
    private boolean inWhitesuffix(String whitesuffix, String extension) {
    	if(StringUtils.isBlank(extension)) {
    		return false;
    	}
    	for(String suffix : whitesuffix.split("[^A-Za-z0-9]+")) {
    		if(suffix.equalsIgnoreCase(extension)) {
    			return true;
    		}
    	}
    	return false;
    }
	
    /**
     * Uses the stored extension if present, else the part after the last dot of the name,
     * lower-cased: 'Report.Final.PDF' gives 'pdf', while 'notes' or a name ending in a dot gives
     * an empty string.
     */
    private String getFileExtension(SysBaseFileEntity baseFile) {
		String filetype = baseFile.getExtension();//文件的拓展名，如果没有保存的话进行切割处理获取文件的拓展名称信息
    	if(StringUtils.isBlank(filetype)) {
    		String fileName = StringUtils.defaultIfBlank(baseFile.getName(), "");
    		if(fileName.contains(".")) {
            	String[] fileNameArry = fileName.split("\\.");
            	if(fileNameArry.length>1) {
            		filetype = fileNameArry[fileNameArry.length-1];
            	}
            }
    	}
    	filetype = StringUtils.defaultIfBlank(filetype, "");
    	return filetype.toLowerCase();
	}
	
	/**
     * 默认保存文件的处理，即为关闭上传加密文件的配置时候，执行的公用方式上传文件
     */
	private SysBaseFileEntity defaultSaveFile(InputStream is, long filesize, File destination, int fileFrom,
    String originalFilename, String contentType, boolean open, MediaType mediaType,String parentId) throws Exception {
        // Unlike saveFile, this path writes the stream to destination before deriving the display
        // name, and the extension stays null when the name has no dot.
        try {
            if (destination == null) {
                destination = new File(FileUtils.getFilePath(fileFrom));
            } else if (destination.exists() && !destination.isFile()) {
                throw new IllegalArgumentException("destination must be a file");
            }
            String fileName = originalFilename;
            if (StringUtils.isBlank(originalFilename)) {
                fileName = destination.getName();
            }
            String extension = fileName.indexOf(".") > -1
    			               ? fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()) : null;
            org.apache.commons.io.FileUtils.copyInputStreamToFile(is, destination);
            
            try {
            	if(fileName.contains("\\")) {
                	String[] nameArry = fileName.split("\\\\");
                	if(nameArry.length>1) {
                		String nametemp = nameArry[nameArry.length-1];
                		if(StringUtils.isNotBlank(nametemp)) {
                			fileName = nametemp;
                		}
                	}
                }
                if(fileName.contains("/")) {
                	String[] nameArry = fileName.split("/");
                	if(nameArry.length>1) {
                		String nametemp = nameArry[nameArry.length-1];
                		if(StringUtils.isNotBlank(nametemp)) {
                			fileName = nametemp;
                		}
                	}
                }
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}

            // The record, OSS backup and TjyhTask steps match saveFile and apply to the file just
            // written to destination.
            SysBaseFileEntity baseFile = new SysBaseFileEntity();
            baseFile.setName(fileName);
            baseFile.setExtension(extension);
            baseFile.setContentType(contentType);
            baseFile.setSize(destination.length());
            baseFile.setPath(destination.getCanonicalPath());
            baseFile.setFileFrom(fileFrom);
            baseFile.setFileDelete(0);
            if (open) {
            baseFile.setOpen(1);
            }
            if (mediaType != null) {
            baseFile.setMediaType(mediaType.mediaType());
            }
            if (StringUtils.isNotBlank(parentId)) {
            baseFile.setParentId(parentId);
            baseFile.setThumbnail(1);
            }
            
            //备份状态
            baseFile.setBackupStatus(0);
            baseFile.setStorageStatus(SysBaseFileStorageStatusConsts.NOT_STORE);
            sysBaseFileDao.save(baseFile);
            
  		  // 判断是否开启了将文件存储到OSS的定时器
  		  SysBaseSettingEntity baseSetting = SysCacheUtils.getBaseSetting();
  		  if (new Integer(1).equals(baseSetting.getEnableFileStorage()) && baseSetting.getOssTemplate()!= null) {
  			  
  			// 开启了，异步备份到oss中
  			TaskThreadPool.execute(new SysBaseFileUploadToOSSTask(baseSetting.getOssTemplate().getId(), baseFile));
  			
  		  }
            
            boolean flag = EnabledUtil.syncDealTask();
            SysBaseUserEntity baseUser = BaseUserCacheUtil.getCurrentBaseUser();
            if(flag) {
    			//异步执行逻辑
            	TaskThreadPool.execute(new TjyhTask(baseUser, baseFile));
    		} else {
    			//同步处理逻辑
    			new TjyhTask(baseUser, baseFile).run();
    		}

            return baseFile;
        } finally {
            // The caller's stream is closed whether the save succeeded or threw, and close errors
            // are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }
	
}
