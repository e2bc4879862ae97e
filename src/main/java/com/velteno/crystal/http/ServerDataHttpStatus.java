/*
 * Outcome codes for a network operation, with fromHttpStatus translating an HTTP status code into
 * one of them.
 */
package com.velteno.crystal.http;

public enum ServerDataHttpStatus 
{
    ErrorNone,
    ErrorBadPostType,
    ErrorUnreachable,
    ErrorConnectionFailed,
    ErrorServerError,
    ErrorResourceNotFound,
    ErrorNoLongerAvailble,
    ErrorNullPostRedirect,
    ErrorBadRequest,
    ;

    /**
     * 0, 200, 201 and 202 count as success; 410, 404 and 400 get their own codes; every other
     * value, including 204, a final 3xx and 500, becomes ErrorConnectionFailed. Example: 503 gives
     * ErrorConnectionFailed.
     */
    public static ServerDataHttpStatus fromHttpStatus(int status)
    {
        ServerDataHttpStatus expandedStatus = ServerDataHttpStatus.ErrorNone;
        if (status != 0 && status != 200 && status != 202 && status != 201)
        {
            if (status == 410)
            {
                expandedStatus = ErrorNoLongerAvailble;
            }
            else if (status == 404)
            {
                expandedStatus = ErrorResourceNotFound;
            }
            else if (status == 400)
            {
                expandedStatus = ErrorBadRequest;
            }
            else
            {
                expandedStatus = ErrorConnectionFailed;
            }
        }
        return expandedStatus;
    }
}
