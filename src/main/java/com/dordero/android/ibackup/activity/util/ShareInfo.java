/*
 * Value object describing one item to share: its type, path, name, thumbnail flag, version, an
 * optional link and a sync marker. Two instances count as equal when their type and path match.
 */
package com.dordero.android.ibackup.activity.util;

public class ShareInfo {
    public String fileType;
    public String filePath;
    public String fileName;
    public String filehasThumb;
    public String fileVersion;
    /**
     * Neither constructor sets this, so it stays null until assigned.
     */
    public String link;
    /**
     * Stays "" unless the six-argument constructor supplies a value.
     */
    public String is_fromSync="";

    public ShareInfo(String filepath, String filetype, String filename, String filehasThumb, String fileVersion) {
        this.fileType = filetype;
        this.filePath = filepath;
        this.fileName = filename;
        this.filehasThumb = filehasThumb;
        this.fileVersion = fileVersion;
    }
    public ShareInfo(String filepath, String filetype, String filename, String filehasThumb, String fileVersion, String is_fromSync) {
        this.fileType = filetype;
        this.filePath = filepath;
        this.fileName = filename;
        this.filehasThumb = filehasThumb;
        this.fileVersion = fileVersion;
        this.is_fromSync=is_fromSync;
    }

    /**
     * Compares only type and path, so entries that differ in name or version are still equal; o is
     * expected to be a ShareInfo.
     */
    @Override
    public boolean equals(Object o)
    {
        ShareInfo shareObj = (ShareInfo)o;
        return shareObj.fileType.equals(fileType) && shareObj.filePath.equals(filePath);

    }
}
