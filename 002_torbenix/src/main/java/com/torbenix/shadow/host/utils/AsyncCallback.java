/*
 * Receives an asynchronous operation's outcome: a typed result, or an error code with a message.
 */
package com.torbenix.shadow.host.utils;

public interface AsyncCallback<ResultType> {
    void onSuccess(ResultType result);

    void onFail(int errorCode, String errorMessage);
}
