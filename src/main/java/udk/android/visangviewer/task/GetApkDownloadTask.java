/*
 * Downloads a file over HTTP into a local path on an AsyncTask background thread and reports
 * progress and outcome to an optional callback. execute is given a relative URL path and a target
 * file path. doInBackground checks connectivity through BizUtil, then getDownloadApk streams the
 * body to the file in 4096-byte chunks and publishes the running byte total after each chunk.
 * AsyncTask hands those totals and the final boolean to the UI-thread hooks, which forward to the
 * callback only when it is not null.
 */
package udk.android.visangviewer.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import udk.android.visangviewer.utils.BizUtil;
import udk.android.visangviewer.utils.LogEx;

public class GetApkDownloadTask extends AsyncTask<Object, Long, Boolean> {
    private final String TAG = this.getClass().getSimpleName();

    private Context context = null;
    private TaskCallback callback = null;
    private String msg = null;

    public interface TaskCallback {
        public void onPreExecute();

        public void onProgressUpdate(long filesize);

        public void onCancelled();

        public void onPostExecute(boolean result, String msg);
    }

    public GetApkDownloadTask(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected void onPreExecute() {
        if (callback != null) callback.onPreExecute();
    }

    protected void onCancelled() {
        if (callback != null) callback.onCancelled();
    }

    /**
     * values[0] is the total number of bytes written so far, not a percentage, and is unboxed to
     * the callback's long.
     */
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (callback != null) callback.onProgressUpdate(values[0]);
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) callback.onPostExecute(result, msg);
    }

    @Override
    protected Boolean doInBackground(Object... arg0) {
        Boolean result = false;

        if (!BizUtil.isEnableNetwork(context)) {
            LogEx.w(TAG, "Network is not connected.");
        } else {
            // With fewer than two arguments the result stays false; arguments that are not Strings
            // throw ClassCastException on the casts below.
            if (arg0 != null && arg0.length >= 2) {
                String url = (String) arg0[0];
                String filePath = (String) arg0[1];
                result = getDownloadApk(url, filePath);
            }
        }

        return result;
    }

    private boolean getDownloadApk(String url, String filePath) {
        HttpURLConnection httpcon = null;
        InputStream in = null;
        OutputStream out = null;
        boolean isSuccess = false;

        try {
            // The url argument is appended unchanged to a fixed base, so it must be a path under
            // that host; it is not encoded here.
            URL RealURL = new URL("http://ebook.example/" + url);
            httpcon = (HttpURLConnection) RealURL.openConnection();
            httpcon.setConnectTimeout(5000);
            httpcon.setReadTimeout(5000);
            httpcon.setRequestMethod("GET");
            httpcon.setDoInput(true);
            httpcon.setDoOutput(false);
            httpcon.setUseCaches(false);
            httpcon.connect();

            final int totBuffer = 4096;
            byte[] buffer = new byte[totBuffer];
            int readByte = 0;
            long totalByte = 0;

            // Only status 200 counts. The output file is opened after this check, so an error
            // status neither creates nor truncates the target file.
            if (httpcon.getResponseCode() == 200) {
                out = new FileOutputStream(filePath);
                in = httpcon.getInputStream();

                // read returns -1 at end of stream. For example, reads of 4096, 4096 and 1808
                // bytes publish 4096, 8192 and 10000.
                while ((readByte = in.read(buffer)) > -1) {
                    out.write(buffer, 0, readByte);
                    totalByte = totalByte + readByte;

                    publishProgress(totalByte);
                }

                out.flush();
                in.close();
                out.close();
                isSuccess =  true;
            } else {
                throw new IOException("Connection error");
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpcon != null) {
                httpcon.disconnect();
            }
        }

        return isSuccess;
    }
}
