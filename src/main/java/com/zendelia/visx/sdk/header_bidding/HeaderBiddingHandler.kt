/*
 * Holds a bid price, NaN until assigned, and a bid currency for one manager.
 */
package com.zendelia.visx.sdk.header_bidding

import com.zendelia.visx.sdk.VisxAdSDKManager

class HeaderBiddingHandler(val manager: VisxAdSDKManager) {

    val tag = "HeaderBiddingHandler"
    var bidPrice: Double = Double.NaN
    var bidCurrency: String = ""

}
