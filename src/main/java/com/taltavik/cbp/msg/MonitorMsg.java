package com.taltavik.cbp.msg;

/***
 * @hide
 * */
public final class MonitorMsg {

}
