package com.taltavik.cbp.msg;

/**
 * Type codes are not contiguous; only 0 and 7 exist here.
 */
public final class MonitorMsg$MSG_Type {
        /**
         * 当前stream的链接状态
         */
        public static final int EN_CBMT_STREAMER_CONNECT_STATUS = 0;

        /**
         * 协议类型
         */
        public static final int EN_CBMT_NOTIFY_REVSTATUS = 7;
    }
