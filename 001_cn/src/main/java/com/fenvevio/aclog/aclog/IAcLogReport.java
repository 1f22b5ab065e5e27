/*
 * Two upload forms, a single text or a collection of lines, both answering through
 * IAcLogReportListener.
 */
package com.fenvevio.aclog.aclog;

import java.util.Collection;

/**
 * Sends stored log lines to the server; the listener hears the outcome.
 */
public interface IAcLogReport {
    void upload(String data, IAcLogReportListener listener);

    void upload(Collection<String> collection, IAcLogReportListener listener);
}
