/*
 * Phone call events: ringing, caller number available, and off-hook.
 */
package com.evdenex.bpphone;

enum PHONEEVENT{
    	PHONE_EVENT_RING,               //来电
    	PHONE_EVENT_NUMBER,             //显示来电号码
    	PHONE_EVENT_OFFHOOK,
    }//电话状态
