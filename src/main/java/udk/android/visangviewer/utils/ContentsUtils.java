/*
 * Builds and parses paths for stored documents under a "VisangViewer" folder inside the app's
 * external files directory. Each directory getter calls its parent's getter first and then creates
 * its own level, so asking for the annotation folder creates root, temp and anno in that order.
 * Class contents files are named "Act" plus a yyyyMMdd date, then "_" and a caller-supplied name.
 * getName and its wrappers split such names back into date, room, user and display name.
 */
package udk.android.visangviewer.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ContentsUtils
{
    /**
     * Naming pieces shared by the builders and the parser; changing PREFIX_FILE, SEPARATOR or
     * DATE_FORMAT stops getName, getDate and findClassContentsFile from recognising files saved
     * earlier.
     */
    private static final String PDF_EXTENTION            = ".pdf";
    private static final String DIR_ROOT                 = "VisangViewer";
    private static final String DIR_CLASS                = "Activity";
    private static final String DIR_PROFILE_IMG          = "ProfileImg";
    private static final String DIR_TEMP                 = "temp";
    private static final String DIR_THUMB                = "thumb";
    private static final String DIR_ANNOTATION           = "anno";
    private static final String DATE_FORMAT              = "yyyyMMdd";
    private static final String PREFIX_FILE              = "Act";
    private static final String PREFIX_PROFILE_PHOTO_FILE = "photo";
    private static final String SEPARATOR                = "_";

    public static String getRootDir( Context context )
    {
        String path = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + DIR_ROOT;
        mkDirs( path );
        return path;
    }

    public static String getProfileImgDir( Context context )
    {
        String path = getRootDir( context ) + File.separator + DIR_PROFILE_IMG;
        mkDirs( path );
        return path;
    }

    /**
     * Same folder as getRootDir; room files sit directly in the root.
     */
    public static String getRoomDir( Context context )
    {
        String room_path = ContentsUtils.getRootDir( context );
        mkDirs( room_path );
        return room_path;
    }

    /**
     * Returns bare names, not paths, of regular files whose text after the last dot is "pdf" in
     * any case: "Lesson.PDF" is kept and "notes.pdf.bak" is not. The isFile test skips folders
     * such as temp and Activity.
     */
    public static ArrayList<String> getRoomFiles( Context context )
    {
        String room_path = ContentsUtils.getRoomDir( context );
        ArrayList<String> files = new ArrayList<>();
        
        if( !TextUtils.isEmpty( room_path ) )
        {
            File rootDir = new File( room_path );
            if( rootDir.isDirectory() )
            {
                String [] fileLists = rootDir.list();
                for( int i = 0, length = fileLists.length ; i < length ; i++ )
                {
                    File pdfFile = new File( room_path + File.separator + fileLists[i] );
                    String extenstion = "";
                    int tokens = pdfFile.getName().lastIndexOf( "." );
                    
                    if( tokens > -1 )
                    {
                        extenstion = pdfFile.getName().substring( tokens + 1 );
                    }

                    if( pdfFile.isFile() && !extenstion.isEmpty() && extenstion.toLowerCase().equals( "pdf" ) )
                    {
                        files.add( fileLists[i] );
                    }
                }
            }
        }

        return files;
    }

    public static String getTempDir( Context context )
    {
        String path = getRoomDir( context ) + File.separator + DIR_TEMP;
        mkDirs( path );
        return path;
    }

    public static String getTempFile( Context context, String file )
    {
        String path = getTempDir( context ) + File.separator + file;
        return path;
    }

    public static String getTempAnnoTationDir( Context context )
    {
        String path = getTempDir( context ) + File.separator + DIR_ANNOTATION;
        mkDirs(  path );
        return path;
    }

    public static String getTempAnnotationFile( Context context )
    {
        String path = getTempAnnoTationDir( context ) + File.separator + (String) null;
        return path;
    }

    public static String getTempAnnotationFile( Context context, String file )
    {
        String path = getTempAnnoTationDir( context ) + File.separator + file;
        return path;
    }

    public static String getThumbnailDir( Context context )
    {
        String path = getTempDir( context ) + File.separator + DIR_THUMB;
        mkDirs( path );
        return path;
    }

    public static String getThumbnailFile( Context context, String file )
    {
        String path = getThumbnailDir( context ) + File.separator + file;
        return path;
    }

    public static String getcontentsFileName( Context context, String file )
    {
        return getRoomDir( context ) + File.separator + file;
    }

    public static  String getClassContentsDir( Context context )
    {
        String path = getRoomDir( context ) + File.separator + DIR_CLASS;
        mkDirs( path );
        return path;
    }

    /**
     * Prefixes the name with "Act" and today's date in the default time zone, so "r1_u1_Quiz"
     * becomes "Act<yyyyMMdd>_r1_u1_Quiz". getName parses the result only when the name itself adds
     * at least two "_" separators.
     */
    public static String getClassContentsFile( Context context, String file )
    {
        String path = getClassContentsDir( context ) + File.separator + createContentsFileName( file );
        return path;
    }

    /**
     * Matches names starting with "Act" and ending in "_" plus the title, with or without ".pdf",
     * with case taken exactly. Only the first listed entry is returned, and File.list promises no
     * order, so when several dates hold one title the file found is not defined. Returns null when
     * the folder or a match is missing.
     */
    public static String findClassContentsFile( Context context, final String title )
    {
        String path = getClassContentsDir( context );
        File rootDir = new File( path );

        if( rootDir.exists() && rootDir.isDirectory() )
        {
            String [] fileLists = rootDir.list( new FilenameFilter()
            {
                @Override
                public boolean accept( File dir, String filepath )
                {
                    return filepath.startsWith( PREFIX_FILE )
                            && ( filepath.endsWith( SEPARATOR + title ) || filepath.endsWith( SEPARATOR + title + PDF_EXTENTION ) );
                }
            } );

            if( fileLists != null && fileLists.length > 0 )
            {
                for( String str : fileLists )
                {
                    return path + File.separator + str;
                }
            }
        }

        return null;
    }

    /**
     * Part 0 is "Act" plus the date, and removing "Act" leaves the yyyyMMdd text to parse. Any
     * failure, including a name getName rejects, yields null instead of an exception.
     */
    public static Date getDate( String file )
    {
        try
        {
            String temp = getName( file, 0 ).replace(PREFIX_FILE,"");
            SimpleDateFormat s = new SimpleDateFormat( DATE_FORMAT );

            return s.parse( temp );
        }
        catch ( Exception e )
        {

        }

        return null;
    }

    public static String getRoomName( String filepath )
    {
        return getName( filepath, 1 );
    }

    public static String getUserName( String filepath )
    {
        return getName( filepath, 2 );
    }

    public static String getDisplayFileName( String filepath )
    {
        return getName( filepath, 3 );
    }

    /**
     * Removes every ".pdf" in the string, case-sensitive, and keeps any folders: "dir/a.pdf"
     * becomes "dir/a".
     */
    public static String getFileName( String filepath )
    {
        return filepath.replace( PDF_EXTENTION, "" );
    }

    // Parts of "Act<date>_<room>_<user>_<name>": 0 date, 1 room, 2 user, 3 display name
    private static String getName( String filepath, int index )
    {
        // Works on the last path element only; returns null for empty input, for a name not
        // starting with "Act", or for fewer than four "_" parts.
        if( !TextUtils.isEmpty( filepath ) )
        {
            String filename = new File( filepath ).getName();

            if( filename.startsWith( PREFIX_FILE ) )
            {
                String [] temps = filename.split( SEPARATOR );

                if( temps.length >= 4 )
                {
                    if( index < 3 )
                    {
                        return temps[index];
                    }
                    else
                    {
                        String userName = temps[2];
                        // The display name is everything after the third separator, so it may
                        // contain "_". For "Act<date>_r1_u1_my_notes.pdf", skipping parts 0 to 2
                        // plus three separators leaves "my_notes.pdf", which becomes "my_notes".
                        String activityName = filename.substring( temps[0].length() + temps[1].length() + userName.length() + 3 * SEPARATOR.length() );

                        // activtyName이 PDF확장자를 포함하는지..
                        if( activityName.toLowerCase().contains( PDF_EXTENTION ) )
                        {
                            // The test above looks case-insensitively anywhere in the text, while
                            // this cut always removes the final four characters.
                            return activityName.substring( 0, activityName.length() - PDF_EXTENTION.length() );
                        }
                        else
                        {
                            return activityName;
                        }
                    }
                }
            }
        }

        return null;
    }

    private static String createContentsFileName( String name )
    {
        Calendar cal = Calendar.getInstance();
        return PREFIX_FILE + new SimpleDateFormat( DATE_FORMAT )
                .format( cal.getTime() ) + SEPARATOR + name;
    }

    /**
     * Every call yields the same path: a file named "photo" with no extension.
     */
    public static String createPhotoFileName( Context context )
    {
        return getProfileImgDir( context ) + File.separator + PREFIX_PROFILE_PHOTO_FILE;
    }

    /**
     * mkdir creates only the last level and its result is ignored, which is why each getter builds
     * its parent first.
     */
    private static void mkDirs( String path )
    {
        File temp = new File( path );

        if( !temp.exists() )
            temp.mkdir();
    }
}
