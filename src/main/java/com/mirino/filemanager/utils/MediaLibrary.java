/*
 * Keeps process-wide lists of audio, video, picture and document records in static fields,
 * reachable through a shared instance that getInstance creates on first use. The constructor
 * publishes itself as that instance and replaces all four lists with new empty ones, so any later
 * direct construction drops lists already stored. The setters swap in the caller's list reference
 * instead of copying it.
 */
package com.mirino.filemanager.utils;

import android.content.Context;

import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.DocInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaLibrary {
    private static Context mContext;
    private static MediaLibrary mInstance;
    private static List<AudioInfo> mAudios;
    private static List<VideoInfo> mVideos;
    private static List<PictureInfo> mImages;
    private static List<DocInfo> mDocs;


    /**
     * Assigns only static fields, so every construction resets the lists that all callers see.
     */
    public MediaLibrary(Context context) {
        this.mContext = context;
        mInstance = this;
        mImages = new ArrayList<>();
        mVideos = new ArrayList<>();
        mAudios = new ArrayList<>();
        mDocs = new ArrayList<>();
    }

    /**
     * The context matters only when no instance exists yet; later calls ignore it and return the
     * stored instance.
     */
    public static MediaLibrary getInstance(Context context) {
        return mInstance == null ? new MediaLibrary(context) : mInstance;
    }

    public List<AudioInfo> getAudios() {
        return mAudios;
    }

    public void setAudios(List<AudioInfo> mAudios) {
        this.mAudios = mAudios;
    }

    public List<VideoInfo> getVideos() {
        return mVideos;
    }

    public void setVideos(List<VideoInfo> mVideos) {
        this.mVideos = mVideos;
    }

    public List<PictureInfo> getImages() {
            return mImages;
    }

    public void setImages(List<PictureInfo> mImages) {
        this.mImages = mImages;
    }

    /**
     * Static, unlike the other accessors, so documents can be read or replaced without an
     * instance, yet they share the same field.
     */
    public static List<DocInfo> getDocs() {return mDocs; }

    public static void setDocs(List<DocInfo> mDocs) {MediaLibrary.mDocs = mDocs; }
 }
