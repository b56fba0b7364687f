/*
 * Operations a player view offers for full-screen switching, interval muting, subtitle display and
 * subtitle language choice.
 */
package com.android.pdf.media.player.view;

import java.util.List;

public interface Viewer {
    public void requestFullScreen(boolean isFullScreen);

    public void setIntervalMute(List<String> identifiers);

    public void setShowSubtitle(boolean isShowSubtitle);

    public void setSubtitleLanguage(String selectedLang);
}
