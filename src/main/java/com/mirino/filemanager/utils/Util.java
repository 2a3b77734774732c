/*
 * Collects media file paths from the MediaStore, from shared-storage folders and from per-app
 * folders, sorts them by file extension into image, video, audio or other, and records each with
 * an origin through RealmHelper. It also holds small helpers for packages, MIME types, URIs,
 * bitmaps, file copying and media-scan notices. One lazily created instance keeps the Context used
 * for content queries, package lookups and cache paths, and the update methods reach their helpers
 * through that instance. getAllFilesInDirectory is the folder walk behind the update methods. The
 * image, audio and video query results are handed to MediaLibrary, which keeps the lists between
 * calls.
 */
package com.mirino.filemanager.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.mirino.filemanager.R;
import com.mirino.filemanager.data.AppInfo;
import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.db.SharedPref;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.utils.Rooted;
import com.mirino.utils.SystemPropertiesProxy;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Most instance methods need the stored Context, so callers reach them through getInstance; the
 * static helpers take their Context as a parameter instead.
 */
public class Util {

    /**
     * Set both by the constructor and by getInstance, so once any instance exists every later
     * getInstance call returns it.
     */
    private static Util mInstance;
    private final static String TAG = "com.mirino.filemanager." + Util.class.getSimpleName();
    /**
     * Stays null only when the no-argument constructor is used; getApplications checks for that
     * case, while the other methods dereference it directly.
     */
    private final Context mContext;

    /**
     * Delegates with a null Context, so an instance built this way cannot run the query or package
     * methods except getApplications, which returns an empty list.
     */
    private Util() {
        this(null);
    }

    private Util(Context context) {
        mContext = context;
        // The constructor registers itself as the shared instance, so even an instance built
        // outside getInstance replaces what getInstance returns.
        mInstance = this;
    }

    /**
     * Only the Context passed on the first call is kept; later calls with another Context get the
     * existing instance and their argument is ignored.
     */
    public static Util getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Util(context);
        }
        return mInstance;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The scale is densityDpi divided by the 160 dpi baseline. For example, on a 480 dpi
        // screen 16 dp becomes 16 * 3 = 48 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    // Method to get the public directory of Application
    public String getAppPublicDirectory(String pkgName) {
        // Packages without an entry in APP_FOLDER_MAP give null. A mapped value containing "~" is
        // resolved against the app's private data folder, so "~/fonts" for package a.b becomes
        // "/data/data/a.b/fonts". Any other value is joined to the external storage root with a
        // separator.
        if (Constants.APP_FOLDER_MAP.containsKey(pkgName)) {
            String publicDirectory = Constants.APP_FOLDER_MAP.get(pkgName);
            // NOTE: ~ is a symbolic character for home-directory of app in Constants.
            // eg ~/fonts symbolizes home-folder/fonts. we replace ~ with /data/data/pkg_name
            if (publicDirectory.contains("~")) {
                return publicDirectory.replace("~",
                        "/data/data/" + pkgName);
            } else {
                return Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + Constants.APP_FOLDER_MAP.get(pkgName);
            }
        } else {
            return null;
        }
    }

    // Method to return list of Images in folder and subfolder
    public List<String> getAllImagesInDirectory(String fileDir, boolean createThumbnail) {
        // Runs the full MediaStore image query through getAllImages and keeps the paths that start
        // with fileDir as a plain string prefix. The result is a fresh list of path strings in
        // query order.
        List<PictureInfo> pics = getAllImages();
        List<String> listOfAllImages = new ArrayList<>();

        for (PictureInfo pic : pics) {
            if (pic.getFilePath().startsWith(fileDir)) {
                listOfAllImages.add(pic.getFilePath());
            }
        }
        return listOfAllImages;
    }

    // Method to get all Images stored in External Directory
    public List<PictureInfo> getAllImages() {
        // Every call runs a new MediaStore query; only the file path column is read. Rows whose
        // file is gone from disk are dropped. The list is stored in MediaLibrary, and the returned
        // list is what MediaLibrary then holds.
        List<PictureInfo> pics = new ArrayList<>();
        String[] imgColumn = {MediaStore.MediaColumns.DATA};
        Cursor imageCursor = this.mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgColumn, null, null, null);
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider did not return the
        // requested column.
        int colIndex = imageCursor.getColumnIndexOrThrow(imgColumn[0]);
        while (imageCursor.moveToNext()) {
            String fileName = imageCursor.getString(colIndex);
            // The MediaStore can still list files that were deleted from disk, so each path is
            // checked before it is added.
            if (!new File(fileName).exists()) {
                continue;
            }
            PictureInfo mediaInfo = new PictureInfo();
            mediaInfo.setFilePath(fileName);
            pics.add(mediaInfo);
        }
        imageCursor.close();

        MediaLibrary.getInstance(mContext).setImages(pics);
        return MediaLibrary.getInstance(mContext).getImages();
    }

    // Method to get all Audio files stored in External Directory
    public List<AudioInfo> getAllAudio() {
        // Same flow as getAllImages, run against the audio table. The result replaces the audio
        // list in MediaLibrary on every call.
        List<AudioInfo> audios = new ArrayList<>();
        String[] audioColumn = {MediaStore.MediaColumns.DATA};
        Cursor audioCursor = this.mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumn, null, null, null);
        int audioColIndex = audioCursor.getColumnIndexOrThrow(audioColumn[0]);
        while (audioCursor.moveToNext()) {
            String audioFileName = audioCursor.getString(audioColIndex);
            if (!new File(audioFileName).exists()) {
                continue;
            }
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.setFilePath(audioFileName);
            audios.add(audioInfo);
        }
        audioCursor.close();

        MediaLibrary.getInstance(mContext).setAudios(audios);
        return MediaLibrary.getInstance(mContext).getAudios();
    }

    // Method to get all Video stored in External Directory
    public List<VideoInfo> getAllVideo() {

        // Unlike images and audio, videos are queried only while MediaLibrary holds an empty video
        // list; otherwise the stored list is returned as is. If the query finds no videos, the
        // list stays empty and the next call queries again. BUCKET_DISPLAY_NAME is requested, but
        // only the path column is read.
        if (MediaLibrary.getInstance(mContext).getVideos().size() == 0) {
            List<VideoInfo> movies = new ArrayList<>();
            String[] movieColumns = {MediaStore.MediaColumns.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
            Cursor movieCursor = this.mContext.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, movieColumns, null, null, null);
            int movieColIndex = movieCursor.getColumnIndexOrThrow(movieColumns[0]);
            while (movieCursor.moveToNext()) {
                String movieFileName = movieCursor.getString(movieColIndex);
                if (!new File(movieFileName).exists()) {
                    continue;
                }
                VideoInfo movieInfo = new VideoInfo();
                movieInfo.setFilePath(movieFileName);
                movies.add(movieInfo);
            }
            movieCursor.close();
            MediaLibrary.getInstance(mContext).setVideos(movies);
        }
        return MediaLibrary.getInstance(mContext).getVideos();
    }

    //Method to return all files in a given directory.
    public List<String> getAllFilesInDirectory(String pkgName, String path) {
        // Returns a flat list of every non-hidden file below path, with directories walked
        // recursively. Without a package it just collects files. With a package, each file is
        // renamed, kept or deleted by its extension. When path is inside that package's private
        // data folder, the walk runs over a root-made copy instead of the original.
        List<String> fileList = new ArrayList<>();
        // A private data folder can only be read through the root shell, so on a device that is
        // not rooted the method returns an empty list before touching anything.
        if (path.startsWith("/data/data/" + pkgName)) {
            if (!Rooted.isRooted()) {
                return fileList;
            }
            // The copy goes to this app's own files/<pkgName>/ folder, which is created first so
            // that cp -R has a target.
            File destinationDirectory = new File
                    ("/data/data/"
                            + mContext.getPackageName() + "/files/" + pkgName + "/");

            if (!destinationDirectory.exists()) {
                destinationDirectory.mkdirs();
            }
            // Reads the owner that the shell reports for this app's data folder. The next steps
            // use it so the copied files belong to this app's user and group.
            String user = Rooted.exec("ls -l " + "/data/data/"
                    + mContext.getPackageName() + " | tr '\\n' ' ' | cut -f 2 -d ' '");

            // Drops the final character of the shell output before it is used as both user and
            // group in the chown call.
            String username =
                    user.substring(0, user.length() - 1);
            // Copies the private folder recursively, then hands ownership of the copy to this
            // app's user. The last step sets 755 recursively on the parent files folder so the
            // normal File calls below can list and read it.
            Rooted.exec("cp" + " " + "-R" + " "
                    + path + " " +
                    destinationDirectory.getAbsolutePath() + "/");
            Rooted.exec("busybox" + " " + "chown" + " " +
                    "-R" + " " +
                    username + ":" + username + " " +
                    destinationDirectory.getAbsolutePath());

            Rooted.exec("busybox" + " " +
                    "chmod" + " " + "-R" + " " +
                    "755" + " " + destinationDirectory.getParent());

            // From here on the walk, including its recursive calls, runs over the copy rather than
            // the original private folder.
            path = "/data/data/"
                    + mContext.getPackageName() + "/files/" + pkgName
                    + "/";
        }
        File directory = new File(path);
        // listFiles returns null for a path that is not a directory or cannot be read, which gives
        // an empty result.
        File[] fList = directory.listFiles();
        if (fList == null) {
            return new ArrayList<>();
        }
        for (File file : fList) {
            if (file.isDirectory()) {
                // Each subfolder is walked with the same package, so the renaming, deleting and
                // trimming rules apply at every depth, and refactorFiles also runs on each
                // sub-list.
                List<String> subDirList = getAllFilesInDirectory(pkgName, file.getAbsolutePath());
                fileList.addAll(subDirList);
            } else if (!file.isHidden()) {
                // With no package (the public and import scans) every non-hidden file is kept as
                // found; nothing is renamed or deleted.
                if (pkgName == null) {
                    //its not an app-remanent scan.
                    fileList.add(file.getAbsolutePath());
                    continue;
                }
                //Images which getAllFilesInDirectory found from each app, need to be reviewed
                //by this app whether they are proper images.
                String imageExtension = Constants.APP_IMAGE_EXTENSION.get(pkgName);
                // The suffix test uses the lower-cased path, but the replace works on the path as
                // stored. For example, with an extension ".x", "/d/pic.x" becomes "/d/pic.jpg".
                if (imageExtension != null
                        && file.getAbsolutePath().toLowerCase().endsWith(imageExtension)) {
                    String fileName
                            = file.getAbsolutePath().replace(imageExtension, ".jpg");
                    // If a .jpg with the target name already exists, the file is neither renamed
                    // nor listed.
                    if (!(new File(fileName).exists())) {
                        // Only the bounds are decoded to read the image size.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // When the file cannot be decoded, BitmapFactory leaves outWidth and
                        // outHeight at -1. Both are then under 200, so the file is skipped.
                        BitmapFactory.decodeFile
                                (file.getAbsolutePath(), options);
                        // Images with a known ad size for this app and images smaller than
                        // 200px in both dimensions are skipped, the rest is renamed to .jpg.
                        int width = options.outWidth;
                        int height = options.outHeight;
                        // Both sides must be under 200 for the size rule, so a 150x300 image is
                        // kept and renamed, while a 150x150 one is left alone. The ad size is a
                        // per-package width/height pair that must match exactly.
                        if (!((Constants.APP_AD_IMAGE_SIZE_MAP.containsKey(pkgName)
                                && Constants.APP_AD_IMAGE_SIZE_MAP.get(pkgName).first == width
                                && Constants.APP_AD_IMAGE_SIZE_MAP.get(pkgName).second == height)
                                || (width < 200 && height < 200))) {
                            //rename
                            file.renameTo(new File(fileName));
                            // The list receives the new .jpg path, not the original name.
                            fileList.add(new File(fileName).getAbsolutePath());
                        }
                    }
                } else {
                    // Any other file is kept when its lower-cased path ends with one of the
                    // EXTENSION_TO_MEDIA_TYPE keys. Otherwise it is deleted from the folder being
                    // walked, which is the copy for a private folder and the app's own public
                    // folder otherwise.
                    boolean validInfo = false;
                    for (String extension : Constants.EXTENSION_TO_MEDIA_TYPE.keySet()) {
                        if (file.getAbsolutePath().toLowerCase().endsWith(extension)) {
                            validInfo = true;
                            fileList.add(file.getAbsolutePath());
                            break;
                        }
                    }
                    if (!validInfo) {
                        //remove the file as it wasn't a proper information
                        file.delete();
                    }
                }
            }
        }

        //to refactor some files like flickr
        refactorFiles(pkgName, fileList);

        // The list includes the results of all subfolders and has already passed through
        // refactorFiles at this level.
        return fileList;
    }

    //To refactor flickr Files as they contain trash before actual data
    private void refactorFiles(String pkgName, List<String> fileList) {
        // For that one package, each listed file is cut so it starts at its first 0xFF byte.
        // Example: a 10-byte file with 0xFF at index 2 is rewritten as its last 8 bytes. The
        // result goes to a .tmp file, which then replaces the original; a file without 0xFF, or
        // one that can't be read, is kept as it is.
        if (pkgName != null && pkgName.equals("com.yahoo.mobile.client.android.flickr")) {
            for (String filePath : fileList) {
                boolean cut = false;
                File file = new File(filePath);
                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(new File(filePath + ".tmp"))) {
                    // The whole file is read into one buffer sized from its length, so this works
                    // only on files that fit in an int-sized array.
                    int length = (int) file.length();
                    byte b[] = new byte[length];
                    fis.read(b);
                    int index = -1;
                    for (int i = 0; i < length; i++) {
                        // Java bytes are signed, so the byte 0xFF compares equal to -1.
                        if (b[i] == -1) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        byte newBytes[] = new byte[length - index];
                        System.arraycopy(b, index, newBytes, 0, length - index);
                        fos.write(newBytes, 0, newBytes.length);
                        // The output is closed before the rename below so the trimmed bytes are on
                        // disk when the .tmp file replaces the original; the later automatic close
                        // has no further effect.
                        fos.close();
                        cut = true;
                    }
                    fis.close();
                } catch (IOException e) {
                    Logger.releaseLog(Logger.ERROR, TAG, "IOException while reading " + filePath);
                }
                // Files without a 0xFF byte, or whose read failed, leave an empty or partial .tmp
                // behind; it is removed here and the original stays.
                if (!cut) {
                    new File(filePath + ".tmp").delete();
                    continue;
                }
                // The original is deleted first so the .tmp file can be renamed onto its path.
                new File(filePath).delete();
                new File(filePath + ".tmp").renameTo(new File(filePath));
            }
        }
    }

    //Method to return all images in a given filePathArray.
    public List<String> getImagesFromFilepathArray(List<String> filePathArray) {
        // Extensions come from getFileExtensionFromUrl, lower-cased and without the dot. Each one
        // must be a key of EXTENSION_TO_MEDIA_TYPE, because the looked-up value is dereferenced.
        // The same holds for the doc and audio variants below.
        List<String> imageFilePathArray = new ArrayList<>();
        for (String filePath : filePathArray) {
            String fileExension = Util.getInstance(mContext).getFileExtensionFromUrl(filePath);
            if (Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                    (Constants.MEDIA_TYPE.PICTURE)) {
                imageFilePathArray.add(filePath);
            }
        }
        return imageFilePathArray;
    }

    //Method to get Docs from FilePathArray
    public List<String> getDocsFromFilepathArray(List<String> filePathArray) {
        // Keeps the paths whose extension maps to OTHERS, in input order.
        List<String> DocsFilePathArray = new ArrayList<>();
        for (String filePath : filePathArray) {
            String fileExtension = Util.getInstance(mContext).getFileExtensionFromUrl(filePath);
            if (Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExtension).equals
                    (Constants.MEDIA_TYPE.OTHERS)) {
                DocsFilePathArray.add(filePath);
            }
        }
        return DocsFilePathArray;
    }

    //Method to get audio file from FilePath Array
    public List<String> getAudioFromFilepathArray(List<String> filePathArray) {
        // Keeps the paths whose extension maps to AUDIO, in input order.
        List<String> AudioFilePathArray = new ArrayList<>();
        for (String filePath : filePathArray) {
            String fileExtension = Util.getInstance(mContext).getFileExtensionFromUrl(filePath);
            if (Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExtension).equals
                    (Constants.MEDIA_TYPE.AUDIO)) {
                AudioFilePathArray.add(filePath);
            }
        }
        return AudioFilePathArray;
    }

    //Method to return videos from FilePath Array
    public List<String> getVideoFromFilepathArray(List<String> filePathArray) {
        // Unlike the other filters, this one tests each lower-cased path as a suffix against every
        // key mapped to VIDEO. An unknown extension simply does not match here. The break keeps a
        // path from being added twice when two keys match.
        List<String> videofilePathArray = new ArrayList<>();
        for (String filePath : filePathArray) {
            for (String extension : Constants.EXTENSION_TO_MEDIA_TYPE.keySet()) {
                if (Constants.EXTENSION_TO_MEDIA_TYPE.get(extension) == Constants.MEDIA_TYPE.VIDEO) {
                    if (filePath.toLowerCase().endsWith(extension)) {
                        videofilePathArray.add(filePath);
                        break;
                    }
                }
            }
        }
        return videofilePathArray;
    }

    //Method to get the launcher applications that have a known media folder
    public List<ResolveInfo> getApplications() {
        // Returns an empty list instead of throwing when no Context or PackageManager is
        // available.
        if (mContext == null) {
            Logger.releaseLog(Logger.ERROR, TAG, "Context is null");
            return new ArrayList<>();
        }

        PackageManager manager = mContext.getPackageManager();
        if (manager == null) {
            Logger.releaseLog(Logger.ERROR, TAG, "Package Manager is null");
            return new ArrayList<>();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        List<ResolveInfo> mainAppsList = new ArrayList<>();
        // Sorting by display label comes before filtering, so the result stays in label order.
        // Only launcher activities whose package has an APP_FOLDER_MAP entry are kept.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

        for (ResolveInfo resolveInfo : apps) {
            if (Constants.APP_FOLDER_MAP.containsKey(resolveInfo.activityInfo.packageName)) {
                mainAppsList.add(resolveInfo);
            }
        }
        return mainAppsList;
    }

    //Method to get the AppInfo from given packageName
    public AppInfo getAppFromPkgName(String packageName) {
        // Returns null for a null or empty name, when no PackageManager is available, or when the
        // package has no launcher activity.
        if (Strings.isNullOrEmpty(packageName)) {
            return null;
        }

        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager == null) {
            Logger.releaseLog(Logger.ERROR, TAG, "Package Manager is null");
            return null;
        }

        AppInfo appInfo = new AppInfo();
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The intent names only a package and the launcher category, so resolveActivity picks that
        // package's launcher entry. Icon, label, package and the ResolveInfo itself are copied
        // into the AppInfo.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            appInfo.setIcon(resolveInfo.loadIcon(mContext.getPackageManager()));
            appInfo.setLabel(resolveInfo.loadLabel(mContext.getPackageManager()).toString());
            appInfo.setPkg(resolveInfo.activityInfo.packageName);
            appInfo.setInfo(resolveInfo);
            return appInfo;
        }
        return null;
    }

    //Method to give the mimeType of a given path
    public String getMimeType(String path) {
        // Three lookups run in turn, each only when the previous one gave null. First
        // Constants.MIMETYPE_MAP with the upper-cased extension, then the platform MimeTypeMap,
        // and last the ContentResolver type of the file's FileProvider URI. For example,
        // "/a/B.PNG" gives the extension "png" and the key "PNG".
        String mimetype = null;
        String extension = getFileExtensionFromUrl(path);
        if (extension != null) {
            mimetype = Constants.MIMETYPE_MAP.get(extension.toUpperCase());
        }

        if (mimetype == null) {
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        if (mimetype == null) {
            Uri uri = getUriCompat(mContext, path);
            ContentResolver cr = mContext.getContentResolver();
            mimetype = cr.getType(uri);
        }

        return mimetype;
    }

    //Method to get fileExtension from the path.
    public String getFileExtensionFromUrl(String filePath) {
        // Takes everything after the last dot in the whole path and lower-cases it. For example,
        // "/x/photo.JPG" gives "jpg", while "notes" and "a." both give "".
        int index = filePath.lastIndexOf('.');
        if (index >= 0) {
            return filePath.substring(index + 1).toLowerCase();
        } else {
            return "";
        }
    }

    //Returns default camera application.
    public AppInfo getDefaultCameraApp() {
        //Get all camera apps
        final Intent intent = new Intent();
        // Only activities that handle ACTION_IMAGE_CAPTURE and match as defaults are considered;
        // with none, the result is null.
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        List<ResolveInfo> cameraResolveInfo = mContext.
                getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (cameraResolveInfo == null || cameraResolveInfo.size() <= 0) {
            return null;
        }

        //Returns the default camera package.
        for (ResolveInfo info : cameraResolveInfo) {
            // The first match with the FLAG_SYSTEM bit set in its activity flags is preferred.
            if ((info.activityInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                AppInfo defaultCameraApp = new AppInfo();
                defaultCameraApp.setIcon(info.loadIcon(mContext.getPackageManager()));
                defaultCameraApp.setLabel(info.loadLabel(mContext.getPackageManager()).toString());
                defaultCameraApp.setPkg(info.activityInfo.packageName);
                defaultCameraApp.setInfo(info);
                return defaultCameraApp;
            }
        }
        //Returns the available camera package.
        for (ResolveInfo info : cameraResolveInfo) {
            // When no match has that bit, the first match in the query order is returned.
            AppInfo appInfo = new AppInfo();
            appInfo.setIcon(info.loadIcon(mContext.getPackageManager()));
            appInfo.setLabel(info.loadLabel(mContext.getPackageManager()).toString());
            appInfo.setPkg(info.activityInfo.packageName);
            appInfo.setInfo(info);
            return appInfo;
        }
        return null;
    }

    public void updateImport() {
        // Scans the import folders with no package, so files are only collected. Each file is
        // recorded with the import origin as image, video or audio, and as OTHERS otherwise, which
        // covers unknown extensions and files with none. For example, "notes" gives "", which is
        // not a key, so it is stored as OTHERS.
        RealmHelper realmHelper = new RealmHelper(mContext);
        // The folder list depends on the OEM system property, and each entry is appended straight
        // to the external storage path.
        for (String folder : Util.importFolders(mContext)) {
            List<String> filePathArray = Util.getInstance(mContext).getAllFilesInDirectory
                    (null, Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + folder);
            //Validating if any info need to be added
            if (filePathArray != null && filePathArray.size() > 0) {
                for (String newFilePath : filePathArray) {
                    String fileExension = Util.getInstance(mContext)
                            .getFileExtensionFromUrl(newFilePath);
                    if (fileExension != null && Constants.EXTENSION_TO_MEDIA_TYPE
                            .containsKey(fileExension) && Constants.EXTENSION_TO_MEDIA_TYPE.get
                            (fileExension).equals(Constants.MEDIA_TYPE.PICTURE)) {
                        realmHelper.addMedia(null, newFilePath,
                                MediaModel.MEDIA_ORIGIN_IMPORT, MediaModel.MEDIA_TYPE_IMAGE);
                    } else if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                            && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                            (Constants.MEDIA_TYPE.VIDEO)) {
                        realmHelper.addMedia(null, newFilePath,
                                MediaModel.MEDIA_ORIGIN_IMPORT, MediaModel.MEDIA_TYPE_VIDEO);
                    } else if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                            && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                            (Constants.MEDIA_TYPE.AUDIO)) {
                        realmHelper.addMedia(null, newFilePath,
                                MediaModel.MEDIA_ORIGIN_IMPORT, MediaModel.MEDIA_TYPE_AUDIO);
                    } else {
                        realmHelper.addMedia(null, newFilePath,
                                MediaModel.MEDIA_ORIGIN_IMPORT, MediaModel.MEDIA_TYPE_OTHERS);
                    }
                }
            }
        }
        // The timestamp is written after all folders have been processed.
        SharedPref.getInstance(mContext).putImportLastScannedTime();
    }

    public void updatePublicDirectory() {
        // Two passes: PUBLIC_FOLDERS are recorded with the gallery origin, and every
        // APP_FOLDER_MAP folder is recorded with the app origin and its package. Unlike
        // updateImport, files with no extension or an unknown one are not recorded. The picture
        // check stands apart from the else-if chain, but each extension maps to one type, so a
        // file is added at most once.
        RealmHelper realmHelper = new RealmHelper(mContext);
        // Scanning common directories for media files.
        for (String folder : Constants.PUBLIC_FOLDERS) {
            List<String> filePathArray = Util.getInstance(mContext).getAllFilesInDirectory
                    (null, Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + folder);
            //Validating if any info need to be added
            if (filePathArray != null && filePathArray.size() > 0) {
                for (String newFilePath : filePathArray) {
                    String fileExension = Util.getInstance(mContext)
                            .getFileExtensionFromUrl(newFilePath);
                    if (!Strings.isNullOrEmpty(fileExension)) {
                        if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.PICTURE)) {
                            realmHelper.addMedia(null, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_GALLERY, MediaModel.MEDIA_TYPE_IMAGE);
                        }
                        if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.VIDEO)) {
                            realmHelper.addMedia(null, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_GALLERY, MediaModel.MEDIA_TYPE_VIDEO);
                        } else if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.OTHERS)) {
                            realmHelper.addMedia(null, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_GALLERY,
                                    MediaModel.MEDIA_TYPE_OTHERS);
                        } else if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.AUDIO)) {
                            realmHelper.addMedia(null, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_GALLERY, MediaModel.MEDIA_TYPE_AUDIO);
                        }
                    }
                }
            }
        }

        // Scanning android app's directories for media files.
        for (String pkgName : Constants.APP_FOLDER_MAP.keySet()) {
            // No package is passed here, so app folders are only collected: nothing is copied,
            // renamed or deleted. The mapped value is appended to the external storage root as
            // stored.
            List<String> filePathArray = Util.getInstance(mContext).getAllFilesInDirectory
                    (null, Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/" + Constants.APP_FOLDER_MAP.get(pkgName));
            //Validating if any info need to be added
            if (filePathArray != null && filePathArray.size() > 0) {
                for (String newFilePath : filePathArray) {
                    String fileExension = Util.getInstance(mContext)
                            .getFileExtensionFromUrl(newFilePath);
                    if (!Strings.isNullOrEmpty(fileExension)) {
                        if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.PICTURE)) {
                            realmHelper.addMedia(pkgName, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_IMAGE);
                        }
                        if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.VIDEO)) {
                            realmHelper.addMedia(pkgName, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_VIDEO);
                        } else if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.OTHERS)) {
                            realmHelper.addMedia(pkgName, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_OTHERS);
                        } else if (Constants.EXTENSION_TO_MEDIA_TYPE.containsKey(fileExension)
                                && Constants.EXTENSION_TO_MEDIA_TYPE.get(fileExension).equals
                                (Constants.MEDIA_TYPE.AUDIO)) {
                            realmHelper.addMedia(pkgName, newFilePath,
                                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_AUDIO);
                        }
                    }
                }
            }
        }
        // Writes the same import timestamp that updateImport writes.
        SharedPref.getInstance(mContext).putImportLastScannedTime();
    }

    public void updateAppData(final AppInfo appInfo) {

        // May be null for a package with no APP_FOLDER_MAP entry; the folder walks below take it
        // as their path.
        String appPublicDirectory = Util.getInstance(mContext).getAppPublicDirectory
                (appInfo.getPkg());

        // Packages in APPS_CONTAINING_NO_MEDIA rely only on the folder walk for images; the others
        // also get MediaStore images found under their folder.
        boolean mediaFilesPreNoMedia = Constants.APPS_CONTAINING_NO_MEDIA.
                contains(appInfo.getPkg());

        RealmHelper realmHelper = new RealmHelper(mContext);

        // Handling images.
        List<String> filePathArray = Util.getInstance(mContext)
                .getImagesFromFilepathArray(Util.getInstance(mContext).getAllFilesInDirectory
                        (appInfo.getPkg(), appPublicDirectory));

        if (!mediaFilesPreNoMedia) {
            List<String> allImagesForApp =
                    Util.getInstance(mContext).getAllImagesInDirectory(appPublicDirectory, true);
            // The MediaStore paths are appended after the walk results without removing paths that
            // appear in both.
            filePathArray.addAll(allImagesForApp);
        }

        for (String newFilePath : filePathArray) {
            realmHelper.addMedia(appInfo.getPkg(), newFilePath,
                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_IMAGE);
        }
        // Handling videos.
        filePathArray = Util.getInstance(mContext)
                .getVideoFromFilepathArray(Util.getInstance(mContext)
                        .getAllFilesInDirectory(appInfo.getPkg(), appPublicDirectory));

        for (String newFilePath : filePathArray) {
            realmHelper.addMedia(appInfo.getPkg(), newFilePath,
                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_VIDEO);
        }


        //Handling Docs
        filePathArray = Util.getInstance(mContext)
                .getDocsFromFilepathArray(Util.getInstance(mContext)
                        .getAllFilesInDirectory(appInfo.getPkg(), appPublicDirectory));


        for (String newFilePath : filePathArray) {
            realmHelper.addMedia(appInfo.getPkg(), newFilePath,
                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_OTHERS);
        }

        //Handling audio
        filePathArray = Util.getInstance(mContext)
                .getAudioFromFilepathArray(Util.getInstance(mContext)
                        .getAllFilesInDirectory(appInfo.getPkg(), appPublicDirectory));

        for (String newFilePath : filePathArray) {
            realmHelper.addMedia(appInfo.getPkg(), newFilePath,
                    MediaModel.MEDIA_ORIGIN_APP, MediaModel.MEDIA_TYPE_AUDIO);
        }

        // The app's scan time is stored only after all four media types have been recorded.
        realmHelper.updateAppScanTimestamp(appInfo.getPkg());
    }

    public void updateGallery() {
        // The gallery entries are invalidated before the rescan. If a query throws, the remaining
        // adds are skipped and the exception is only logged, so the invalidation is not undone.
        RealmHelper realmHelper = new RealmHelper(mContext);
        realmHelper.invalidateGallery();
        try {
            for (PictureInfo fileInfo : Util.getInstance(mContext).getAllImages()) {
                realmHelper.addMedia(null, fileInfo.getFilePath(),
                        MediaModel.MEDIA_ORIGIN_GALLERY, MediaModel.MEDIA_TYPE_IMAGE);
            }
            // getAllVideo queries again only while the stored list is empty, so the rescan empties
            // it first and finds videos added or deleted since.
            MediaLibrary.getInstance(mContext).setVideos(new ArrayList<VideoInfo>());
            for (VideoInfo fileInfo : Util.getInstance(mContext).getAllVideo()) {
                realmHelper.addMedia(null, fileInfo.getFilePath(),
                        MediaModel.MEDIA_ORIGIN_GALLERY, MediaModel.MEDIA_TYPE_VIDEO);
            }
            for (AudioInfo fileInfo : Util.getInstance(mContext).getAllAudio()) {
                realmHelper.addMedia(null, fileInfo.getFilePath(),
                        MediaModel.MEDIA_ORIGIN_GALLERY, MediaModel.MEDIA_TYPE_AUDIO);
            }
        } catch (Exception e) {
            Logger.qaLog(Logger.VERBOSE, TAG, "error while getting media info from media library, returning");
            e.printStackTrace();
        }
    }

    public View.OnFocusChangeListener getFocusChangeListener(final Context context, final Drawable background) {
        // A focused view shows card_background, and losing focus restores the drawable the caller
        // passed in.
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackground(context.getResources()
                            .getDrawable(R.drawable.card_background));
                } else {
                    v.setBackground(background);
                }
            }
        };
    }

    /**
     * The drawable's bitmap. A drawable that is not a BitmapDrawable (an adaptive app icon) is
     * drawn into a bitmap of its intrinsic size.
     */
    public Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // createBitmap throws when a size is zero or less, so this path needs a drawable with a
        // positive intrinsic width and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // Setting the bounds makes the drawable fill the whole bitmap when drawn on the canvas.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Doubles the sample size while both scaled sides still exceed the request. For example,
     * 4000x3000 with a 500x500 request goes 1, 2, 4, 8 and stops at 8, where the height 375 is no
     * longer above 500.
     */
    public int getInSampleSizeForThumbnail(Context context, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Uses the height only, doubling until it fits. For example, a height of 3000 with a request
     * of 1000 goes 1500, then 750, and returns 4.
     */
    public int getInSampleSizeForMedia(Context context, BitmapFactory.Options options, int reqHeight) {
        // Raw height of image
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight) {
            while ((height / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Copies in 4 KB chunks and overwrites toFile. It returns false on an IOException while
     * opening, reading or writing. Errors while closing are ignored.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(fromFile);
            out = new FileOutputStream(toFile);

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * A URI with no scheme or the file scheme gives its last path segment. The content scheme
     * gives the DISPLAY_NAME of the first row the resolver returns. An empty or missing cursor, or
     * any other scheme such as http, gives "".
     */
    public String getFileNameFromUri(Uri uri) {
        String fileName;
        String scheme = uri.getScheme();
        if (scheme == null) {
            // plain uri
            fileName = uri.getLastPathSegment();
        } else {
            if (!scheme.equals(ContentResolver.SCHEME_FILE)) {
                // try to get filename
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        fileName = "";
                    } else {
                        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        // Only the first row is read, so a query that returns several rows still
                        // yields one name.
                        cursor.moveToFirst();
                        fileName = cursor.getString(nameIndex);
                        cursor.close();
                    }
                } else {
                    // invalid scheme
                    fileName = "";
                }
            } else {
                fileName = uri.getLastPathSegment();
            }
        }
        return fileName;
    }

    /**
     * Inserts a counter before the last dot, starting at 1, and returns the first name not present
     * in DCIM/Saved Files on external storage. Only the name is returned, not the path. For
     * example, if "a1.jpg" exists, "a.jpg" gives "a2.jpg". A name without a dot throws inside
     * substring and is returned unchanged, and after 65535 taken names the original is returned
     * too.
     */
    public String getNextAvailableFileName(String displayName) {
        try {
            int tryCount = 1;
            do {
                String tempString = Environment.getExternalStorageDirectory()
                        + "//DCIM/Saved Files/" + displayName.substring(0, displayName.lastIndexOf('.')) + tryCount + displayName.substring(displayName.lastIndexOf('.'));
                File f = new File(tempString);
                if (f.exists()) {
                    tryCount++;
                } else {
                    return displayName.substring(0, displayName.lastIndexOf('.')) + tryCount + displayName.substring(displayName.lastIndexOf('.'));
                }
            } while (tryCount < 65536);
        } catch (Exception e) {
        }
        return displayName;
    }

    public void deleteCache() {
        // Removes the cache folder together with its contents; any exception is ignored.
        try {
            File dir = mContext.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    public static boolean deleteDir(File dir) {
        // Deletes depth-first and stops at the first child that cannot be deleted, leaving the
        // rest in place. A plain file goes straight to the final delete.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Wraps the path in a File and uses the FileProvider overload below.
     */
    public static Uri getUriCompat(Context context, String path) {
        File file = new File(path);
        return getUriCompat(context, file);

    }

    public static Uri getUriCompat(Context context, File file) {
        // The authority string must match the FileProvider declared by the app; FileProvider
        // throws IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(context, "com.mirino.filemanager.provider", file);
    }

    public static void sendMediaAddedBroadcastToSystem(Context context,
                                                       String mediaPath) {
        sendMediaAddedBroadcastToSystem(context, new String[]{mediaPath});
    }

    public static void sendMediaAddedBroadcastToSystem(Context context,
                                                       String[] mediaPathList) {
        // A null Context, or a null or empty array, returns without doing anything.
        if (context == null) {
            return;
        }
        if (mediaPathList == null || mediaPathList.length == 0) {
            return;
        }

        // The application Context is used for the scan and the broadcasts rather than the caller's
        // Context.
        Context appContext = context.getApplicationContext();
        // On Android Q and later, all paths go to MediaScannerConnection in one call and each
        // completion is only logged. Earlier versions send one ACTION_MEDIA_SCANNER_SCAN_FILE
        // broadcast per path, skipping null or empty entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                MediaScannerConnection.scanFile(appContext, mediaPathList, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(final String path,
                                                        final Uri uri) {
                                Logger.qaLog(Logger.DEBUG, TAG, "media scan completed for " + path
                                        + " -> " + uri);
                            }
                        }
                );
            } catch (Exception e) {
                Logger.releaseLog(Logger.ERROR, TAG, "failed to scan imported files: " + e);
            }
        } else {
            for (String path : mediaPathList) {

                if (Strings.isNullOrEmpty(path)) {
                    // Do not send broadcast for empty path.
                    continue;
                }

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
                appContext.sendBroadcast(intent);
            }
        }

    }

    public static void importFilesCompleted(Context context, String folder, int filesImported) {
        // Starts a fixed service in another package through an explicit component, passing the
        // folder and the number of files imported as extras.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor",
                "com.mirino.BstCommandProcessor" + ".BstCommandProcessorService"));
        intent.setAction("importFilesCompleted");
        intent.putExtra("folder", folder);
        intent.putExtra("status", filesImported);
        context.startService(intent);
    }

    public static boolean isArmMac(Context context) {
        // True only when the OEM property equals one fixed value; because of the "" default the
        // comparison never sees null.
        return getOem(context).equals("nxt_mac2");
    }

    public static String getOem(Context context) {
        // Reads the "bst.oem" system property through SystemPropertiesProxy, with "" as the
        // default.
        return SystemPropertiesProxy.get(context, "bst.oem", "");
    }

    public static String sharedFolderName(Context context) {
        // Chooses between the two shared-folder names based on isArmMac.
        return isArmMac(context) ? "macos" : "windows";
    }

    /**
     * Returns two folders relative to external storage. Each starts with "/", so updateImport can
     * append them directly to the storage root path.
     */
    public static String[] importFolders(Context context) {
        return new String[] {
                "/" + sharedFolderName(context) + "/BstSharedFolder",
                "/DCIM/SharedFolder"
        };
    }
}
