// Stand-in for the Baidu location SDK: what LocationClient adds to a fix.
package com.baidu.location;

/**
 * Only these two settings; the real option also sets coordinate type and scan span.
 */
public class LocationClientOption {
    boolean needAddress;
    boolean needLocationDescribe;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
        this.needLocationDescribe = needLocationDescribe;
    }
}
