/*
 * Wraps a FaceAnalyze object from FaceAnalyze.getInstance() and forwards camera frames, bitmaps
 * and track or person ids to its native methods for face detection, tracking, liveness, face
 * attributes, cropping and an album of enrolled people. One of the initTrack overloads, or
 * initDetect, must run first, because the frame, attribute and album methods go through checkInit.
 * While the FaceAnalyze reference is null or its init flag is false, those methods return null,
 * false, -1 or an empty result. Orientation and resize width are stored here and passed with every
 * frame call. Distance type, crop scale, crop mode and crop cache size are read only when
 * initTrack runs. onRelease drops the reference when isInitDetect is false, and releaseDetect
 * drops it when init is false after release.
 */
package mobile.ReadFace;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class YMFaceTrack {
    /**
     * 该接口类主要实现三个功能：人脸检测、人脸追踪、人脸识别。
     *
     * 请按照下述描述，依次调用即可：
     * 1.在使用之前，请调用initTrack()或者initDetect()方法。
     *
     * 2.相机预览回调中，获取到camera数据之后，如果是，
     *  * 仅检测，请调用faceDetect()方法；
     *  * 追踪，请调用track()或者trackMulti()方法；
     *
     * 3.使用完毕之后，请调用onRelease()或者releaseDetect()方法。
     */
    /**
     * 人脸朝向：0度
     */
    public static final int FACE_0 = 0;

    /**
     * 人脸朝向：90度
     */
    public static final int FACE_90 = 90;

    /**
     * 人脸朝向：180度
     */
    public static final int FACE_180 = 180;

    /**
     * 人脸朝向：270度
     */
    public static final int FACE_270 = 270;

    /**
     * 跟踪距离类型
     */
    public static final int DISTANCE_TYPE_NEARST = 0;

    /**
     * 跟踪距离类型
     */
    public static final int DISTANCE_TYPE_NEAR = 1;

    /**
     * 跟踪距离类型
     */
    public static final int DISTANCE_TYPE_FAR = 2;

    /**
     * 跟踪距离类型
     */
    public static final int DISTANCE_TYPE_FARTHESTER = 3;

    /**
     * 裁剪不带背景
     */
    public static final int CROP_MODE_GRAY = 0;

    /**
     * 裁剪带背景
     */
    public static final int CROP_MODE_COLOR = 1;

    /**
     * 有效使用图像像素格式 8bit Y value
     */
    public static final int FA_FORMAT_GRAY8 = 0;

    /**
     * 有效使用图像像素格式 NV21
     */
    public static final int FA_FORMAT_NV21 = 1;

    /**
     * 有效使用图像像素格式 BGRA8888
     */
    public static final int FA_FORMAT_BGRA8888 = 2;

    /**
     * 有效使用图像像素格式 BGR888
     */
    public static final int FA_FORMAT_BGR888 = 3;

    /**
     * 有效使用图像缩放宽度 不缩放
     */
    public static final int RESIZE_WIDTH_NONE = 0;

    /**
     * 有效使用图像缩放宽度 1920
     */
    public static final int RESIZE_WIDTH_1920 = 1920;

    /**
     * 有效使用图像缩放宽度 1080
     */
    public static final int RESIZE_WIDTH_1080 = 1080;
    /**
     * 有效使用图像缩放宽度 640
     */
    public static final int RESIZE_WIDTH_640 = 640;
    /**
     * 有效使用图像缩放宽度 480
     */
    public static final int RESIZE_WIDTH_480 = 480;

    /**
     * 有效使用图像缩放宽度 2560
     */
    public static final int RESIZE_WIDTH_2560 = 2560;

    /**
     * 有效使用图像缩放宽度 320
     */
    public static final int RESIZE_WIDTH_320 = 320;

    /**
     * 有效使用图像缩放宽度 240
     */
    public static final int RESIZE_WIDTH_240 = 240;

    /**
     * 有效使用图像缩放宽度 160
     */
    public static final int RESIZE_WIDTH_160 = 160;

    /**
     * 有效使用图像缩放宽度 80
     */
    public static final int RESIZE_WIDTH_80 = 80;

    /**
     * 有效使用图像缩放宽度 60
     */
    public static final int RESIZE_WIDTH_60 = 60;
    /**
     * Handle to the native analyser. The constructor sets it, initTrack and initDetect fetch it
     * again when it is null, and onRelease or releaseDetect set it back to null depending on which
     * mode is still active.
     */
    private FaceAnalyze mFaceAnalyze;
    /**
     * 接口正常返回
     */
    private final int RETRUN_OK = 0;

    /**
     * 接口异常返回
     */
    private final int RETRUN_ERROR = -1;
    /**
     * Tracking distance, crop scale, the crop background flag and crop cache size are passed to
     * the native side only inside initTrack, so their setters must be called before initTrack to
     * have any effect.
     */
    private int distanceType = DISTANCE_TYPE_NEAR;
    private float cropScale = 1.0f;
    private boolean cropBg;
    private int cropMaxCache = 10;

    /**
     * 传入图像的缩放宽度
     */
    private int resizeScale;

    /**
     * 当前手机的安装角度
     */
    private int orientation;
    /**
     * Obtains the analyser up front, but checkInit still rejects calls until the analyser reports
     * its init flag as set.
     */
    public YMFaceTrack() {
        mFaceAnalyze = FaceAnalyze.getInstance();
    }
    /**
     * Context kept from the last full initTrack call; nothing else in this class reads it.
     */
    private Context mContext;
    /**
     * 初始化人脸追踪
     *
     * @param orientation 传入的当前相机角度
     *                    <p>
     *                    角度：0、90、180、270
     */
    public boolean initTrack(Context mContext, int orientation, int resizeScale, String bestVideo, String initVideo, String silentVideo) {
        // Orientation and resize width are stored first because every later frame call reads them.
        // The current crop and distance settings are sampled at this point, with cropBg mapped to
        // CROP_MODE_COLOR (1) or CROP_MODE_GRAY (0).
        this.mContext = mContext;
        this.orientation = orientation;
        this.resizeScale = resizeScale;
        // Fetches the analyser again after a release has set the reference to null, so the tracker
        // can be initialised a second time.
        if (mFaceAnalyze == null)
            mFaceAnalyze = FaceAnalyze.getInstance();
        return mFaceAnalyze.initTrack(mContext, bestVideo, initVideo, silentVideo, getDistanceType(), getCropScale(), isCropBg() ? CROP_MODE_COLOR : CROP_MODE_GRAY, getCropMaxCache());
    }

    /**
     * Shifts its arguments: livenessVideo goes into the bestVideo slot, silentVideo into the
     * initVideo slot, and the last video slot gets null.
     */
    public boolean initTrack(Context mContext, int orientation, int resizeScale, String livenessVideo, String silentVideo) {
        return this.initTrack(mContext, orientation, resizeScale, livenessVideo, silentVideo, null);
    }

    /**
     * Passes empty strings for the first two video paths and videoString as the third.
     */
    public boolean initTrack(Context mContext, int orientation, int resizeScale, String videoString) {
        return this.initTrack(mContext, orientation, resizeScale, "", "", videoString);
    }

    /**
     * Plain tracking: empty strings for the first two video paths and null for the third.
     */
    public boolean initTrack(Context mContext, int orientation, int resizeScale) {
        return this.initTrack(mContext, orientation, resizeScale, "", "", null);
    }

    /**
     * Gate for the frame, attribute and album methods. It is true only when the analyser exists
     * and its init flag is set; otherwise it passes a message to YMUtil.i and returns false.
     */
    private boolean checkInit() {
        if (mFaceAnalyze == null || !mFaceAnalyze.init) {
            YMUtil.i("检测器未启动，请检查并重新启动");
            return false;
        } else
            return true;
    }

    /**
     * 活体检测
     *
     * @param depth     深度信息
     * @param gray      红外信息
     * @param width     图像的实际宽度
     * @param height    图像的实际高度
     * @param alignment 是否深度对齐
     * @return 检测为活体返回true，否则返回false
     */
    public boolean ObIsLiveness(ByteBuffer depth, ByteBuffer gray, int width, int height, int alignment) {
        // Only a native result of exactly 1 counts as live; any other code, or an uninitialised
        // analyser, yields false.
        return checkInit() && mFaceAnalyze.nativeLivenessDetectOb(depth, gray,
                width, height, alignment) == 1;
    }

    /**
     * 活体检测
     *
     * @param alignment 是否深度对齐
     * @param depth     深度信息
     * @param gray      红外信息
     * @param width     图像的实际宽度
     * @param height    图像的实际高度
     * @return 检测为活体返回true，否则返回false
     */
    public boolean ObIsLiveness(byte[] depth, ByteBuffer gray, int width, int height, int alignment) {
        // Same contract as the ByteBuffer overload, but a byte-array depth map goes to the second
        // native variant.
        return checkInit() && mFaceAnalyze.nativeLivenessDetectOb2(depth, gray,
                width, height, alignment) == 1;
    }

    /**
     * 静默活体检测
     *
     * @param trackId 人脸ID号
     * @return 活体检测值1为真人、其它值为假人或未知
     */
    public boolean livenessDetect(int trackId) {
        if (!checkInit()) {
            return false;
        }
        // The native code fills a three-slot array; only the first slot decides the answer, with 1
        // meaning live.
        int[] livenessValue = new int[3];
        mFaceAnalyze.nativeLivenessDetect(trackId, livenessValue);
        return livenessValue[0] == 1;
    }

    /**
     * 重置静默活体检测
     *
     * @param trackId 人脸ID号
     */
    public void resetLivenessDetect(int trackId) {
        if (!checkInit()) {
            return;
        }
        mFaceAnalyze.nativeResetLivenessDetect(trackId);
    }

    public float[] getEmotion(int trackId) {
        // Seven slots, all zero, are returned both when the tracker is not initialised and when
        // the native call gives -1. A caller therefore sees an all-zero array on failure.
        float[] emotion = new float[7];
        if (!checkInit()) {
            return emotion;
        }

        if (mFaceAnalyze.getEmotion(trackId, emotion) == -1)
            YMUtil.i("emotion detect failed");
        return emotion;
    }

    /**
     * 保存图像
     *
     * @param rgb  图像数据
     * @param name 图像保存路径
     */
    public void nativeSaveImage(String name, byte[] rgb, int width, int height) {
        if (!checkInit()) {
            return;
        }

        mFaceAnalyze.nativeSaveImage(name, rgb, width, height);
    }

    /**
     * 裁剪人脸，以orientation为基准
     *
     * @param coded    人脸位置
     * @param imageUrl 图像路径
     */
    public void cropFace(byte[] originRgb, int width, int height, float[] coded, String imageUrl) {
        if (!checkInit()) {
            return;
        }
        // Defaults the crop mode to CROP_MODE_GRAY.
        this.cropFace(originRgb, width, height, coded, imageUrl, CROP_MODE_GRAY);
    }

    /**
     * 裁剪人脸，以orientation为基准
     *
     * @param originRgb 图像数据
     * @param coded     人脸位置
     * @param imageUrl  图像路径
     * @param cropMode  0：单色；1：彩色
     */

    public void cropFace(byte[] originRgb, int width, int height, float[] coded, String imageUrl, int cropMode) {
        if (!checkInit()) {
            return;
        }

        // The stored orientation is passed along, so the crop follows the camera angle last set by
        // initTrack or setOrientation.
        mFaceAnalyze.nativeCropFace(originRgb, width, height, orientation, coded, imageUrl, cropMode);
    }

    /**
     * 人脸检测接口，获取检测坐标
     *
     * @param yuv 图像数据
     * @return 检测到的人脸列表，失败返回null
     */

    public List<YMFace> faceDetect(byte[] yuv, int width, int height) {
        if (!checkInit()) {
            return null;
        }
        List<YMFace> results = new ArrayList<>();
        // Any code other than RETRUN_OK (0) discards partial results and returns null. After
        // initDetect alone, orientation and resizeScale keep their field defaults of 0, that is
        // FACE_0 and RESIZE_WIDTH_NONE, unless the setters are used.
        if (mFaceAnalyze.nativeFaceDetect(yuv, width, height, resizeScale, orientation, results) != RETRUN_OK) {
            results.clear();
            return null;
        }
        return results;
    }


    public List<YMFace> detectMultiBitmap(Bitmap bitmap) {
        if (!checkInit())
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Pixels arrive as one int per pixel and are sent tagged FA_FORMAT_BGRA8888; a null array
        // ends detection with null.
        int[] rgb = YMUtil.getBGRAImageByte(bitmap);
        if (rgb == null)
            return null;
        ArrayList<YMFace> list = new ArrayList<>();
        // On a non-zero status null is returned directly; the list is not cleared first.
        if (mFaceAnalyze.nativeFaceDetect2(rgb, FA_FORMAT_BGRA8888, width, height, resizeScale, orientation, list) != RETRUN_OK)
            return null;
        return list;

    }

    public int getCropMaxCache() {
        return cropMaxCache;
    }

    /**
     * 裁剪图片最大缓存，小于10时忽略
     *
     * @param cropMaxCache 默认值为10
     */
    public void setCropMaxCache(int cropMaxCache) {
        // Values below 10 are ignored: setCropMaxCache(5) leaves the previous value, 10 by
        // default, in place.
        if (cropMaxCache < 10)
            return;
        this.cropMaxCache = cropMaxCache;
    }

    public float getCropScale() {
        return cropScale;
    }

    /**
     * 裁剪缩放系数
     *
     * @param cropScale 缩放系数
     */
    public void setCropScale(float cropScale) {
        this.cropScale = cropScale;
    }

    public int getDistanceType() {
        return distanceType;
    }

    /**
     * 设置跟踪距离
     *
     * @param distanceType
     */

    public void setDistanceType(int distanceType) {
        this.distanceType = distanceType;
    }

    /**
     * 初始化人脸检测
     */
    public void initDetect(Context mContext) {
        if (mFaceAnalyze == null)
            mFaceAnalyze = FaceAnalyze.getInstance();
        // Passes empty strings for all three video paths; orientation and resizeScale are not set
        // here.
        mFaceAnalyze.initDetect(mContext, "", "", "");
    }

    public boolean isCropBg() {
        return cropBg;
    }

    public void setCropBg(boolean cropBg) {
        this.cropBg = cropBg;
    }

    /**
     * 释放检测类
     */
    public void releaseDetect() {
        // Releases first, then drops the reference only if the analyser now reports init as false.
        // An analyser that is still initialised, for example by initTrack, is therefore kept.
        if (mFaceAnalyze != null) {
            mFaceAnalyze.releaseDetect();
        }
        if (mFaceAnalyze != null && !mFaceAnalyze.init)
            mFaceAnalyze = null;
    }

    /**
     * 开始人脸追踪
     *
     * @param yuv 图像源
     */


    public YMFace track(byte[] yuv, int width, int height) {
        if (!checkInit()) {
            return null;
        }
        YMFace result = new YMFace();
        // The native call fills the YMFace; any non-zero result returns null instead of the partly
        // filled object.
        if (mFaceAnalyze.nativeFaceTrack(yuv, width, height, resizeScale, orientation, result) != RETRUN_OK) {
            return null;
        }

        return result;
    }

    public YMFace track(Bitmap bitmap) {
        if (!checkInit()) {
            return null;
        }
        // Odd width or height is trimmed by one pixel first, so 641x481 becomes 640x480. The
        // native track is then called on the FaceAnalyze class itself, not through the held
        // instance.
        Bitmap newMap = YMUtil.cv_size_image(bitmap);
        int width = newMap.getWidth();
        int height = newMap.getHeight();
        int[] rgb = YMUtil.getBGRAImageByte(newMap);
        YMFace resultInfo = new YMFace();
        long ret = FaceAnalyze.nativeFaceTrack2(rgb, FA_FORMAT_BGRA8888, width, height, resizeScale, orientation, resultInfo);
        if (ret != RETRUN_OK) {
            return null;
        }
        return resultInfo;
    }

    /**
     * 开始人脸多目标追踪
     *
     * @param yuvOut 相机数据
     */

    public List<YMFace> trackMulti(byte[] yuvOut, int width, int height) {
        if (!checkInit()) {
            return null;
        }
        ArrayList<YMFace> results = new ArrayList<>();
        // A non-zero result clears the list and returns null, so callers get either the full list
        // or null.
        if (mFaceAnalyze.nativeMultiFaceTrack(yuvOut, width, height, resizeScale, orientation, results) != RETRUN_OK) {
            results.clear();
            return null;
        }
        return results;

    }

    public List<YMFace> trackMulti(Bitmap bitmap) {
        if (!checkInit()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Unlike track(Bitmap), this overload passes the bitmap without trimming it to even
        // dimensions.
        int[] rgb = YMUtil.getBGRAImageByte(bitmap);
        ArrayList<YMFace> results = new ArrayList<>();
        if (FaceAnalyze.nativeMultiFaceTrack2(rgb, FA_FORMAT_BGRA8888, width, height, resizeScale, orientation, results) != RETRUN_OK) {
            return null;
        }
        return results;

    }

    /**
     * 获取3D人脸坐标
     */
    public YM3DFace trackYM3DFace(float[] modelView) {
        if (!checkInit()) {
            return null;
        }
        // modelView goes straight to the native call; any non-zero result returns null.
        YM3DFace result = new YM3DFace();
        if (mFaceAnalyze.native3DFaceShape(modelView, result) != RETRUN_OK) {
            return null;
        }
        return result;
    }

    /**
     * 判断嘴巴是否张开
     *
     * @return 打开嘴巴返回true，闭着嘴巴返回false
     */
    public boolean isMouthOpen(int trackId) {
        if (!checkInit()) {
            return false;
        }
        // Only a native value of 1 counts as an open mouth.
        return mFaceAnalyze.getMouthOpenValue(trackId) == 1;
    }

    /**
     * 注册该人员，从视频帧进行注册
     *
     * @param faceOut 数据源
     * @return 开始注册返回true，否则返回false
     */
    public boolean registerFromVideo(byte[] faceOut, int width, int height) {
        if (!checkInit()) {
            return false;
        }
        // Feeds one frame into an enrollment in progress: call it once per frame, then call
        // registerFromVideoEnd to obtain the id.
        if (mFaceAnalyze.faceVideoEnroll(faceOut, width, height, resizeScale, orientation) == -1) {
            YMUtil.i("register from video failed!");
            return false;
        }
        return true;

    }

    /**
     * 该方法会在人员注册结束之后返回注册的人id
     *
     * @return 注册完毕的人id
     */
    public int registerFromVideoEnd() {
        if (!checkInit()) {
            return -1;
        }
        long num;
        // The native long is checked against -1 before narrowing. Other values are cast to int, so
        // ids beyond the int range would wrap.
        if ((num = mFaceAnalyze.completeFaceVideoEnroll()) == -1) {
            YMUtil.i("register from video failed!");
            return -1;
        }
        return (int) num;
    }

    /**
     * 识别该人员
     *
     * @param faceId 人脸号索引
     * @return 识别结果；-1出错
     */
    public int identifyPerson(int faceId) {
        if (!checkInit()) {
            return -1;
        }
        // This method and the album methods below narrow native long results with a plain cast.
        // They also return -1 when the tracker is uninitialised, the same value the native side
        // uses for errors.
        return (int) mFaceAnalyze.identifyPerson(faceId);
    }

    /**
     * 已注册人脸库大小
     *
     * @return 人脸库大小
     */
    public int getAlbumSize() {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getAlbumSize();
    }

    /**
     * 重置注册人员
     */
    public int resetAlbum() {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.resetAlbum();
    }

    /**
     * 获取人脸置信值
     */
    public int getRecognitionConfidence() {
        if (!checkInit()) {
            return -1;
        }

        return (int) mFaceAnalyze.getRecognitionConfidence();
    }

    /**
     * 设置人脸置信值
     */
    public void setRecognitionConfidence(int uiConfidence) {
        if (!checkInit()) {
            return;
        }
        // Ignored while uninitialised, so calling it before initTrack has no effect.
        mFaceAnalyze.setRecognitionConfidence(uiConfidence);
    }

    /**
     * 停止对人脸的跟踪
     */
    public synchronized void onRelease() {
        // Being synchronized, two onRelease calls on the same tracker run one after the other. The
        // reference is kept when isInitDetect is true, so detection can continue after tracking is
        // released.
        if (!checkInit()) {
            return;
        }
        mFaceAnalyze.release();
        if (!mFaceAnalyze.isInitDetect)
            mFaceAnalyze = null;
    }

    /**
     * 人脸添加接口
     *
     * @return 人脸号ID，-1是出错
     */
    public int addPerson(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.addPerson(trackId);
    }

    /**
     * 人脸删除接口
     *
     * @return 人脸号ID，-1是出错
     */
    public int deletePerson(int faceId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.deletePerson(faceId);
    }

    /**
     * 更新人脸
     *
     * @param faceId1 定位目标
     * @param faceId2 目标源人脸
     * @return -1表示出错
     */
    public int updatePerson(int faceId1, int faceId2) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.updatePerson(faceId1, faceId2);
    }

    /**
     * 与人员绑定的人脸数量
     *
     * @param faceId 人员编号
     */
    public int getFaceCountByPersonId(int faceId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getFaceCountByPersonId(faceId);
    }

    /**
     * 获取已注册人员ID列表
     *
     * @return 人员ID列表，失败返回null
     */
    public List<Integer> getEnrolledPersonIds() {
        if (!checkInit()) {
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        // Any non-zero native status returns null instead of a partial list.
        if (mFaceAnalyze.nativeGetEnrolledPersonIds(ids) != 0) {
            return null;
        }
        return ids;
    }

    /**
     * 裁剪指定trackId的图片
     *
     * @param fileName 当前保存的文件夹
     * @param trackId  当前的ID
     * @return 裁剪成功返回true，否则返回false
     */
    public boolean nativeCropFaceByTrackId(String fileName, int trackId, int cropMode) {
        if (!checkInit()) {
            return false;
        }
        long ret = mFaceAnalyze.nativeCropFaceByTrackingId(fileName, trackId, cropMode);
        // Native status 0 means success; any other value gives false.
        return ret == 0;
    }

    /**
     * 裁剪指定人脸ID号的人脸及背景
     *
     * @param originPath  rgb图像路径
     * @param croppedPath 裁剪后的图像保存路径
     * @param trackId     人脸ID号
     * @return 裁剪成功返回true，否则返回false
     */
    public boolean nativeCropFaceAndBackgroundByTrackId(String originPath, String croppedPath, int trackId, int cropMode) {
        if (!checkInit()) {
            return false;
        }
        // No coordinate array is passed here; the Rect variant below passes a four-float array
        // instead.
        long ret = mFaceAnalyze.getCroppedFaceAndBackgroundByTrackId(originPath, croppedPath, trackId, cropMode, null);
        return ret == 0;
    }

    /**
     * 裁剪指定人脸ID号的人脸及背景
     *
     * @param originPath  裁剪源路径
     * @param croppedPath 裁剪后的路径
     * @param trackId     人脸ID号
     * @param cropMode    裁剪模式
     * @return 人脸位置坐标值，失败返回null
     */
    public float[] nativeCropFaceBackgroundRectByTrackId(String originPath, String croppedPath, int trackId, int cropMode) {
        if (!checkInit()) {
            return null;
        }
        // Four floats receive the face position. On any non-zero status the array is discarded and
        // null is returned.
        float[] coded = new float[4];
        long ret = mFaceAnalyze.getCroppedFaceAndBackgroundByTrackId(originPath, croppedPath, trackId, cropMode, coded);
        return ret == 0 ? coded : null;
    }

    /**
     * 获取年龄
     *
     * @param trackId 人脸ID号
     * @return 年龄
     */
    public int getAge(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getAge(trackId);
    }

    /**
     * 获取性别
     *
     * @param trackId 人脸ID号
     * @return 性别
     */
    public int getGender(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getGender(trackId);
    }

    /**
     * 获取性别置信度
     *
     * @param trackId 人脸ID号
     * @return 性别置信度
     */
    public int getGenderConfidence(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getGenderConfidence(trackId);
    }

    /**
     * 获取面部动作
     *
     * @param trackId 人脸ID号
     * @return 面部动作值，失败返回null
     */
    public int[] getFacialActions(int trackId) {
        if (!checkInit()) {
            return null;
        }
        // Six action slots are filled by the native call; -1 from native returns null.
        int[] actionValue = new int[6];
        if (mFaceAnalyze.getFacialActions(trackId, actionValue) == -1) {
            YMUtil.i("gender detect failed!");
            return null;
        }
        return actionValue;
    }

    /**
     * 评估戴眼镜概率
     *
     * @param trackId 人脸ID号
     * @return 戴眼镜概率
     */
    public int getGlassValue(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getGlassValue(trackId);
    }

    /**
     * 评估微笑程度
     *
     * @param trackId 人脸ID号
     * @return 微笑评价
     */
    public int getHappyScore(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getHappyScore(trackId);
    }

    /**
     * 评估脸部质量
     *
     * @param trackId 人脸ID号
     * @return 脸部质量评价
     */
    public int getFaceQuality(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getFaceQuality(trackId);
    }

    /**
     * 评估脸部美丽程度
     *
     * @param trackId 人脸ID号
     * @return 评分，未初始化返回-1
     */
    public int getFaceBeautyScore(int trackId) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.getFaceBeautyScore(trackId);
    }

    /**
     * 获取人脸特征值
     *
     * @param faceId 人脸ID号
     * @param byInt  未使用
     * @return 特征值数组
     */
    public float[] getFaceFeature2(int faceId, boolean byInt) {
        if (!checkInit()) {
            return null;
        }
        // Fixed 256-float buffer, returned only when the native call gives 0.
        float[] feature = new float[256];
        return mFaceAnalyze.getFaceFeature2(faceId, feature) == 0 ? feature : null;
    }

    /**
     * 获取人脸特征值
     *
     * @param faceId 人脸ID号
     * @return 特征值数组
     */
    public float[] getFaceFeature(int faceId) {
        if (!checkInit()) {
            return null;
        }
        float[] feature = new float[256];
        // Same 256-float buffer and rule as getFaceFeature2, through the other native entry point.
        return mFaceAnalyze.getFaceFeature(faceId, feature) == 0 ? feature : null;
    }

    /**
     * 比较人脸特征值相似度
     *
     * @param feature1 待比较特征值
     * @param feature2 待比较特征值
     * @return 相似度评分
     */
    public int compareFaceFeature(float[] feature1, float[] feature2) {
        if (!checkInit()) {
            return -1;
        }
        return (int) mFaceAnalyze.compareFaceFeature(feature1, feature2);
    }

    /**
     * 获取C算法库版本号
     *
     * @return 获取C算法库版本号
     */
    public static String getVersion() {
        // Static and not guarded by checkInit, so it can be called before any initialisation.
        return FaceAnalyze.nativeSDKVersion();
    }

    /**
     * 设置相机角度
     *
     * @param orientation
     */
    public void setOrientation(int orientation) {
        // Read by every later frame, crop and detect call; a later initTrack overwrites it.
        this.orientation = orientation;
    }

    /**
     * 设置图像缩放宽度
     *
     * @param resizeScale
     */
    public void setResizeScale(int resizeScale) {
        // Read per call like orientation; RESIZE_WIDTH_NONE (0) marks no scaling.
        this.resizeScale = resizeScale;
    }

}
