/*
 * Collects the fixed server addresses the app builds its requests from. Some are absolute https
 * URLs for pages and icons; others are path fragments that start with a slash, carry no host, and
 * must be joined to a base address by the caller. Only two values are put together here,
 * nonEVSRestoreURL and getTokenURL, both starting from iBackupBaseUrl, and getXmlAsyncjsp reuses
 * newIbackupPrefix. Every field is a compile-time String constant, so Java inlines it into each
 * class that reads it, and a changed value reaches those classes only after they are recompiled.
 */
package com.dordero.android.ibackup.activity;

public class ServerList {
    public static final String PRODUCTIONSERVER = "https://www.ibackup.com/idrivee";

    /**
     * A full URL, unlike the /sc/evs/ paths below, which need a host put in front of them.
     */
    public static final String SERVER_URL = "https://evs.ibackup.com/sc/evs/getServerAddress";
    public static final String getPropertiesEvs = "/sc/evs/getProperties";

    public static final String faqURL = "https://app.ibackup.com/newibackup/appjsp/IBLiteFaq_Android.jsp";
    public static final String evsFreeSignupURL = "https://app.ibackup.com/newibackup/appjsp/IBLiteEVSFreeSingup.jsp";
    /**
     * These three paths lack the /newibackup prefix that the other app page paths carry, so they
     * resolve to a different directory on whatever host they are joined to.
     */
    public static final String idriveLinkjsp = "/appjsp/idriveLink.jsp";
    public static final String idriveUnlinkjsp = "/appjsp/idriveUnlink.jsp";
    public static final String deviceListjsp = "/appjsp/idriveDeviceList.jsp";
    public static final String deviceListURL = "https://app.ibackup.com/newibackup/appjsp/IBDeviceListNew.jsp";

    public static final String iBackupBaseUrl = "https://app.ibackup.com";
    /**
     * Ends with the token= query parameter, so the token value is appended straight onto the end
     * of this string.
     */
    public static final String webLoginBaseUrl = "https://app.ibackup.com/ibackup/desktop/Auto?token=";
    /**
     * These are bare host names with no scheme or path, unlike iBackupBaseUrl, and cannot be
     * opened as a URL until a scheme is added.
     */
    public static final String iBackupBaseUrl_old = "www5.ibackup.com";
    public static final String iBackupBaseUrl_app5 = "app5.ibackup.com";
    public static final String ibackup_backup_summary = "https://app1.ibackup.com/cgi-bin/ibackup_backup_summary.cgi";

    /**
     * Starts and ends with a slash, so it fits between a host such as iBackupBaseUrl and a page
     * name without a doubled or missing slash.
     */
    public static final String newIbackupPrefix = "/newibackup/appjsp/";
    /**
     * Resolves to iBackupBaseUrl, then /newibackup/appjsp/, then IDELiteRestore.jsp.
     */
    public static final String nonEVSRestoreURL = iBackupBaseUrl + newIbackupPrefix + "IDELiteRestore.jsp";
    /**
     * These paths already contain newIbackupPrefix, so they need only a host in front, not the
     * prefix again.
     */
    public static final String accountInfojsp = "/newibackup/appjsp/IBLiteAccountInfo.jsp";

    public static final String editPasswordjsp = "/newibackup/appjsp/IBLiteEditPassword.jsp";
    public static final String forgotPasswordUrl = "https://app.ibackup.com/qmanager/jsp/iphone_ibackup_forgotpassword.jsp";
    public static final String evsloginURL = "https://app.ibackup.com/newibackup/appjsp/IBLiteEVSLogin.jsp";
    public static final String encryptionHelpURL = "https://www.ibackup.com/android-help/encryption.html";
    public static final String generateSharejsp = "/newibackup/appjsp/IBLiteGenerateShare_evs.jsp";
    public static final String twitterURL = "https://www.ibackup.com/ibackup/referontwitter/";


    /**
     * One icon URL per file category; all sit in the same directory and differ only in the image
     * file name.
     */
    public static final String URL_File_XML = "https://www.ibackup.com/mailer/images/xml.png";
    public static final String URL_File_WORD = "https://www.ibackup.com/mailer/images/word.png";
    public static final String URL_File_VIDEO = "https://www.ibackup.com/mailer/images/mov.png";
    public static final String URL_File_UNKNOWN = "https://www.ibackup.com/mailer/images/unknown.png";
    public static final String URL_File_SCRIPT = "https://www.ibackup.com/mailer/images/script.png";
    public static final String URL_File_PPT = "https://www.ibackup.com/mailer/images/ppt.png";
    public static final String URL_File_PDF = "https://www.ibackup.com/mailer/images/pdf.png";
    public static final String URL_File_MUSIC = "https://www.ibackup.com/mailer/images/music.png";
    public static final String URL_File_HTML = "https://www.ibackup.com/mailer/images/html.png";
    public static final String URL_File_FOLDER = "https://www.ibackup.com/mailer/images/folder.png";
    public static final String URL_File_FILE = "https://www.ibackup.com/mailer/images/file.png";
    public static final String URL_File_ZIP = "https://www.ibackup.com/mailer/images/zip.png";
    public static final String URL_File_EXCEL = "https://www.ibackup.com/mailer/images/excel.png";
    public static final String URL_File_DDL = "https://www.ibackup.com/mailer/images/ddl.png";
    public static final String URL_File_EXE = "https://www.ibackup.com/mailer/images/exe.png";

    /**
     * Operation paths with no host. Most start with /sc/evs/, while downloadFile, uploadFile,
     * postFile and put start with /evs/ alone, so a change to either prefix has to be made per
     * group.
     */
    public static final String downloadFileEvs = "/evs/downloadFile";
    public static final String uploadFileEvs = "/evs/uploadFile";
    public static final String deleteFileEvs = "/sc/evs/deleteFile";
    public static final String postFileEvs = "/evs/postFile";
    public static final String browseFolderEvs = "/sc/evs/browseFolder";
    public static final String datafilesEvs = "/sc/evs/datafiles";
    public static final String createFolderEvs = "/sc/evs/createFolder";
    public static final String checkUploadedSizeEvs = "/sc/evs/checkUploadedSize";
    /**
     * getXmljsp sits under /evs/jsp/, while getXmlAsyncjsp is built from newIbackupPrefix, so the
     * two resolve to different directories.
     */
    public static final String getXmljsp = "/evs/jsp/EVSLiteGetXml.jsp";
    public static final String getXmlAsyncjsp = newIbackupPrefix + "EVSLiteGetXml_async.jsp";
    public static final String insertMD5Evs = "/sc/evs/insertMD5";
    public static final String getMD5ListEvs = "/sc/evs/getMD5List";
    public static final String isFileFolderExistsEvs = "/sc/evs/isFileFolderExists";
    public static final String renameFileFolderEvs = "/sc/evs/renameFileFolder";
    public static final String getThumbnailEvs = "/sc/evs/getThumbnail";
    public static final String updateStarEvs = "/sc/evs/updateStar";
    public static final String deleteFacebookRequestEvs = "/sc/evs/deleteFacebookRequest";
    public static final String trackFacebookImportEvs = "/sc/evs/trackFacebookImport";
    public static final String searchFilesEvs = "/sc/evs/searchFiles";
    public static final String moveEvs = "/sc/evs/move";
    public static final String getAccountQuotaEvs = "/sc/evs/getAccountQuota";
    public static final String getUploadIDEvs = "/sc/evs/getUploadID";
    public static final String copyPasteFileFolderEvs = "/sc/evs/copyPasteFileFolder";
    public static final String rotateEvs = "/sc/evs/rotate";
    public static final String getMd5TreeEvs = "/sc/evs/getMD5Tree";
    public static final String getVersionsEvs = "/sc/evs/getVersions";
    public static final String getFileListPropertiesEvs = "/sc/evs/getFileListProperties";
    public static final String getStreamTokenEvs = "/sc/evs/getStreamToken";
    public static final String putEvs = "/evs/put";
    /**
     * Holds the same string as downloadFileEvs; getVersionsEvs_old differs from getVersionsEvs
     * only by lacking /sc.
     */
    public static final String downloadFileEvs_old = "/evs/downloadFile";
    public static final String getVersionsEvs_old = "/evs/getVersions";

    public static final String getToken = "/ibackup/desktop/getToken";
    /**
     * Resolves to iBackupBaseUrl followed by the getToken path.
     */
    public static final String getTokenURL = iBackupBaseUrl + getToken;

    public static final String validatePvtKeyEvs = "/sc/evs/validatePvtKey";
    public static final String configureAccountEvs = "/sc/evs/configureAccount";
}
