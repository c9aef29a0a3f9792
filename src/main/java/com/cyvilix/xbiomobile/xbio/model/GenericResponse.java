/*
 * Reply envelope from the host: a numeric code rc, a message, echoed id and timestamps, and a
 * payload map. EnrollActivity treats rc 8000 as success. Unlike the request, the payload is not
 * created on demand and may be null.
 */
package com.cyvilix.xbiomobile.xbio.model;

import java.util.LinkedHashMap;

public class GenericResponse {
    /**
     * Defaults to 0 when never set, which is not the 8000 that callers accept.
     */
    public int rc;
    public String msg;
    public String requestId;
    public String transmissionTimestamp;
    public String localTimestamp;
    public LinkedHashMap<String, Object> payload;

    @Override
    public String toString() {
        return "GenericResponse{" +
                "rc=" + rc +
                ", msg='" + msg + '\'' +
                ", payload=" + payload +
                '}';
    }

    public String getLocalTimestamp() {
        return localTimestamp;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * May return null when no payload was set; callers that read entries should use getPayloadStr.
     */
    public LinkedHashMap<String, Object> getPayload() {
        return payload;
    }

    /**
     * Null for no payload or no entry. A String is returned as is; anything else must be an
     * Integer, e.g. 8000 gives "8000", or the cast throws ClassCastException.
     */
    public String getPayloadStr(String name) {
        if (payload == null) {
            return null;
        }

        Object o = payload.get(name);
        if (o == null) {
            return null;
        }

        if (o instanceof String) {
            return (String)o;
        }

        return ((Integer)o).toString();
    }

    public int getRc() {
        return rc;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTransmissionTimestamp() {
        return transmissionTimestamp;
    }

    public void setLocalTimestamp(String localTimestamp) {
        this.localTimestamp = localTimestamp;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setPayload(LinkedHashMap<String, Object> payload) {
        this.payload = payload;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTransmissionTimestamp(String transmissionTimestamp) {
        this.transmissionTimestamp = transmissionTimestamp;
    }
}
