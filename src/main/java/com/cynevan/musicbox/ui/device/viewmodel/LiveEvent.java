/*
 * Sends each emitted value at most once to each observer, and never replays the value that was
 * already there when observe was called. It does this by comparing a shared version counter with a
 * copy kept for each observer.
 */
package com.cynevan.musicbox.ui.device.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * 事件 LiveData 包装类
 * 
 * 用法：
 * 发送事件：liveEvent.emit(event);
 * 观察事件：liveEvent.observe(...) - 只会收到一次
 */
public class LiveEvent<T> extends MutableLiveData<T> {
    private int version = 0;

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        // 闭包变量，记录当前观察者已消费的版本
        final int[] lastVersion = {version}; 
        
        // LiveData registers the wrapper, not the caller's observer. A value set through setValue
        // rather than emit leaves the version unchanged, so it is not delivered.
        super.observe(owner, data -> {
            if (version != lastVersion[0]) {
                lastVersion[0] = version;
                observer.onChanged(data);
            }
        });
    }

    /**
     * The version is raised before setValue, so every wrapper sees a version that differs from the
     * one it last handled.
     */
    public void emit(T event) {
        version++;
        setValue(event);
    }
}
