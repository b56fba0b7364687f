/*
 * Display labels and result keys for library grade filtering. The spaced labels and the unspaced
 * names are separate strings, so comparing one kind with the other never matches.
 */
package udk.android.visangviewer.conf;

public class MyLibraryConfig {

    // Grade
    public static String MYLIBRARY_CLASSNAME_ELEMENTARY = "초등";
    public static String MYLIBRARY_CLASSNAME_MIDDLE = "중등";
    public static String MYLIBRARY_CLASSNAME_HIGH = "고등";

    public static String MYLIBRARY_CLASSNAME_LIST_ALL = "전 체";
    public static String MYLIBRARY_CLASSNAME_LIST_ELEMENRARY = "초 등";
    public static String MYLIBRARY_CLASSNAME_LIST_MIDDLE = "중 등";
    public static String MYLIBRARY_CLASSNAME_LIST_HIGH = "고 등";

    public static String MYLIBRARY_CLASSNAME_ALL = "전체";

    // Grade Result
    public static String MYLIBRARY_ALL_BOOK = "all_book";
    /**
     * These identifiers are plain ASCII keys, unlike the Korean display labels above.
     */
    public static String MYLIBRARY_ELEMENTARY_BOOK = "elementary_book";
    public static String MYLIBRARY_MIDDLE_BOOK = "middle_book";
    public static String MYLIBRARY_HIGH_BOOK = "high_book";
}
