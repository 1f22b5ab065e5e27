/*
 * Outcome callback for an IAcLogReport upload: success, or the failure's exception.
 */
package com.fenvevio.aclog.aclog;

public interface IAcLogReportListener {
    void onUploadSuccess();

    void onUploadFailed(Exception e);
}
