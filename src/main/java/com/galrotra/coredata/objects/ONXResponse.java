package com.galrotra.coredata.objects;

import com.galrotra.coredata.ONXResponseStatus;

import java.util.Date;

/**
 * The onX request response data.
 * 
 *
 */
public class ONXResponse {

    /**
     * Status of the whole request. result is set only on success. error is null on success, and
     * may also be null on some failures.
     */
    private ONXResponseStatus statusCode;
    private Object result;
    private String error;
    /**
     * The reply's LastResponseUpdateDate. It is null for failures raised before that date was
     * parsed.
     */
    private Date lastResponseUpdateDate;
    // flag that the error has been handled and should not be handled by the default handlers
    private boolean errorHandled;

    public ONXResponse(ONXResponseStatus statusCode, Object result,
                       String error, Date lastResponseUpdateDate) {
        this.statusCode = statusCode;
        this.result = result;
        this.error = error;
        this.lastResponseUpdateDate = lastResponseUpdateDate;
    }
    
    /**
     * Retrieves the result of the request as defined in a particular request
     * object.
     * 
     * @return The result, can be null if the request failed
     */
    public Object getResult() {
        return result;
    }

    /**
     * Retrieves the error that happened.
     * 
     * @return The error. This is non-null only if status code of the response
     *         is not equal to ONXResponseStatusSuccess.
     */
    public String getError() {
        return error;
    }

    /**
     * Retrieves the status code of the operation.
     * 
     * @return The status code.
     */
    public ONXResponseStatus getStatusCode() {
        return statusCode;
    }

    public Date getLastResponseUpdateDate() {
        return lastResponseUpdateDate;
    }

    public boolean isErrorHandled() {
        return errorHandled;
    }

    public void setErrorHandled(boolean errorHandled) {
        this.errorHandled = errorHandled;
    }
}
