/*
 * Holds app-wide constants: intent extra keys, option codes, preference file and key names, size
 * limits, folder paths, and lookup tables filled in static initializers. The tables map file
 * extensions to media types and MIME types, and package names to activities, folders, image sizes
 * and file suffixes. EXTENSION_TO_MEDIA_TYPE is keyed by lower-case extensions and MIMETYPE_MAP by
 * upper-case ones, so callers must convert case before a lookup. Some tables are wrapped
 * unmodifiable, while EXTENSION_TO_MEDIA_TYPE, MIMETYPE_MAP and the lists can still be changed by
 * any caller.
 */
package com.mirino.filemanager.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {
    public static final String TAG = "BFM";
    public static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION = 1052;

    public static final int IMPORT_SUCCESS_NOTIFICATION_ID = 200;

    public static final int RECENTLY_MEDIA_LIST_MAX_SIZE = 4;
    public static final String ARG_OPTION = "side_bar_option";
    /**
     * The option values are distinct integers: 1, 2, 3, 4 and 8.
     */
    public static final int OPTION_APP_MEDIA = 2;
    public static final int OPTION_GALLERY = 4;
    public static final int OPTION_SHOW_RECENTLY_ADDED = 1;
    public static final int OPTION_IMPORTED_FILES = 3;
    public static final int OPTION_EXPLORE = 8;
    public static final String ARG_MEDIA_TYPE = "media_type";
    /**
     * BlueStacksSendToWindowsService stores a String[] of copied file names under this key.
     */
    public static final String ARG_FILE_PATH = "file_path";
    public static final String ARG_IMAGE_LIST = "image_list";
    public static final String ARG_IMAGE_PATH = "image_path";
    public static final String ARG_APP_PKG = "package_name";
    public static final String ARG_FOLDER_PATH = "folder_path";

    public static final String INTENT_ACTION_FILE_IMPORTED = "com.uncube.bluestacksfilemanager.file.imported";

    public static final int HCALL_DRAG_DROP_SUCCESS = 0;
    public static final int HCALL_DRAG_DROP_FAILURE = -1;
    public static final int HCALL_DRAG_DROP_EAGAIN = 11;

    public static final String SHARED_PREF_FILE = "SharedPreference";
    public static final String SHARED_PREF_KEY_IMPORT_SCAN_TIME = "import_scanned";
    public static final String SHARED_PREF_KEY_PUBLIC_DIR_SCAN_TIME = "public_dir_scanned";
    public static final String SHARED_PREF_KEY_IMPORT_DONE_TIME = "import_done";
    public static final String SHARED_PREF_KEY_FOLDER_SORT = "explorer_sort";

    public static final int THUMBNAIL_MAX_WIDTH = 256;
    public static final int THUMBNAIL_MAX_HEIGHT = 256;
    public static final int MEDIA_MAX_HEIGHT = 768;

    public static final String SAVED_FOLDER = "/DCIM/Saved Files";
    /**
     * Not final, so this flag is shared mutable state for all code in the process.
     */
    public static boolean IS_PICK_FROM_WINDOWS = false;

    /**
     * A mutable list seeded with one package; entries can be added or removed at run time.
     */
    public static List<String> APPS_CONTAINING_NO_MEDIA = new ArrayList<>(Arrays.asList("org.telegram.messenger"));

    /**
     * Each entry starts with "/", the same form as SAVED_FOLDER.
     */
    public static final String[] PUBLIC_FOLDERS = {
            "/Download",
            "/Movies",
            "/Music",
            "/Pictures",
            "/DCIM"
    };

    public enum MEDIA_TYPE {
        PICTURE, VIDEO, OTHERS, AUDIO
    }

    /**
     * Keys are lower-case without a dot, so "mp4" gives VIDEO while "MP4" or ".mp4" gives null.
     */
    public static final Map<String, MEDIA_TYPE> EXTENSION_TO_MEDIA_TYPE;
    static
    {
        Map<String, MEDIA_TYPE> aMap = new HashMap<String, MEDIA_TYPE>();

        aMap.put("jpg", MEDIA_TYPE.PICTURE);
        aMap.put("jpeg", MEDIA_TYPE.PICTURE);
        aMap.put("png", MEDIA_TYPE.PICTURE);
        aMap.put("gif", MEDIA_TYPE.PICTURE);
        aMap.put("bmp", MEDIA_TYPE.PICTURE);
        aMap.put("wbmp", MEDIA_TYPE.PICTURE);
        aMap.put("webp", MEDIA_TYPE.PICTURE);

        aMap.put("3gp", MEDIA_TYPE.VIDEO);
        aMap.put("mp4", MEDIA_TYPE.VIDEO);
        aMap.put("ts", MEDIA_TYPE.VIDEO);
        aMap.put("webm", MEDIA_TYPE.VIDEO);
        aMap.put("mkv", MEDIA_TYPE.VIDEO);
        aMap.put("avi", MEDIA_TYPE.VIDEO);
        aMap.put("mpeg", MEDIA_TYPE.VIDEO);
        aMap.put("mpg", MEDIA_TYPE.VIDEO);
        aMap.put("m4v", MEDIA_TYPE.VIDEO);
        aMap.put("wmv", MEDIA_TYPE.VIDEO);

        aMap.put("pdf", MEDIA_TYPE.OTHERS);
        aMap.put("doc", MEDIA_TYPE.OTHERS);
        aMap.put("docx", MEDIA_TYPE.OTHERS);
        aMap.put("xlsx", MEDIA_TYPE.OTHERS);
        aMap.put("xls", MEDIA_TYPE.OTHERS);
        aMap.put("ppt", MEDIA_TYPE.OTHERS);
        aMap.put("pptx", MEDIA_TYPE.OTHERS);
        aMap.put("odt", MEDIA_TYPE.OTHERS);
        aMap.put("rtf", MEDIA_TYPE.OTHERS);
        aMap.put("ods", MEDIA_TYPE.OTHERS);
        aMap.put("txt", MEDIA_TYPE.OTHERS);
        aMap.put("htm", MEDIA_TYPE.OTHERS);
        aMap.put("html", MEDIA_TYPE.OTHERS);
        aMap.put("zip", MEDIA_TYPE.OTHERS);
        aMap.put("rar", MEDIA_TYPE.OTHERS);
        aMap.put("apk", MEDIA_TYPE.OTHERS);
        aMap.put("obb", MEDIA_TYPE.OTHERS);
        aMap.put("csv", MEDIA_TYPE.OTHERS);

        aMap.put("m4a", MEDIA_TYPE.AUDIO);
        aMap.put("aac", MEDIA_TYPE.AUDIO);
        aMap.put("mp3", MEDIA_TYPE.AUDIO);
        aMap.put("flac", MEDIA_TYPE.AUDIO);
        aMap.put("mp2", MEDIA_TYPE.AUDIO);
        aMap.put("ac3", MEDIA_TYPE.AUDIO);
        // "au" is put again further down, and "caf" twice at the end; put replaces with the same
        // value, so each key holds one entry.
        aMap.put("au", MEDIA_TYPE.AUDIO);
        aMap.put("wma", MEDIA_TYPE.AUDIO);
        aMap.put("wav", MEDIA_TYPE.AUDIO);
        aMap.put("ra", MEDIA_TYPE.AUDIO);
        aMap.put("ram", MEDIA_TYPE.AUDIO);
        aMap.put("rm", MEDIA_TYPE.AUDIO);
        aMap.put("mid", MEDIA_TYPE.AUDIO);
        aMap.put("ogg", MEDIA_TYPE.AUDIO);
        aMap.put("cgg", MEDIA_TYPE.AUDIO);
        aMap.put("flp", MEDIA_TYPE.AUDIO);
        aMap.put("aimppl", MEDIA_TYPE.AUDIO);
        aMap.put("pcg", MEDIA_TYPE.AUDIO);
        aMap.put("aif", MEDIA_TYPE.AUDIO);
        aMap.put("aifc", MEDIA_TYPE.AUDIO);
        aMap.put("aiff", MEDIA_TYPE.AUDIO);
        aMap.put("m3u8", MEDIA_TYPE.AUDIO);
        aMap.put("mpga", MEDIA_TYPE.AUDIO);
        aMap.put("amr", MEDIA_TYPE.AUDIO);
        aMap.put("ape", MEDIA_TYPE.AUDIO);
        aMap.put("amb", MEDIA_TYPE.AUDIO);
        aMap.put("oga", MEDIA_TYPE.AUDIO);
        aMap.put("mka", MEDIA_TYPE.AUDIO);
        aMap.put("midi", MEDIA_TYPE.AUDIO);
        aMap.put("xmf", MEDIA_TYPE.AUDIO);
        aMap.put("rtttl", MEDIA_TYPE.AUDIO);
        aMap.put("smf", MEDIA_TYPE.AUDIO);
        aMap.put("imy", MEDIA_TYPE.AUDIO);
        aMap.put("rtx", MEDIA_TYPE.AUDIO);
        aMap.put("ota", MEDIA_TYPE.AUDIO);
        aMap.put("mxmf", MEDIA_TYPE.AUDIO);
        aMap.put("m3u", MEDIA_TYPE.AUDIO);
        aMap.put("pls", MEDIA_TYPE.AUDIO);
        aMap.put("asx", MEDIA_TYPE.AUDIO);
        aMap.put("au", MEDIA_TYPE.AUDIO);
        aMap.put("aup", MEDIA_TYPE.AUDIO);
        aMap.put("caf", MEDIA_TYPE.AUDIO);
        aMap.put("caf", MEDIA_TYPE.AUDIO);

        // The HashMap itself is published, so later puts by callers change it for everyone.
        EXTENSION_TO_MEDIA_TYPE = aMap;
    }

    public static final Map<String, String> MIMETYPE_MAP;
    static {
        Map<String, String> aMap = new HashMap<>();
        // Mime-type mapping by upper-case file extension

        aMap.put("MP3", "audio/mpeg");
        aMap.put("MPGA", "audio/mpeg");
        aMap.put("M4A", "audio/mp4");
        aMap.put("WAV", "audio/x-wav");
        aMap.put("AMR", "audio/amr");
        aMap.put("AWB", "audio/amr-wb");
        aMap.put("WMA", "audio/x-ms-wma");
        // OGG, AAC, M3U and M3U8 are each put more than once, and HashMap.put keeps the last
        // value: OGG ends as application/ogg, AAC as audio/aac-adts, M3U as application/x-mpegurl
        // and M3U8 as audio/x-mpegurl.
        aMap.put("OGG", "audio/ogg");
        aMap.put("OGG", "application/ogg");
        aMap.put("OGA", "application/ogg");
        aMap.put("AAC", "audio/aac");
        aMap.put("AAC", "audio/aac-adts");
        aMap.put("MKA", "audio/x-matroska");
        aMap.put("MID", "audio/midi");
        aMap.put("MIDI", "audio/midi");
        aMap.put("XMF", "audio/midi");
        aMap.put("RTTTL", "audio/midi");
        aMap.put("SMF", "audio/sp-midi");
        aMap.put("IMY", "audio/imelody");
        aMap.put("RTX", "audio/midi");
        aMap.put("OTA", "audio/midi");
        aMap.put("MXMF", "audio/midi");
        aMap.put("M3U", "audio/x-mpegurl");
        aMap.put("M3U", "application/x-mpegurl");
        aMap.put("PLS", "audio/x-scpls");
        aMap.put("FLAC", "audio/flac");
        aMap.put("M3U8", "application/vnd.apple.mpegurl");
        aMap.put("M3U8", "audio/mpegurl");
        aMap.put("M3U8", "audio/x-mpegurl");

        aMap.put("MPEG", "video/mpeg");
        aMap.put("MPG", "video/mpeg");
        aMap.put("MP4", "video/mp4");
        aMap.put("M4V", "video/mp4");
        aMap.put("3GP", "video/3gpp");
        aMap.put("3GPP", "video/3gpp");
        aMap.put("3G2", "video/3gpp2");
        aMap.put("3GPP2", "video/3gpp2");
        aMap.put("MKV", "video/x-matroska");
        aMap.put("WEBM", "video/webm");
        aMap.put("TS", "video/mp2ts");
        aMap.put("AVI", "video/avi");
        aMap.put("WMV", "video/x-ms-wmv");
        aMap.put("ASF", "video/x-ms-asf");
        // These puts replace the earlier MPG and MPEG entries, so both resolve to video/mp2p, not
        // video/mpeg.
        aMap.put("MPG", "video/mp2p");
        aMap.put("MPEG", "video/mp2p");


        aMap.put("JPG", "image/jpeg");
        aMap.put("JPEG", "image/jpeg");
        aMap.put("GIF", "image/gif");
        aMap.put("PNG", "image/png");
        aMap.put("BMP", "image/x-ms-bmp");
        aMap.put("WBMP", "image/vnd.wap.wbmp");
        aMap.put("WEBP", "image/webp");

        aMap.put("WPL", "application/vnd.ms-wpl");
        aMap.put("FL", "application/x-android-drm-fl");
        aMap.put("TXT", "text/plain");
        aMap.put("HTM", "text/html");
        aMap.put("HTML", "text/html");
        aMap.put("PDF", "application/pdf");
        aMap.put("DOC", "application/msword");
        aMap.put("DOCX", "application/msword");       // non-standard value
        aMap.put("XLS", "application/vnd.ms-excel");
        aMap.put("PPT", "application/mspowerpoint");
        aMap.put("ZIP", "application/zip");

        // Published without a read-only wrapper, like EXTENSION_TO_MEDIA_TYPE.
        MIMETYPE_MAP = aMap;
    }

    public static final ArrayList<String> DO_NOT_SHOW_DRAG_AND_DROP_WINDOW;
    static {
        ArrayList<String> aList = new ArrayList<>();
        // The only entry is this app's own package name.
        aList.add("com.mirino.filemanager");

        DO_NOT_SHOW_DRAG_AND_DROP_WINDOW = aList;
    }

    /**
     * Values written as package/class use the flattened component form, where "/." abbreviates a
     * class inside that package.
     */
    public static final Map<String, String> PKG_TO_TOP_ACTIVITY;
    static {
        Map<String, String> aMap = new HashMap<>();

        aMap.put("com.instagram.android","com.instagram.android/.activity.MainTabActivity");
        aMap.put("org.telegram.messenger","org.telegram.messenger/org.telegram.ui.LaunchActivity");
        aMap.put("com.whatsapp","com.whatsapp/.HomeActivity");
        aMap.put("com.tdo.showbox","com.tdo.showbox/.activities.MainActivity");
        aMap.put("jp.naver.line.android","jp.naver.line.android/.activity.main.MainActivity");
        aMap.put("com.facebook.katana", "com.facebook.katana/.LoginActivity");
        aMap.put("com.facebook.orca", "com.facebook.orca.auth.StartScreenActivity");

        // The unmodifiable wrapper makes any put or remove on this map throw
        // UnsupportedOperationException.
        PKG_TO_TOP_ACTIVITY = Collections.unmodifiableMap(aMap);
    }
    /**
     * Values are folder paths without a leading slash, some with a subfolder such as
     * "DCIM/Facebook".
     */
    public static final Map<String, String> APP_FOLDER_MAP;
    static {
        Map<String, String> aMap = new HashMap<>();

        aMap.put("com.whatsapp", "WhatsApp");
        aMap.put("com.tdo.showbox", "show_box");
        aMap.put("com.yahoo.mobile.client.android.flickr", "DCIM/Flickr");
        aMap.put("com.facebook.katana", "DCIM/Facebook");
        aMap.put("com.facebook.orca", "Pictures/Messenger");
        APP_FOLDER_MAP = Collections.unmodifiableMap(aMap);
    }
    public static final ArrayList<String> POPUP_PKGS;
    static {
        ArrayList<String> aList = new ArrayList<>();
        // This must come after APP_FOLDER_MAP because static initializers run in source order; the
        // list order follows HashMap iteration and is not fixed.
        aList.addAll(APP_FOLDER_MAP.keySet());
        POPUP_PKGS = aList;
    }

    /**
     * The single entry maps one package to a pair of integers, both 612.
     */
    public static final Map<String, Pair<Integer, Integer>> APP_AD_IMAGE_SIZE_MAP;
    static {
        Map<String, Pair<Integer, Integer>> aMap = new HashMap<>();
        aMap.put("com.instagram.android", new Pair<>(612, 612));
        APP_AD_IMAGE_SIZE_MAP = Collections.unmodifiableMap(aMap);
    }
    /**
     * Suffixes are stored as literal strings, with and without a leading dot, for example ".cnt"
     * and "_0".
     */
    public static final Map<String, String> APP_IMAGE_EXTENSION;
    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("com.instagram.android", ".clean");
        aMap.put("com.yahoo.mobile.client.android.flickr", "_0");
        aMap.put("com.facebook.katana", ".cnt");
        aMap.put("com.facebook.orca", ".cnt");


        APP_IMAGE_EXTENSION = Collections.unmodifiableMap(aMap);
    }
}
