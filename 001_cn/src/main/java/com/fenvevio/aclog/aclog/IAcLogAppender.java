/*
 * Declares the formatting step; it holds no state of its own: fields in, one line out.
 */
package com.fenvevio.aclog.aclog;

import java.util.Map;

/**
 * Turns the fields of one log item into the line that is stored and uploaded.
 */
public interface IAcLogAppender {
    String append(Map<String, String> fields);
}
