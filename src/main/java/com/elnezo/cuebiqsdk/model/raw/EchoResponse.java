package com.elnezo.cuebiqsdk.model.raw;

import com.elnezo.cuebiqsdk.sdk2.models.IpAddress;

public final class EchoResponse {
    private String ipAddr;

    /**
     * Passes ipAddr unchanged, so it is null if never set.
     */
    public IpAddress fromRawToModel(){
        return IpAddress.Companion.invoke(ipAddr);
    }

    public String getIpAddress() {
        return ipAddr;
    }

    public void setIpAddress(String ipAddr) {
        this.ipAddr = ipAddr;
    }

}
