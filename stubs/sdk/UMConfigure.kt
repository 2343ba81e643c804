// Stand-in for the Umeng analytics SDK's UMConfigure. It sends nothing anywhere: it only keeps
// what it was told, in order, so that a run can show it.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    /**
     * The real UMConfigure has no such list, so it exists only in this stub.
     */
    @JvmField
    val calls = ArrayList<String>()

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        calls.add("preInit($appKey, $channel)")
    }

    @JvmStatic
    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        calls.add("submitPolicyGrantResult($granted)")
    }

    @JvmStatic
    fun setEncryptEnabled(enabled: Boolean) {
        calls.add("setEncryptEnabled($enabled)")
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        calls.add("init($appKey, $channel, $deviceType)")
    }
}
