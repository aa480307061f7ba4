package com.zenleren.lagu_dangdut_lesti_kejora;

final class Audioplayer_1596085376_7c428edab8$16
        implements Downloader.DownloadListener {

    Audioplayer_1596085376_7c428edab8$16(Audioplayer_1596085376_7c428edab8 this$0, AudioItem audioitem) {
        outer = this$0;
        audioItem = audioitem;
    }

    /**
     * The outcome is passed to the outer object together with the item this listener was created
     * for.
     */
    @Override
    public final void onDownloadFinished(DownloadResult downloadresult) {
        Audioplayer_1596085376_7c428edab8.access$2900(outer, audioItem, downloadresult);
    }

    @Override
    public final void onDownloadError(String errorMessage, int errorCode) {

        // Only codes -3 and -1 keep the message. Other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            outer.downloadError = errorMessage;
        }
    }

    final Audioplayer_1596085376_7c428edab8 outer;
    final AudioItem audioItem;

}
