/*
 * Subclasses the JPush common service and adds no behaviour of its own.
 */
package com.galrilor.airindex

import cn.jpush.android.service.JCommonService

class JPushEventService : JCommonService() {}
