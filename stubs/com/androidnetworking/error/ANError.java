/* Stand-in for Fast Android Networking (not served here): a failed request. The detail is
 * "connectionError" (no answer; code 0), "responseFromServerError" (HTTP error status; code and
 * body of the answer) or "parseError" (the body is not the JSON asked for). */
package com.androidnetworking.error;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";

    private final int mErrorCode;
    private final String mErrorBody;
    private final String mErrorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail + (errorCode != 0 ? " " + errorCode : ""), cause);
        mErrorCode = errorCode;
        mErrorBody = errorBody;
        mErrorDetail = errorDetail;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorBody() {
        return mErrorBody;
    }

    public String getErrorDetail() {
        return mErrorDetail;
    }
}
