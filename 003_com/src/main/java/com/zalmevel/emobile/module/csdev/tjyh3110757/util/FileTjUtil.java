package com.zalmevel.emobile.module.csdev.tjyh3110757.util;

import cn.com.zaldavan.ws.filemanager.MTOMServerService;
import cn.com.zaldavan.ws.filemanager.MTOMServerService_Service;
import cn.com.zaldavan.ws.filemanager.WboComUnitService;

import com.zalmevel.emobile.common.util.PropertiesUtils;

import java.io.InputStream;

import javax.activation.DataHandler;

/**
 * Calls to the file encryption service: files go up and down through its transfer service (MTOM), and its unit
 * service tells and changes their encryption. Addresses and account in csdev/tjyh3110757/tjyh3110757.properties.
 */
public class FileTjUtil {

    private static final String FILE = "csdev/tjyh3110757/tjyh3110757.properties";

    public static String getWboComUnitUrl() {
        return PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.wboComUnitUrl");
    }

    public static String getMTOMServerUrl() {
        return PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.mtomServerUrl");
    }

    /**
     * Private: only the encrypt and decrypt calls send the account.
     */
    private static String getAccount() {
        return PropertiesUtils.getProperty(FILE, "emobile.tjyh3110757.account");
    }

    /**
     * Sends the file up; gives its path on the service.
     */
    public static String uploadFile(String fileName, DataHandler dataHandler) throws Exception {
        // Each call builds a new client, so nothing is shared between threads.
        return new MTOMServerService_Service().getMTOMServer().upload(fileName, dataHandler);
    }

    /**
     * 0 for an encrypted file, 1 for a plain one.
     */
    public static Integer getFileType(String path) throws Exception {
        return new WboComUnitService().getWboComUnitPort().getFileType(path);
    }

    /**
     * Gives the path of the decrypted copy.
     */
    public static String getDecryptFile(String path) {
        // Decrypt and encrypt run under the configured account; a missing account key sends null.
        return new WboComUnitService().getWboComUnitPort().decryptFile(path, getAccount());
    }

    /**
     * Gives the path of the encrypted copy.
     */
    public static String getEncryptFile(String path) {
        return new WboComUnitService().getWboComUnitPort().encryptFile(path, getAccount());
    }

    public static InputStream downloadFile(String path) throws Exception {
        // The answer carries the file name and content; only the content is used.
        MTOMServerService server = new MTOMServerService_Service().getMTOMServer();
        // The caller owns the returned stream and must close it.
        return server.download(path).getDataHandler().getInputStream();
    }
}
