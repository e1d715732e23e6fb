/*
 * Tracks one sent request along with the callers to notify, its request status, and the response
 * status and error the loader stores when the result arrives.
 */
package com.galrotra.xgps.coredataloader;

import com.galrotra.coredata.ONXRequestStatus;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class RequestInfo {

    private ONXRequest request;
    /**
     * Weak keys: a caller that is garbage collected drops out of the set without being removed
     * explicitly, so results are no longer delivered to it.
     */
    private Set<ONXRequestDelegate> delegates;
    private ONXRequestStatus requestStatus;
    private ONXResponseStatus responseStatus;
    private String error;

    /**
     * Leaves every field null, including the delegate set. getRequest uses it only as a
     * placeholder whose null status sends it down the path that builds a new request.
     */
    public RequestInfo() {

    }

    /**
     * Starts in progress with an unknown response. A null delegate is stored as a null key, which
     * the loader skips when notifying.
     */
    public RequestInfo(ONXRequest request, ONXRequestDelegate delegate) {
        this.request = request;
        this.delegates = Collections.newSetFromMap(
                new WeakHashMap<ONXRequestDelegate, Boolean>());
        this.delegates.add(delegate);
        this.requestStatus = ONXRequestStatus.ONXRequestStatusInProgress;
        this.responseStatus = ONXResponseStatus.ONXResponseStatusUnknown;
    }

    public ONXRequest getRequest() {
        return request;
    }

    public ONXResponseStatus getResponseStatus() {
        return responseStatus;
    }
    
    public void setResponseStatus(ONXResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }
    
    public ONXRequestStatus getRequestStatus() {
        return requestStatus;
    }
    
    public void setRequestStatus(ONXRequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Set<ONXRequestDelegate> getDelegates() {
        return delegates;
    }

    /**
     * Replacing the set loses the weak-key behaviour unless the new set also uses weak keys.
     */
    public void setDelegates(Set<ONXRequestDelegate> delegates) {
        this.delegates = delegates;
    }

}
