package com.taltavik.athome.avs.common;

/**
 * 
 * Web Constants
 * 
 */
public class WebConstants {

    /** client type */
    public static String clientType = "web";
}
