/*
 * Keeps one static map from file type strings to integers; getFileTypeMap creates it empty when
 * null, and setFileTypeMap replaces it.
 */
package com.dordero.android.ibackup.activity.util;

import java.util.HashMap;

public class FileTypeMap {
    static HashMap<String, Integer> fileTypeMap = null;

    public static HashMap<String, Integer> getFileTypeMap() {
        if (fileTypeMap == null)
            fileTypeMap = new HashMap<String, Integer>();
        return fileTypeMap;
    }

    public static void setFileTypeMap(HashMap<String, Integer> fileTypeMap) {
        FileTypeMap.fileTypeMap = fileTypeMap;
    }
}
