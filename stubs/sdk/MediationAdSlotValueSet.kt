// Stand-in for the ad SDK's slot values: the extra settings that the ad network adapter reads.
package com.bytedance.msdk.adapter.gdt.base.config

class MediationAdSlotValueSet(val extraObject: Map<String, Any?>?)
