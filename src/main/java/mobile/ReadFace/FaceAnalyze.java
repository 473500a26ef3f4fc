/*
 * Wraps the readface native library through one lazily created shared instance that owns two
 * independent native objects: a tracker, built by initTrack and freed by release, and a detector,
 * built by initDetect and freed by releaseDetect. The flags init and isInitDetect record which of
 * the two exist. Each init method creates its object only while its flag is false and counts a
 * native return of 0 as success. The shared reference is dropped once both flags are false, so the
 * next getInstance builds a fresh object.
 */
package mobile.ReadFace;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;

public class FaceAnalyze {
    private static final int RETRUN_ERROR = -1;
    private static final int RETRUN_OK = 0;
    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile FaceAnalyze mInstance = null;
    /**
     * Becomes true only after nativeCreateObject returns 0; release clears it before it destroys
     * the native tracker.
     */
    public boolean init = false;
    /**
     * Plays the same role for the detector: it is set when nativeCreateDetectObject returns 0 and
     * cleared by releaseDetect.
     */
    public boolean isInitDetect = false;

    static {
        // Runs once when the class is first used, before any native method; if the library cannot
        // be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("readface");
    }

    private FaceAnalyze() {
    }

    /**
     * The outer null check skips the lock once an instance exists; the inner one stops two threads
     * that both saw null from each creating an instance.
     */
    public static FaceAnalyze getInstance() {
        if (mInstance == null) {
            synchronized (FaceAnalyze.class) {
                if (mInstance == null) {
                    mInstance = new FaceAnalyze();
                }
            }
        }
        return mInstance;
    }

    /**
     * After a success, a repeat call only logs and returns true without touching native code;
     * after a failure, the next call tries again.
     */
    public boolean initDetect(Context context, String modelPath, String license, String filePath) {
        if (this.isInitDetect) {
            YMUtil.i("alreadly init detect");
        } else {
            // context is used here to find the cache directory, so it must not be null when
            // filePath is null.
            if (filePath == null) {
                filePath = context.getCacheDir().getAbsolutePath();
            }
            // the native side returns 0 on success
            long code = nativeCreateDetectObject(context, modelPath, license, filePath);
            if (code == 0) {
                YMUtil.i("init detect success-- code = " + code);
                this.isInitDetect = true;
            } else {
                YMUtil.i("init detect failed-- code = " + code);
                this.isInitDetect = false;
            }
        }
        // Only the flag is returned; the native code from the create call is logged and then lost.
        return this.isInitDetect;
    }

    /**
     * Same pattern as initDetect, guarded by init instead of isInitDetect. The distance type, crop
     * scale, crop mode and crop cache size are passed to native code unchecked.
     */
    public boolean initTrack(Context context, String modelPath, String license, String filePath, int distanceType, float cropScale, int cropMode, int cropMaxCache) {
        if (this.init) {
            YMUtil.i("alreadly init track");
        } else {
            if (filePath == null) {
                filePath = context.getCacheDir().getAbsolutePath();
            }
            // The tracker is created through a static native method, whereas the detector uses
            // instance methods; the same 0-means-success check applies.
            long code = nativeCreateObject(context, modelPath, license, filePath, distanceType, cropScale, cropMode, cropMaxCache);
            if (code == 0) {
                YMUtil.i("init track success-- code = " + code);
                this.init = true;
            } else {
                YMUtil.i("init track failed-- code = " + code);
                this.init = false;
            }
        }
        return this.init;
    }

    public void release() {
        if (this.init) {
            // The flag is cleared before the native destroy, so a second release call makes no
            // native call.
            this.init = false;
            nativeDestroyObject();
        }
        // Example: with both objects built, release destroys the tracker but keeps the instance; a
        // later releaseDetect destroys the detector and, seeing init false, drops the instance.
        if (!this.isInitDetect) {
            mInstance = null;
        }
    }

    public void releaseDetect() {
        if (this.isInitDetect) {
            this.isInitDetect = false;
            nativeDestroyDetectObject();
        }
        if (!this.init) {
            mInstance = null;
        }
    }

    public static native String nativeSDKVersion();

    public static native long nativeCreateObject(Context context, String modelPath, String license, String filePath, int distanceType, float cropScale, int cropMode, int cropMaxCache);

    public static native void nativeDestroyObject();

    public native long nativeCreateDetectObject(Context context, String modelPath, String license, String filePath);

    public native void nativeDestroyDetectObject();

    /**
     * The caller supplies the YMFace list; nothing on the Java side clears or checks it before the
     * native call.
     */
    public native long nativeFaceDetect(byte[] image, int width, int height, int resizeScale, int orientation, List<YMFace> faces);

    /**
     * The variants ending in 2 take an int pixel array plus its pixel format instead of a byte image.
     */
    public native long nativeFaceDetect2(int[] pixels, int format, int width, int height, int resizeScale, int orientation, List<YMFace> faces);

    public native long nativeFaceTrack(byte[] image, int width, int height, int resizeScale, int orientation, YMFace face);

    public static native long nativeFaceTrack2(int[] pixels, int format, int width, int height, int resizeScale, int orientation, YMFace face);

    public native long nativeGetEnrolledPersonIds(List<Integer> personIds);

    public native long nativeLivenessDetect(int trackId, int[] result);

    /**
     * The Ob variant takes depth as a ByteBuffer and Ob2 takes it as a byte array; gray is a
     * ByteBuffer in both.
     */
    public native long nativeLivenessDetectOb(ByteBuffer depth, ByteBuffer gray, int width, int height, int alignment);

    public native long nativeLivenessDetectOb2(byte[] depth, ByteBuffer gray, int width, int height, int alignment);

    public native long nativeMultiFaceTrack(byte[] image, int width, int height, int resizeScale, int orientation, List<YMFace> faces);

    public static native long nativeMultiFaceTrack2(int[] pixels, int format, int width, int height, int resizeScale, int orientation, List<YMFace> faces);

    public native long nativeResetLivenessDetect(int trackId);

    public native long native3DFaceShape(float[] landmarks, YM3DFace face3D);

    /**
     * From here on, each call goes straight to native code; nothing checks init or isInitDetect
     * first, so the order of calls is left to the caller.
     */
    public native long addPerson(int trackId);

    public native long compareFaceFeature(float[] feature, float[] otherFeature);

    public native long completeFaceVideoEnroll();

    public native long deletePerson(int personId);

    public native long faceVideoEnroll(byte[] image, int width, int height, int resizeScale, int orientation);

    public native long getAge(int trackId);

    public native long getAlbumSize();

    public native long getCroppedFaceAndBackgroundByTrackId(String originPath, String croppedPath, int trackId, int cropMode, float[] rect);

    public native long getEmotion(int trackId, float[] emotions);

    public native long getFaceBeautyScore(int trackId);

    public native long getFaceCountByPersonId(int personId);

    /**
     * The caller allocates the feature array passed to native code; getFaceFeature2 takes the same
     * arguments.
     */
    public native long getFaceFeature(int trackId, float[] feature);

    public native long getFaceFeature2(int trackId, float[] feature);

    public native long getFaceQuality(int trackId);

    public native long getFacialActions(int trackId, int[] actions);

    public native long getGender(int trackId);

    public native long getGenderConfidence(int trackId);

    public native long getGlassValue(int trackId);

    public native long getHappyScore(int trackId);

    public native long getMouthOpenValue(int trackId);

    public native long getRecognitionConfidence();

    public native long identifyPerson(int trackId);

    public native long nativeCropFace(byte[] image, int width, int height, int orientation, float[] rect, String path, int cropMode);

    public native long nativeCropFaceByTrackingId(String path, int trackId, int cropMode);

    public native long nativeSaveImage(String path, byte[] image, int width, int height);

    public native long resetAlbum();

    public native long setRecognitionConfidence(int confidence);

    public native long updatePerson(int personId, int trackId);
}
