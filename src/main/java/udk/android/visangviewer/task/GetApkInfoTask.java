/*
 * Fetches a text response from a fixed HTTP endpoint on an AsyncTask background thread and hands
 * the decoded body to an optional callback as msg. doInBackground checks connectivity through
 * BizUtil. getApkInfo then reads the whole body into memory in 1024-byte chunks and decodes it as
 * UTF-8 into the msg field. onPostExecute passes msg on together with the success flag.
 */
package udk.android.visangviewer.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import udk.android.visangviewer.utils.BizUtil;
import udk.android.visangviewer.utils.LogEx;

public class GetApkInfoTask extends AsyncTask<Object, Integer, Boolean> {
    private final String TAG = this.getClass().getSimpleName();

    private Context context = null;
    private TaskCallback callback = null;
    private String msg = null;

    public interface TaskCallback {
        public void onPreExecute();

        public void onProgressUpdate(long percent);

        public void onCancelled();

        public void onPostExecute(boolean result, String msg);
    }

    public GetApkInfoTask(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected void onPreExecute() {
        if (callback != null) callback.onPreExecute();
    }

    protected void onCancelled() {
        if (callback != null) callback.onCancelled();
    }

    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (callback != null) callback.onProgressUpdate(values[0]);
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) callback.onPostExecute(result, msg);
    }

    @Override
    protected Boolean doInBackground(Object... arg0) {
        if (!BizUtil.isEnableNetwork(context)) {
            LogEx.w(TAG, "Network is not connected.");
            return false;
        } else {
            return getApkInfo();
        }
    }

    private boolean getApkInfo() {
        HttpURLConnection httpcon = null;
        InputStream in = null;

        try {
            URL RealURL = new URL("http://ebook.example/android/checkapk.jsp");
            httpcon = (HttpURLConnection) RealURL.openConnection();
            // Connect and read timeouts are 5000 ms each; exceeding either raises an IOException,
            // which leads to a false result.
            httpcon.setConnectTimeout(5000);
            httpcon.setReadTimeout(5000);
            httpcon.setRequestMethod("GET");
            httpcon.setDoInput(true);
            httpcon.setDoOutput(false);
            httpcon.setUseCaches(false);
            httpcon.connect();

            final int totBuffer = 1024;
            byte[] buffer = new byte[totBuffer];
            int readByte = 0;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Any status other than 200 is thrown as an IOException, so it takes the same path as
            // a network error and leaves msg null.
            if (httpcon.getResponseCode() == 200) {

                in = httpcon.getInputStream();

                while ((readByte = in.read(buffer)) > -1) {
                    outputStream.write(buffer, 0, readByte);
                }

                outputStream.flush();

                in.close();

                // An empty body still yields the empty string, which counts as success below.
                msg = new String(outputStream.toByteArray(), "UTF-8");
                outputStream.close();

            } else {
                throw new IOException("Connection error");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpcon != null) {
                httpcon.disconnect();
            }
        }

        // An AsyncTask instance executes at most once, so msg is null on entry. It is non-null
        // here only if the whole body was read and decoded.
        return msg == null ? false : true;
    }
}
