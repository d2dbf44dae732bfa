/*
 * Callback contract for system file downloads; a single boolean method carries both the per-file
 * notices and the final result.
 */
package com.dalvivo.actibook.service.interfaces;

/**
 * Callback of SystemFileDownloadTask. It is called once per file handled (true, also for a
 * skipped file) and once more with the overall result.
 */
public interface SystemFileDownloadable {
    public void systemFileDownloaded(Boolean result);
}
