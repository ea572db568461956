/*
 * Holds process-wide lists in static fields, so different screens can hand file, share, move,
 * bucket and deleted-index lists to one another without passing them directly. Each list has a
 * setter that stores the given reference as it is. Its getter replaces null with a new empty list
 * and keeps that list, so a getter never returns null. clear empties some of these lists in place
 * instead of replacing them.
 */
package com.dordero.android.ibackup.activity.util;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrayListContainer
{

    /**
     * The fields are package-private, so classes in this package can read them directly and may
     * see null where a getter would have supplied an empty list.
     */
    static ArrayList<FileInfo> filesWithThumb;
    static ArrayList<FileInfo> pagerViewfilesWithThumb;
    static ArrayList<ShareInfo> filesForShare;
    static ArrayList<HashMap<String, String>> filesForMove;
    static ArrayList<FileInfo> searchfilesWithThumb;
    static ArrayList<FileInfo> galleryfilesWithThumb;
    static ArrayList<FileInfo> favfilesWithThumb;
    static ArrayList<FileInfo> sharefilesWithThumb;
    static ArrayList<FileInfo> offlinefilesWithThumb;
    static ArrayList<OtherFileInfo> offlinefilesWithOutThumb;
    static ArrayList<BucketItem> listBucketNames;
    /**
     * The elements are boxed Integers, so calling ArrayList.remove with an int argument removes by
     * position, while passing an Integer removes by value.
     */
    static ArrayList<Integer> deletedIndexes;


    /**
     * Stores the caller's own list, so later changes the caller makes to it are seen through
     * getFilesWithThumb; passing null makes the next get create a fresh empty list.
     */
    public static void setFilesWithThumb(ArrayList<FileInfo> alist)
    {
        filesWithThumb = alist;
    }

    public static ArrayList<FileInfo> getFilesWithThumb()
    {
        // The list is created once and stored, so repeated calls return the same instance until a
        // setter replaces it.
        if (filesWithThumb == null)
        {
            filesWithThumb = new ArrayList<FileInfo>();
        }
        return filesWithThumb;
    }

    public static void setPagerViewFilesWithThumb(ArrayList<FileInfo> alist)
    {
        pagerViewfilesWithThumb = alist;
    }

    /**
     * Callers that add to the returned list change the shared list itself, because the getter
     * hands out the stored reference.
     */
    public static ArrayList<FileInfo> getPagerViewFilesWithThumb()
    {
        if (pagerViewfilesWithThumb == null)
        {
            pagerViewfilesWithThumb = new ArrayList<FileInfo>();
        }
        return pagerViewfilesWithThumb;
    }

    public static void setFilesForShare(ArrayList<ShareInfo> alist)
    {
        filesForShare = alist;
    }

    public static ArrayList<ShareInfo> getFilesForShare()
    {
        if (filesForShare == null)
        {
            filesForShare = new ArrayList<ShareInfo>();
        }
        return filesForShare;
    }


    /**
     * Each entry is a map from string keys to string values; the keys are chosen by the callers,
     * not by this class.
     */
    public static void setFilesForMove(ArrayList<HashMap<String, String>> alist)
    {
        filesForMove = alist;
    }

    public static ArrayList<HashMap<String, String>> getFilesForMove()
    {
        if (filesForMove == null)
        {
            filesForMove = new ArrayList<HashMap<String, String>>();
        }
        return filesForMove;
    }


    /**
     * Because the stored reference is the caller's own list, a later clear() also empties that
     * list for the caller.
     */
    public static void setSearchFilesWithThumb(ArrayList<FileInfo> alist)
    {
        searchfilesWithThumb = alist;
    }

    public static ArrayList<FileInfo> getSearchFilesWithThumb()
    {
        if (searchfilesWithThumb == null)
        {
            searchfilesWithThumb = new ArrayList<FileInfo>();
        }
        return searchfilesWithThumb;
    }


    public static void setGalleryFilesWithThumb(ArrayList<FileInfo> alist)
    {
        galleryfilesWithThumb = alist;
    }

    public static ArrayList<FileInfo> getGalleryFilesWithThumb()
    {
        if (galleryfilesWithThumb == null)
        {
            galleryfilesWithThumb = new ArrayList<FileInfo>();
        }
        return galleryfilesWithThumb;
    }


    public static void setFavFilesWithThumb(ArrayList<FileInfo> alist)
    {
        favfilesWithThumb = alist;
    }

    public static ArrayList<FileInfo> getFavFilesWithThumb()
    {
        if (favfilesWithThumb == null)
        {
            favfilesWithThumb = new ArrayList<FileInfo>();
        }
        return favfilesWithThumb;
    }

    public static void setShareFilesWithThumb(ArrayList<FileInfo> alist)
    {
        sharefilesWithThumb = alist;
    }

    public static ArrayList<FileInfo> getShareFilesWithThumb()
    {
        if (sharefilesWithThumb == null)
        {
            sharefilesWithThumb = new ArrayList<FileInfo>();
        }
        return sharefilesWithThumb;
    }

    public static void setOfflineFilesWithThumb(ArrayList<FileInfo> alist)
    {
        offlinefilesWithThumb = alist;
    }

    public static ArrayList<FileInfo> getOfflineFilesWithThumb()
    {
        if (offlinefilesWithThumb == null)
        {
            offlinefilesWithThumb = new ArrayList<FileInfo>();
        }
        return offlinefilesWithThumb;
    }

    public static void setOfflineFilesWithOutThumb(ArrayList<OtherFileInfo> alist)
    {
        offlinefilesWithOutThumb = alist;
    }

    public static ArrayList<OtherFileInfo> getOfflineFilesWithOutThumb()
    {
        if (offlinefilesWithOutThumb == null)
        {
            offlinefilesWithOutThumb = new ArrayList<OtherFileInfo>();
        }
        return offlinefilesWithOutThumb;
    }


    /**
     * Any ArrayList<BucketItem> stored here, such as one an AlbumListAdapter was built on, is
     * emptied in place by clear().
     */
    public static void setBucketNames(ArrayList<BucketItem> alist)
    {
        listBucketNames = alist;
    }

    public static ArrayList<BucketItem> getBucketNames()
    {
        if (listBucketNames == null)
        {
            listBucketNames = new ArrayList<BucketItem>();
        }
        return listBucketNames;
    }

    /**
     * Empties five of the lists in place, so anyone holding those references sees them empty. The
     * share, move, pager, offline and deleted-index lists are untouched. The lists are cleared in
     * order. A list that is still null is skipped and the lists after it are still cleared.
     */
    public static void clear()
    {
        // An exception from any of these clear calls is caught with no output, and the lists after
        // it in this sequence are then left uncleared.
        try
        {
            if (filesWithThumb != null) filesWithThumb.clear();
            if (searchfilesWithThumb != null) searchfilesWithThumb.clear();
            if (galleryfilesWithThumb != null) galleryfilesWithThumb.clear();
            if (favfilesWithThumb != null) favfilesWithThumb.clear();
            if (listBucketNames != null) listBucketNames.clear();
        }
        catch (Exception e)
        {

        }
    }


    /**
     * This setter is the only way this list is reset; passing null makes the next
     * getdeletedIndexes call create an empty list.
     */
    public static void setdeletedIndexes(ArrayList<Integer> indexList)
    {
        deletedIndexes = indexList;
    }

    public static ArrayList<Integer> getdeletedIndexes()
    {
        if (deletedIndexes == null)
        {
            deletedIndexes = new ArrayList<Integer>();
        }
        return deletedIndexes;
    }


}
