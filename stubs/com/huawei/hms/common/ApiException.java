// Stand-in for Huawei HMS's com.huawei.hms.common.ApiException (not served).
package com.huawei.hms.common;

public class ApiException extends Exception {
    /**
     * Takes a bare code and message, unlike HMS, whose ApiException wraps a Status and reports the
     * code through getStatusCode.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
