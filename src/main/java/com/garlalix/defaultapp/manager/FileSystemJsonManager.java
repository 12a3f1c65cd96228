/*
 * Holds, for the whole process, the in-progress flag that the main screen sets before a caching
 * run and checks before starting another. The static id list belongs to the class, and each run
 * replaces it.
 */
package com.garlalix.defaultapp.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of the category JSON's image caching while the app runs.
 */
public class FileSystemJsonManager {

    /** The category ids of the current caching run. */
    public static List<String> mAllDownloadCatIds = new ArrayList<String>();
    private static FileSystemJsonManager sInstance;
    private boolean mCachingInProgress;

    public interface IImageDeletion {
        void onImageDeletionComplete();
    }

    /**
     * The first call creates the single instance; synchronized keeps two threads from each
     * creating one.
     */
    public static synchronized FileSystemJsonManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileSystemJsonManager();
        }
        return sInstance;
    }

    public boolean isCachingInProgress() {
        return mCachingInProgress;
    }

    public void setCachingInProgress(boolean cachingInProgress) {
        mCachingInProgress = cachingInProgress;
    }
}
