package com.melnemex.sdk.cube01.protocol;

/**
 * BLE 通道的标记接口，codec 层持有该类型的通道引用。
 *
 * 不引入任何 Android BLE 类型，保持 SDK 解耦。
 */
public interface ConnectionStatus {
}
