/*
 * Carries one page's media data as a mutable bean filled from two sources: the XML attributes set
 * movie and music, and the table row sets movieSize and downloadVideo. movie and music start as
 * null to mark an absent attribute. The other text fields start as "", so their getters return a
 * string unless a setter is given null.
 */
package com.dalvivo.actibook.entity;

/**
 * A page of pages.xml (Movie, Music) and a row of the page table (download_video,
 * download_video_size).
 */
public class Page {

    private String bookID = "";

    private int pageNo = 0;

    /**
     * null when the page has no Movie attribute. Callers count every page whose movie is not null
     * as a page with a video, so this must not default to "".
     */
    private String movie = null;

    /**
     * Starts null like movie, so a missing Music attribute stays distinguishable from an empty
     * value.
     */
    private String music = null;

    /**
     * Content-Length of the downloaded video as text.
     */
    private String movieSize = "";

    /**
     * false until a page record allows the video download.
     */
    private boolean downloadVideo = false;

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getMovie() {
        return movie;
    }

    public void setMovie(String movie) {
        this.movie = movie;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public String getMovieSize() {
        return movieSize;
    }

    public void setMovieSize(String movieSize) {
        this.movieSize = movieSize;
    }

    /**
     * Reads the same field as isDownloadVideoi, so either getter can be used and they always
     * agree.
     */
    public boolean isDownloadVideo() {
        return downloadVideo;
    }

    /**
     * Same value as isDownloadVideo.
     */
    public boolean isDownloadVideoi() {
        return downloadVideo;
    }

    public void setDownloadVideo(boolean downloadVideo) {
        this.downloadVideo = downloadVideo;
    }
}
