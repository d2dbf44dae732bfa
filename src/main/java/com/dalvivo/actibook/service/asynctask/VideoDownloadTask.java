/*
 * Downloads one video file over HTTP on a background thread and stores the body through FileCache
 * under the given path, key and DRM flag. When mKind is not 9, the page's download flag and size
 * are recorded in PageModel before the body is read, and the VideoDownloadable caller is then told
 * the result along with the page number. When mKind is 9, the listener is signalled at the start
 * of saving and on completion instead. A true result means the response was 200 and the body was
 * saved without an IOException.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.service.interfaces.VideoDownloadable;
import com.dalvivo.actibook.util.FileCache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private VideoDownloadable mCaller;
    private String mVideoFileName;
    private String mVideoFilePath;
    private String mBookId;
    private String mBookUrl;
    private String mAuthorString;
    private String mKey;
    private int mPageNo;
    private boolean mIsDrm;
    private int mKind;
    private PageEmbedVideoViewListener mListener;

    /**
     * @param caller
     * @param videoFileName
     * @param videoFilePath
     * @param bookId
     * @param bookUrl
     * @param authorString
     * @param key
     * @param pageNo
     */
    public VideoDownloadTask(VideoDownloadable caller, String videoFileName, String videoFilePath,
            String bookId, String bookUrl, String authorString, String key, int pageNo,
            boolean isDrm, int kind, PageEmbedVideoViewListener listener) {
        this.mCaller = caller;
        this.mVideoFileName = videoFileName;
        this.mVideoFilePath = videoFilePath;
        this.mBookId = bookId;
        this.mBookUrl = bookUrl;
        this.mAuthorString = authorString;
        this.mKey = key;
        this.mPageNo = pageNo;
        this.mIsDrm = isDrm;
        this.mKind = kind;
        this.mListener = listener;
    }

    public Boolean downloadVideo() {
        // ダウンロード先のURL
        DefaultHttpClient client = new DefaultHttpClient();
        // Parts are joined with no separator: with mBookUrl "base/" and mVideoFileName "v.mp4",
        // the URL is "base/system/v.mp4" followed directly by mAuthorString.
        HttpGet get = new HttpGet(mBookUrl + "system/" + mVideoFileName + mAuthorString);

        try {
            HttpResponse res = client.execute(get);
            // A status other than 200 saves nothing and returns false.
            if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Kind 9 skips the page record, and onLoadingStart is then called from this
                // background thread.
                if (mKind != 9) {
                    Page page;
                    // The caller is cast to Context, so for other kinds it must be one; only
                    // ClientProtocolException and IOException are caught here.
                    PageModel pageModel = PageModel.getInstance((Context) mCaller);
                    page = new Page();
                    page.setPageNo(mPageNo);
                    page.setBookID(mBookId);
                    page.setDownloadVideo(true);
                    // Stored as text; the value is negative when the response gives no length.
                    page.setMovieSize(res.getEntity().getContentLength() + "");
                    Log.e("test", res.getEntity().getContentLength() + "");
                    // The page row is written before the body is read, so it exists even when
                    // saving later fails.
                    pageModel.insertOrUpdatePage(page);
                    pageModel.close();
                }else{
                    mListener.onLoadingStart();
                }

                InputStream input = res.getEntity().getContent();
                FileCache.saveInputStream(mVideoFilePath, input, mKey, mIsDrm);
                input.close();
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            Log.e("error", e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e("error", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return downloadVideo();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Same kind test as in downloadVideo; for kind 9 the listener gets onLoadingComplete
        // whatever the result.
        if (mKind != 9) {
            mCaller.videoDownloaded(result, mPageNo);
        } else {
            mListener.onLoadingComplete();
        }
    }
}
