/*
 * Reads files and streams into memory, copies single files and directory trees, and deletes a
 * tree. I/O failures are printed and not thrown, so callers get partial or empty results rather
 * than exceptions.
 */
package udk.android.visangviewer.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * A missing file yields an empty array; the buffer starts at the size available() reports.
     */
    public static byte[] getFileContent( File f ) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = null;

        try {
            is = new FileInputStream( f );

            // at least one byte, so an empty buffer never makes read() return 0 forever
            byte[] buf = new byte[Math.max( is.available(), 1 )];
            int nread = -1;
            while ((nread = is.read( buf )) != -1) {
                bos.write( buf, 0, nread );
            }
            bos.flush();

        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch ( IOException e ) {
                }
        }

        return bos.toByteArray();
    }

    /**
     * Closes the given stream when done and decodes with the platform default charset.
     */
    public static String getStringFileContent(InputStream f ) {
        if (f == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[Math.max( f.available(), 1 )];
            int nread = -1;
            while ((nread = f.read( buf )) != -1) {
                bos.write( buf, 0, nread );
            }
            bos.flush();
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            if (f != null)
                try {
                    f.close();
                } catch ( IOException e ) {
                }
        }

        return new String( bos.toByteArray());
    }


    /**
     * Copies in 16 KB chunks and overwrites dstFile; a failure partway leaves a partial copy.
     */
    public static void copyIO( File srcFile, File dstFile) {

        FileInputStream is = null;
        FileOutputStream fos = null;
        try
        {
            is = new FileInputStream( srcFile );
            fos = new FileOutputStream( dstFile );

            int buffersize = 1024 * 16;
            byte[] buf = new byte[buffersize];
            int nread = -1;
            while ((nread = is.read( buf )) != -1) {
                fos.write( buf, 0, nread );
            }
            fos.flush();

        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch ( IOException e ) {
                }
            if (fos != null)
                try {
                    fos.close();
                } catch ( IOException e ) {
                }
        }
    }

    /**
     * Recurses into subfolders and copies a file only when the target is missing or shorter, so a
     * target of equal size is kept even if its content differs. Does nothing unless srcPath is a
     * directory.
     */
    public static void copyDirectory(File srcPath, File dstPath )
    {
        if( srcPath != null && dstPath != null && srcPath.isDirectory() )
        {
            if( !dstPath.exists() )
            {
                dstPath.mkdirs();
            }

            for( File file : srcPath.listFiles() )
            {
                File copyFile = new File( dstPath, file.getName() );

                if( file.isDirectory() )
                {
                    copyDirectory( file, copyFile );
                }
                else if( !copyFile.exists() || file.length() > copyFile.length() )
                {
                    copyIO( file, copyFile );
                }
            }
        }
    }

    /**
     * Deletes a file or a whole tree, the root included. Each pass restarts at the root and
     * follows first children down, so root/a/x.txt takes three passes: x.txt, then a, then root.
     * Returns false at the first delete that fails and leaves the rest; a missing f returns true.
     */
    public static boolean deleteFileWithSub( File f )
    {
        if (f.exists())
        {
            File [] tmplist;
            File rootFile;
            // repeatedly descend to a leaf and delete it until the root itself is deleted
            do
            {
                rootFile = f;
                while ((tmplist = rootFile.listFiles()) != null && tmplist.length != 0)
                    rootFile = tmplist[0];

                if (rootFile.delete() == false)
                {
                    return false;
                }
            }
            while (rootFile.equals( f ) == false);
        }

        return true;
    }
}
