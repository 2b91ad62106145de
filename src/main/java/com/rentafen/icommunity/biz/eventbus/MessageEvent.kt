package com.rentafen.icommunity.biz.eventbus

/**
 * EventBus event: the tag tells the subscribers which event it is, the body carries its data
 */
class MessageEvent<T>(val tag: Int, val body: T)
