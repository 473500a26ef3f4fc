package com.taltavik.rvs.streamer.bean;

/** The result of one face detection pass (FaceDetectCallback). */
public class FaceResult {
}
