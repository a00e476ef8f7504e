/*
 * Loads one bitmap off the main thread, either from a file unpacked under the app's files
 * directory or over HTTP(S). The downloaded flag, fixed at construction, picks the source. The
 * task takes two parameters: the image path or URL, then the instance index. For local files it
 * records the full path it built, which getFilePath returns once loading has run. The result is
 * null when the URL is empty, decoding fails or an IOException occurs.
 */
package com.dallenia.p2m.plugin.campaign;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dallenia.p2m.plugin.framework.IP2MApi;
import com.dallenia.p2m.plugin.framework.IPluginLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class to download/read image at given path (either local file or web based image) asynchronously.
 */
class PromoImageTask extends AsyncTask<String, Void, Object> {

    private static final String LOG_TAG = "PROMO";

    private IP2MApi api;
    private IPluginLog log;
    /**
     * The flag is set only in the constructor and decides between the file branch and the network
     * branch.
     */
    private boolean downloaded;
    private String filePath;

    PromoImageTask(IP2MApi api, IPluginLog log, boolean downloaded)
    {
        this.api = api;
        this.log = log;
        this.downloaded = downloaded;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        return loadBitmap(urls);
    }

    protected Bitmap loadBitmap(String... urls)
    {
        Bitmap bitmap = null;
        // At least two parameters are required, or this throws ArrayIndexOutOfBoundsException. The
        // second is used only in the file branch.
        String url = urls[0];
        String indexInstance = urls[1];

        if (!TextUtils.isEmpty(url)) {
            if (isDownloaded()) {
                log.d(LOG_TAG, "Using downloaded image");
                String notifImg = api.getContext().getFilesDir().getPath();
                // Builds the path <files>/PROMO/data/<index>/<url>, the same layout PromoReceiver
                // extracts archives into. For example, index 7 with "img.png" or with "/img.png"
                // both give <files>/PROMO/data/7/img.png, because the separating slash is added
                // only when the url lacks one.
                if (notifImg.charAt(notifImg.length() - 1) != '/') {
                    notifImg += "/";
                }
                notifImg += "PROMO/data/"+indexInstance;
                if (!url.startsWith("/")) {
                    notifImg += "/";
                }
                notifImg += url;
                // filePath is set only in this branch, so it stays null for images loaded from the
                // web.
                filePath = notifImg;
                bitmap = BitmapFactory.decodeFile(notifImg);
            } else {
                bitmap = downloadBitmap(url);
            }
        }
        return bitmap;
    }

    /**
     * Downloads notification image.
     */
    private Bitmap downloadBitmap(String src) {
        Bitmap result = null;
        HttpURLConnection connection = null;
        log.d(LOG_TAG, "getBitmapFromURL called, src: " + src);
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            // Connecting and reading each time out after 30 * 1000 = 30000 ms, and a timeout
            // arrives as an IOException caught below.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                result = BitmapFactory.decodeStream(input);
            }
        } catch (IOException ex) {
            // After an IOException the result stays null. The finally block disconnects the
            // connection on every path, success included.
            log.e(LOG_TAG, "Could not load notification image", ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
