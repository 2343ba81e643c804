// Stand-in for the ad SDK's adapter callback type.
package com.bytedance.msdk.adapter.gdt.base.proto

interface AdnAdapterBaseFunction
