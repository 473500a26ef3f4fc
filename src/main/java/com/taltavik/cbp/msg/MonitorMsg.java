package com.taltavik.cbp.msg;

/***
 * @hide
 * */
public final class MonitorMsg {

    /**
     * Streamer and master tags reuse numbers (0 is in both groups), so a tag can only be read together
     * with its group.
     */
    public static final class MSG_Tag {
        /** 当前状态:成功=0/失败非0//断开即暂停 **/
        public static final int EN_CBMT_STREAMER_MCE_CONNECT_STATUS_VALUE = 0;

        /** peerCid streamer peerCid **/
        public static final int EN_CBMT_STREAMER_MCE_PEER_CID = 1;

        /** peerUrl streamer peerUrl **/
        public static final int EN_CBMT_STREAMER_MCE_PEER_URL = 2;
        
        /*******************************************
         *   主控设备(master control equipment)tag
         *   NOTE:MCE开头EnMceTag
         *******************************************/
        /** 当前状态:成功/失败//断开即暂停 **/
        public static final int EN_CBMT_MCE_CONNET_VALUE = 0;

        /** peerCid master peerCid **/
        public static final int EN_CBMT_MCE_PEER_CID = 2;
        
        /** userhandle master userHandle **/
        public static final int EN_CBMT_MCE_USER_HANDLE = 3;
        
        /** get streamer channel count **/
        public static final int EN_CBMT_STREAMER_MCE_CHANNEL_COUNT = 4;
    }

    /**
     * Type codes are not contiguous; only 0 and 7 exist here.
     */
    public static final class MSG_Type {
        /**
         * 当前stream的链接状态
         */
        public static final int EN_CBMT_STREAMER_CONNECT_STATUS = 0;

        /**
         * 协议类型
         */
        public static final int EN_CBMT_NOTIFY_REVSTATUS = 7;
    }
}
