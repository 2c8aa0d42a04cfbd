package com.alrevex.enter.util

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

object Operator {
    /** Name of the operator of the SIM that carries mobile data; "" without one. */
    fun getDataSimOperator(context: Context): String {
        var manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val dataSubscription = SubscriptionManager.getDefaultDataSubscriptionId()
        if (dataSubscription != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            manager = manager.createForSubscriptionId(dataSubscription)
        }
        return manager.simOperatorName.orEmpty()
    }
}
