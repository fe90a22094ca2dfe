package com.galrilor.airindex

import cn.jpush.android.service.JPushMessageReceiver

/**
 * An Extension of JPushMessageReceiver
 *
 */
class JPushMessageProxyReceiver : JPushMessageReceiver()
