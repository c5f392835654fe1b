/*
 * Synchronous file upload. Both upload and uploadFiles pass the file list, form field name, URL
 * and extra params straight to UploadUtil.uploadFile and return its string result.
 */
package com.dordevio.bbm.http;

import com.dordevio.bbm.common.UploadUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 文件上传（同步），交给 common.UploadUtil
 */
public class FileUploader {

    public static String upload(ArrayList files, String field, String url, Map params) {
        return UploadUtil.uploadFile(files, field, url, params);
    }

    public static String uploadFiles(ArrayList files, String field, String url, Map params) {
        return upload(files, field, url, params);
    }
}
