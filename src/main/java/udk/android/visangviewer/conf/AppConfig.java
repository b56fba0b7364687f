package udk.android.visangviewer.conf;

import android.content.Context;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import udk.android.visangviewer.utils.LogEx;

/**
 * @brief 애플리케이션의 각종 설정값
 */
public class AppConfig {

    /* 사용자 설정 파일. 사용자 정보 및 라이센스 포함 */
    public static final String DEVICE_FILE = "dev_license";

    /* SD 카드에 생성되는 DIR 이름 */
    public static final String DIR_NAME = "VISANG";

    /* 테스트 사용자 여부 */
    public static final boolean TEST_USER = true;

    /* Contents 저장되는 DIR 경로 */
    public static String DEFAULT_CONTENTS_DIR;

    /* HTTP Connection 시 기본 연결 타임아웃 */
    public static final int HTTP_CONNECT_TIMEOUT = 5000;

    /* HTTP Connection 시 기본 Read 타임아웃 */
    public static final int HTTP_READ_TIMEOUT = 5000;

    /* 서버 URL */
    public static final String SERVER_URL = "http://ebook.example";

    // 기본적으로 H/W 아이콘은 대문자 처리한다. 필요한 경우 이곳에 추가
    public static final String BOARD_ICON_ID = "PANSEO";

    // 기본적으로 H/W 아이콘은 대문자 처리한다. 필요한 경우 이곳에 추가
    public static final String MYLINK_ICON_ID = "MYLINK";

    /* 첵크하고자하는 APK를 URL로 지정 */
    public static final String APK_CHECK_URL = "android/checkapk.jsp";

    /* 사용자 이름 */
    public static String USERNAME = Build.USER;

    /* 목차에 포함되지 않는 커버 페이지 카운트 (간지 등) */
    public static int COVER_PAGE_COUNT = 0;

    /* 페이지 방향이 넓은 쪽이면 True, 세로가 긴 모양이면 false */
    public static boolean PAPER_LANDSCAPE = false;

    /**
     * Must run before DEFAULT_CONTENTS_DIR is read, or it is still null. getExternalFilesDir(null)
     * returns null when shared storage is unavailable, and the calls below would then throw.
     * Example result: ".../files" becomes ".../files/VISANG".
     */
    public static void initExternalDir(Context context) {
        String externalStorageName = context.getExternalFilesDir(null).getName().toString();
        String externalStoragePath = context.getExternalFilesDir(null).getPath().toString();
        LogEx.d("externalStorageName : " + externalStorageName);
        LogEx.d("externalStoragePath : " + externalStoragePath);

        DEFAULT_CONTENTS_DIR = externalStoragePath + "/" + DIR_NAME;
    }

    /**
     * Returns the wlan0 hardware address as upper-case hex joined by colons, e.g. bytes 0x0A,0x1B
     * give "0A:1B". Returns "" if there is no wlan0, no address, or any exception.
     */
    public static String getMacAddr() {
        String macAddr = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xff keeps each byte in 0..255, so every byte prints as exactly
                    // two hex digits.
                    res1.append(String.format("%02x", b & 0xff) + ":");
                }
                // Drops the trailing colon added after the last byte.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }

                macAddr = res1.toString();
                break;

            }
        } catch (Exception e) {
        }

        return macAddr.trim().toUpperCase();
    }

    /**
     * 라이센스 체크
     */
    public static boolean checkLicense(Context context) {
        // 무조건 앱 실행됨
        return true;
    }

}
