/*
 * Carries a pid and vid string pair, and both stay null under the empty constructor.
 */
package com.cynevan.musicbox.data.api.bean.effect;

public class EffectPidVidReq {
    public String pid;
    public String vid;


    public EffectPidVidReq() {
    }

    public EffectPidVidReq(String pid, String vid) {
        this.pid = pid;
        this.vid = vid;
    }
}
