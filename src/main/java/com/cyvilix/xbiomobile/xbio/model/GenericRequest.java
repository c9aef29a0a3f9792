/*
 * Request envelope sent to the host: a payload map plus a request id and two timestamps. Callers
 * fill the payload through getPayload, which creates the map on first use, so entries can be put
 * without calling setPayload first.
 */
package com.cyvilix.xbiomobile.xbio.model;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GenericRequest {
    /**
     * A LinkedHashMap keeps entries in insertion order, so they serialize in the order they were
     * put.
     */
    public LinkedHashMap<String, Object> payload;
    public String requestId;
    public String transmissionTimestamp;
    public String localTimestamp;

    @Override
    public String toString() {
        return "GenericRequest{" +
                "requestId='" + requestId + '\'' +
                ", transmissionTimestamp='" + transmissionTimestamp + '\'' +
                ", localTimestamp='" + localTimestamp + '\'' +
                ", payload=" + payload +
                '}';
    }

    public String getLocalTimestamp() {
        return localTimestamp;
    }

    /**
     * Creates the map on first call and returns the same instance afterwards, so puts through the
     * returned map land in the request. The LinkedHashMap is returned as its HashMap supertype.
     */
    public HashMap<String, Object> getPayload() {
        if (payload == null) {
            payload = new LinkedHashMap<>();
        }

        return payload;
    }

    /**
     * Returns null when there is no payload or no entry. Strings are returned as is. Any other
     * value must be an Integer, e.g. 42 gives "42"; another type throws ClassCastException.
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

    public String getRequestId() {
        return requestId;
    }

    public String getTransmissionTimestamp() {
        return transmissionTimestamp;
    }

    public void setLocalTimestamp(String localTimestamp) {
        this.localTimestamp = localTimestamp;
    }

    public void setPayload(LinkedHashMap<String, Object> payload) {
        this.payload = payload;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTransmissionTimestamp(String transmissionTimestamp) {
        this.transmissionTimestamp = transmissionTimestamp;
    }
}
