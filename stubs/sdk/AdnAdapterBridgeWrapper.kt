// Stand-in for the ad SDK's adapter callback that wraps the bridge it hands on.
package com.bytedance.msdk.adapter.gdt.base.proto

class AdnAdapterBridgeWrapper(private val bridge: Any?) : AdnAdapterBaseFunction {
    fun getBridge(): Any? = bridge
}
