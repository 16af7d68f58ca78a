// Stand-in for the Baidu location SDK: the listener that LocationClient hands each result to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
