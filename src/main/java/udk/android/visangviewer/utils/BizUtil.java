/*
 * Gathers app-level helpers: mapping a file name's extension to a MIME type, testing mobile and
 * Wi-Fi connectivity, blocking the app behind a license dialog, and a self-update flow. The update
 * flow chains two background tasks. GetApkInfoTask returns newline-separated key=value text, and
 * the parsed version code, path and length are held in fields of its anonymous callback. If the
 * server's version is higher than the installed one, a dialog asks the user; on OK,
 * GetApkDownloadTask saves the file to the public Downloads directory and hands it to the system
 * package installer.
 */
package udk.android.visangviewer.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.visang.smart_teaching.R;

import java.io.File;
import java.util.StringTokenizer;

import udk.android.visangviewer.conf.AppConfig;
import udk.android.visangviewer.dialog.BizMsgDialog;
import udk.android.visangviewer.task.GetApkDownloadTask;
import udk.android.visangviewer.task.GetApkInfoTask;

public class BizUtil
{
    public static String getMimeType( String uri )
    {
        String retValue = "";
        if (uri == null)
            return "";

        uri = uri.trim().toLowerCase();

        if (uri.endsWith( ".txt" ) || uri.endsWith( ".xml" ))
        {
            retValue = "text/*";

        }
        else if (uri.endsWith( ".html" ) || uri.endsWith( ".htm" ))
        {

            retValue = "text/html";

        }
        else if (uri.endsWith( ".ppt" ) || uri.endsWith( ".pptx" ))
        {

            retValue = "application/vnd.ms-powerpoint";
        }
        else if (uri.endsWith( ".xls" ) || uri.endsWith( ".xlsx" ))
        {

            retValue = "application/vnd.ms-excel";
        }
        else if (uri.endsWith( ".doc" ) || uri.endsWith( ".docx" ))
        {

            retValue = "application/msword";
        }
        else if (uri.endsWith( ".hwp" ))
        {

            retValue = "application/x-hwp";

        }
        else if (uri.endsWith( ".pdf" ))
        {

            retValue = "application/pdf";

        }
        else if (uri.endsWith( ".zip" ))
        {

            retValue = "application/zip";

        }
        else if (uri.endsWith( ".gif" ) || uri.endsWith( ".png" ) || uri.endsWith( ".jpg" ) || uri.endsWith( ".jpeg" ))
        {

            retValue = "image/*";

        }
        else if (uri.endsWith( ".mp3" ) || uri.endsWith( ".wav" ))
        {

            retValue = "audio/*";

        }
        else if (uri.endsWith( ".mp4" ) || uri.endsWith( ".avi" ))
        {

            retValue = "video/*";

        }
        else if (uri.endsWith( ".apk" ))
        {

            retValue = "application/vnd.android.package-archive";

        }

        return retValue;
    }

    /**
     * True when either the mobile or the Wi-Fi network is connected; no other transport type is
     * queried, so a device linked only through another one yields false. Each getNetworkInfo
     * result may be null on a device without that radio, hence the null checks before isConnected.
     */
    public static boolean isEnableNetwork( Context context )
    {
        boolean bRtn = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo mobileInfo = connMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

        if (mobileInfo != null && mobileInfo.isConnected())
            bRtn = true;

        NetworkInfo wifiInfo = connMgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        if (wifiInfo != null && wifiInfo.isConnected())
            bRtn = true;

        return bRtn;
    }

    /**
     * Returns at once when AppConfig.checkLicense passes. Otherwise it shows a message that back
     * and outside touches cannot dismiss, and its only button kills the whole process.
     */
    public static void showLicenseDialog( final Context context )
    {
        if (AppConfig.checkLicense( context ))
            return;

        BizMsgDialog dialog = new BizMsgDialog( context );
        dialog.setCancelable( false );
        dialog.setCanceledOnTouchOutside( false );
        dialog.setMessage( context.getString( R.string.app_alert_unknown_license ) );
        dialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();
                android.os.Process.killProcess( android.os.Process.myPid() );
            }
        } );
        dialog.show();

    }

    /**
     * Returns at once; all later work runs in the task callbacks. The same context builds the
     * dialogs, queries the package manager and starts the installer, and it is finished after a
     * successful download when it is an Activity.
     */
    public static void checkAppUpgrade( final Context context )
    {
        new GetApkInfoTask( context, new GetApkInfoTask.TaskCallback()
        {
            // State parsed from the info response; the nested download callback reads
            // latestApkLength for progress and downloadApkPath for the installer.
            int latestApkVersionCode = 0;
            long latestApkLength = 0;
            String latestApkPath = null;
            String downloadApkPath = null;

            @Override
            public void onProgressUpdate( long len )
            {
            }

            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onPostExecute( boolean result, String data )
            {

                LogEx.d( "result : " + result + ", msg : " + data );

                // Expected as lines such as "apk_version_code=42", "apk_path=dir/app.apk" and
                // "apk_length=2048000"; unknown keys are ignored, and a later line with the same
                // key overwrites an earlier one.
                if (result && data != null)
                {
                    StringTokenizer st = new StringTokenizer( data, "\n" );

                    while (st.hasMoreTokens())
                    {
                        String item = st.nextToken();
                        if (item == null)
                            continue;
                        item = item.trim();

                        // Only the first two pieces are used, so a value containing '=' keeps just
                        // its text up to that sign; a line with no '=' or with an empty value such
                        // as "apk_path=" splits into one piece and is skipped.
                        String[] temp = item.split( "=" );

                        if (temp == null || temp.length == 1)
                            continue;

                        String key = temp[0].trim();
                        String val = temp[1].trim();

                        if (key.equals( "apk_version_code" ))
                        {

                            // An empty value leaves the default 0, which later suppresses the
                            // upgrade prompt.
                            if (TextUtil.isAssigned( val ))
                                latestApkVersionCode = Integer.valueOf( val );

                        }
                        else if (key.equals( "apk_path" ))
                        {
                            latestApkPath = val;
                        }
                        else if (key.equals( "apk_length" ))
                        {
                            // Stays 0 when absent; the progress calculation divides by this value.
                            if (TextUtil.isAssigned( val ))
                                latestApkLength = Long.valueOf( val );
                        }
                    }

                    // Stops unless the received path ends in ".apk", compared case-sensitively.
                    if (TextUtil.isEmpty( latestApkPath ) || !latestApkPath.endsWith( ".apk" ))
                        return;

                    // 설치된 어플의 버전
                    int versionCode = 0;
                    // versionCode stays 0 when the package lookup fails, and 0 suppresses the
                    // prompt below.
                    try
                    {
                        PackageInfo pinfo = context.getPackageManager()
                                .getPackageInfo( context.getPackageName(), 0 );
                        if (pinfo != null)
                        {
                            String versionName = pinfo.versionName;
                            versionCode = pinfo.versionCode;

                            LogEx.d( "version name : " + versionName );
                            LogEx.d( "version code : " + versionCode );
                        }
                    }
                    catch ( PackageManager.NameNotFoundException e )
                    {
                        e.printStackTrace();
                    }

                    // Prompts only when both codes are known and the server's is strictly larger:
                    // installed 12 against server 13 prompts, while 13 against 13 does nothing.
                    if (latestApkVersionCode != 0
                            && versionCode != 0
                            && latestApkVersionCode > versionCode)
                    {

                        BizMsgDialog dialog = new BizMsgDialog( context );
                        dialog.setCancelable( false );
                        dialog.setCanceledOnTouchOutside( false );
                        dialog.setMessage( context.getString( R.string.app_noti_new_version ) );
                        dialog.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {

                                String fileName;
                                // fileName is the tail of latestApkPath from its last '/', slash
                                // included, or the whole path when there is no slash; it is
                                // appended to the Downloads directory to form downloadApkPath.
                                int idx = latestApkPath.lastIndexOf( "/" );
                                fileName = latestApkPath.substring( idx > -1 ? idx : 0 );

                                String SD_PATH = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS )
                                        .getAbsolutePath();
                                // Created if missing so the download task has a place to write;
                                // the mkdirs result is not checked.
                                File dirDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
                                if (!dirDir.exists())
                                    dirDir.mkdirs();

                                downloadApkPath = SD_PATH + "/" + fileName;

                                // The remote path and the local target are passed to execute in
                                // that order.
                                new GetApkDownloadTask( context, new GetApkDownloadTask.TaskCallback()
                                {
                                    ProgressDialog pd = null;

                                    @Override
                                    public void onProgressUpdate( long len )
                                    {
                                        if (pd != null && pd.isShowing())
                                        {
                                            // Percentage of apk_length: 512000 of 2048000 bytes
                                            // gives 0.25 and a bar value of 25. Updates are
                                            // ignored until the dialog from onPreExecute is
                                            // showing.
                                            float per = (float) len / (float) latestApkLength;
                                            pd.setProgress( (int) (per * 100) );
                                        }
                                    }

                                    @Override
                                    public void onPreExecute()
                                    {
                                        // Built before the download starts so the progress and
                                        // finishing callbacks can find it; a max of 100 matches
                                        // the percentage computed above.
                                        pd = new ProgressDialog( context );
                                        pd.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                                        pd.setMessage( "내려받는 중" );
                                        pd.setMax( 100 );
                                        pd.setCancelable( false );
                                        pd.setCanceledOnTouchOutside( false );
                                        pd.show();
                                    }

                                    @Override
                                    public void onPostExecute( boolean result, String path )
                                    {
                                        if (pd != null && pd.isShowing())
                                            pd.dismiss();

                                        // On success the saved file is opened with ACTION_VIEW and
                                        // the package-archive type, so the system installer
                                        // handles it. FLAG_ACTIVITY_NEW_TASK lets this start from
                                        // a non-Activity context. On failure the second argument
                                        // is shown as the message.
                                        if (result)
                                        {
                                            Intent intent = new Intent( Intent.ACTION_VIEW );
                                            intent.addCategory( Intent.CATEGORY_DEFAULT );
                                            intent.setDataAndType( Uri.fromFile( new File( downloadApkPath ) ),
                                                                   "application/vnd.android.package-archive" );
                                            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                            context.startActivity( intent );

                                            if (context instanceof Activity)
                                                ((Activity) context).finish();
                                        }
                                        else
                                        {
                                            BizMsgDialog.alertMessage( context, path );
                                        }
                                    }

                                    @Override
                                    public void onCancelled()
                                    {
                                        if (pd != null && pd.isShowing())
                                            pd.dismiss();
                                    }
                                } ).execute( latestApkPath, downloadApkPath );
                            }
                        } );

                        // Cancel only closes the prompt; the check runs again only when
                        // checkAppUpgrade is called again.
                        dialog.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                dialog.dismiss();
                            }
                        } );
                        dialog.show();
                    }
                }
            }

            @Override
            public void onCancelled()
            {
            }
        } ).execute();
    }
}
