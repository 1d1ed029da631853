package com.melnemex.sdk.kt.kt0231;

/**
 * KT0231 资源类（空实现）
 */
public final class R {
    // 私有构造函数，防止实例化
    private R() {}

}
