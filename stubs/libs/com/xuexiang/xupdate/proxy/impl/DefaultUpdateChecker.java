// Stand-in for the XUpdate library (com.xuexiang.xupdate.proxy.impl): the checker hook that runs once the version request has ended.
package com.xuexiang.xupdate.proxy.impl;

public class DefaultUpdateChecker {

    /** Runs on the main thread once the version request has ended, before its reply is parsed. */
    public void onAfterCheck() {
    }
}
