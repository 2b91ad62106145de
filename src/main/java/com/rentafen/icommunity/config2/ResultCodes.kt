/*
 * Collects fixed numbers, strings and lists in one singleton object, so callers compare or pass
 * shared values instead of literals. Most entries are compile-time consts, which Kotlin inlines
 * into each caller, so changing one means callers must be rebuilt. A few are vals, or vars with
 * private setters, read through the object at runtime. Three are lists or arrays of Chinese
 * labels. Several names share one value, such as EVENT_1021 and EVENT_1021_ALT, so a comparison by
 * value cannot tell them apart.
 */
package com.rentafen.icommunity.config2

object ResultCodes {

    const val REQUEST_CODE_5001 = 5001
    const val EVENT_1000 = 1000
    /**
     * The string is kept exactly as written, and nothing in this object reads or transforms it.
     */
    const val encodedValue =
        "qo7HeP1zMd+NEedrSsefQ62fI+w0yEBn89i+C4AH76AMQadx1Sd9effe+vjvvYMnmRVYrHgO83YrvodyD1yDF9mPVOfAIf8cRGCSI0AGsLSEL/lbjgVabN0+QdjE/a/JS5iSXQN/aWI1dta9nPuupZQA9sM2SC253fP8cJ8Up6xlab4g7DwMhxfMHBUt7uQFvZABRaQoUqi1Wc943WkIXItDR+vVOgTlubteJfSxl5mfsh67Pc6k/7PmxBdLakWILLfvy7sHfOgEUZnJI1XqEPoDKSH9e8lPGm+ph77SbTrgIvBhpJ51+gjryRIZddcv5dsszGpSSdkpukrUODnIFQ=="

    const val REQUEST_CODE_7001 = 7001
    const val EVENT_1030 = 1030

    /**
     * Text codes such as "0", "1" and "2" are Strings. They match only string fields and cannot be
     * compared directly with the Int consts that use the same digits.
     */
    const val MODE_TEXT_ZERO = "0"
    const val HEIGHT_880 = 880
    const val PAGE_SIX = 6
    const val CODE_2001 = 2001
    const val CODE_2002 = 2002
    const val EVENT_1031 = 1031
    const val OPTION_TEXT_TWO = "2"
    const val EVENT_1021_ALT = 1021
    const val CODE_4002 = 4002
    const val WIDTH_480 = 480
    const val PAGE_THREE = 3
    const val EVENT_1010 = 1010

    const val PAGE_ONE = 1
    const val CHOICE_TEXT_ONE = "1"
    const val CODE_4000 = 4000

    /**
     * The URL carries two query parameters, comId and activityCode, and nothing here fills them in
     * at runtime. As a const, it is inlined into callers.
     */
    const val couponUrl =
        "https://partner.example/cooperation/coupon?comId=YOUR_COM_ID&activityCode=YOUR_ACTIVITY_CODE"

    const val REQUEST_CODE_6001 = 6001
    const val EVENT_1005 = 1005
    const val CHOICE_TEXT_TWO = "2"
    const val CODE_4003 = 4003

    const val REQUEST_CODE_6002 = 6002
    const val EVENT_1002 = 1002
    const val PAGE_TWO = 2

    const val EVENT_1011 = 1011
    const val PAGE_FOUR = 4
    const val CHOICE_TEXT_THREE = "3"
    const val EVENT_1020 = 1020
    const val CODE_4001 = 4001
    const val COUNT_ONE = 1
    const val LEVEL_THREE = 3

    const val REQUEST_CODE_6003 = 6003
    const val EVENT_1003 = 1003
    const val KIND_TWO = 2

    const val STATUS_TEXT_MINUS_EIGHT = "-8"
    const val CODE_3002 = 3002
    const val EVENT_1004 = 1004

    const val REQUEST_CODE_4004 = 4004
    const val EVENT_1001 = 1001

    const val KIND_ONE = 1
    const val CODE_3500 = 3500
    const val EVENT_1021 = 1021
    const val LEVEL_TWO = 2

    const val COUNT_ZERO = 0

    // state numbers, readable from outside but only changed here
    val dealStatusPending = 0
    /**
     * Shares 0 with dealStatusPending. Unlike the consts, plain vals are read at runtime rather than
     * copied into callers.
     */
    val repairStatusPending = 0
    /**
     * Nothing in this object reassigns these, so they keep their starting values. Several repeat:
     * stateSkipped and applyTypeBind are both 1.
     */
    var stateSkipped: Int = 1
        private set
    var stateFailed: Int = 2
        private set
    var applyTypeTenant: Int = 3
        private set
    var applyTypeBind: Int = 1
        private set

    const val SLOT_2 = 2

    const val MODE_TEXT_ONE = "1"
    const val ORDER_ZERO = 0
    const val ORDER_TWO = 2

    const val OPTION_TEXT_ONE = "1"
    const val FILTER_TEXT_ONE = "1"
    const val OPTION_TEXT_ZERO = "0"
    const val FILTER_TEXT_ZERO = "0"

    /**
     * NO_VALUE and NONE_MARKER both hold -1, so comparisons treat either one as the same marker.
     */
    const val NO_VALUE = -1
    const val CODE_401 = 401
    const val CODE_402 = 402

    const val ORDER_ONE = 1
    const val TAG_TEXT_ZERO = "0"
    const val COUNT_ONE_2 = 1
    const val COUNT_ZERO_2 = 0
    const val CHOICE_TEXT_TWO_2 = "2"
    const val CHOICE_TEXT_ONE_2 = "1"
    const val CHOICE_TEXT_ZERO = "0"

    const val STATUS_TEXT_ONE = "1"

    const val NONE_MARKER = -1
    /**
     * repairStatusInProgress and stateDone both hold 1, so equality checks treat them alike.
     */
    var repairStatusInProgress: Int = 1
        private set
    var stateDone: Int = 1
        private set
    var stateBusy: Int = 2
        private set
    const val STATUS_TEXT_MINUS_ONE = "-1"

    const val PAGE_ZERO = 0
    const val PAGE_THREE_2 = 3
    const val PAGE_FIVE = 5

    const val STATUS_TEXT_TWO = "2"
    const val FLAG_ON = 1

    const val SLOT_0 = 0
    const val SLOT_1 = 1

    /**
     * Both are read-only lists from listOf. faultTypes has four entries at indexes 0 to 3, with
     * "其他" last.
     */
    val idCardTypes: List<String> = listOf("身份证")
    val faultTypes: List<String> = listOf("开门异常", "蓝牙连接失败", "电池问题", "其他")

    const val CODE_3001 = 3001

    /**
     * Callers can still reassign the array's elements. Only the reference is fixed, and index 0 is
     * "通过", index 1 "不通过".
     */
    val resultLabels: Array<String> = arrayOf("通过", "不通过")

    const val LEVEL_TWO_2 = 2
    const val LEVEL_ONE = 1
    const val LEVEL_ZERO = 0
    const val INDEX_ONE = 1
}
