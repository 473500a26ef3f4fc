package com.taltavik.rvs.streamer.bean;

/** One privacy mask area (PrivateProtectInfo). */
public class PrivateProtect {
}
