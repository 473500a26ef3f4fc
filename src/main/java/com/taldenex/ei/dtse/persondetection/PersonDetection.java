/*
 * Runs two-stage person detection on camera frames. detect checks the sensor angle and builds a
 * matrix that rotates the frame about its center and scales it into a square inputSize bitmap. It
 * then runs the detection model and maps the boxes back to frame coordinates with the inverse
 * matrix. Boxes scoring at least 0.6 are kept if their class is 1; class 2 boxes are kept only
 * when isValidResult passes. isValidResult crops the box, rotates and shrinks it, runs the
 * keypoint model and checks where the five landmarks fall. loadModels must run before detect, and
 * each call reuses both models' input buffers and replaces this object's bitmaps and matrices.
 */
package com.taldenex.ei.dtse.persondetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import detection.InterstitialAdLoader;
import util.ImageUtils;
import util.Logger;

/**
 * 行人检测类
 */

public class PersonDetection {

    public static final Logger logger = new Logger();

    public Context context;

    /**
     * 输入到推理引擎的摄像头采集到的RGB位图数据
     */
    public Bitmap inputBitmap = null;

    /**
     * 输入到推理引擎的缩放到模型规格input_size的RGB位图数据
     */
    public Bitmap resizedBitmap = null;

    /**
     * 缩放输入数据的矩阵, 将inputBitmap转换为resizedBitmap
     */
    public Matrix sourceToInputMatrix;

    /**
     * sourceToInputMatrix的逆矩阵（将resizedBitmap转换为inputBitmap）
     */
    public Matrix inverseMatrix;

    /**
     * 输入到推理引擎的RGB位图数据的宽度
     */
    public int imageWidth = 0;

    /**
     * 输入到推理引擎的RGB位图数据的高度
     */
    public int imageHeight = 0;


    /**
     * 行人检测模型
     */
    public InterstitialAdLoader model;
    /**
     * Side length in pixels of the square resizedBitmap fed to the detection model; loadModels
     * sets it to 300, and it is the dstSize used to build sourceToInputMatrix.
     */
    public int inputSize;

    /**
     * 行人关键点模型
     */
    public KeypointModel keypointModel;
    /**
     * Target size for the keypoint crop; isValidResult divides it by the box width and height to
     * get the scale ratios used when mapping landmarks back, and it matches the hard-coded
     * long-side limit k of 48.
     */
    public int cropSize;

    /**
     * Both models are loaded here from the app assets, so an IOException from either load fails
     * construction and no half-built detector is returned.
     */
    public PersonDetection(Context context) throws IOException {

        this.context = context;
        loadModels();
    }

    public final void loadModels() throws IOException {

        // 行人检测模型
        model = InterstitialAdLoader.create(context.getAssets());
        // This must equal the side length the detection model expects, because detect builds
        // resizedBitmap at this size before the model's own input loops read it.
        inputSize = 300;

        // 行人关键点模型
        keypointModel = (KeypointModel) KeypointModel.create(context.getAssets());
        // This is used only for the scale ratios; the actual shrink limit in isValidResult is the
        // separate constant k.
        cropSize = 48;
    }


    /**
     * 裁剪候选区域并用关键点模型判断检测结果是否有效
     */
    public final boolean isValidResult(DetectionResult detectionResult) {

        // Detect if a detect response is valid
        RectF location = detectionResult.getLocation();

        // 矩形框越界时截断到0
        if (location.left < 0)
            location.left = 0;
        if (location.top < 0)
            location.top = 0;

        int shape = Math.max((int) (location.right - location.left), (int) (location.bottom - location.top));
        if (shape > inputBitmap.getHeight() - (int) location.top)
            shape = inputBitmap.getHeight() - (int) location.top;
        if (shape > inputBitmap.getWidth() - (int) location.left)
            shape = inputBitmap.getWidth() - (int) location.left;
        // Each edge is truncated before subtracting, so a box from left 10.7 to right 50.2 gives
        // rw 50 - 10 = 40 rather than 39.
        int rw = (int) location.right - (int) location.left;
        int rh = (int) location.bottom - (int) location.top;

        // Sanity check
        if ((location.left + rw > inputBitmap.getWidth())
                || (location.left < 0)
                || (rw < 0)
                || (location.top + rh > inputBitmap.getHeight())
                || (location.top < 0)
                || (rh < 0)) {
            // Only left and top were clamped above, so a box that runs past the right or bottom
            // edge, or has right before left, is rejected here before createBitmap can throw.
            return false;
        }

        // Crop candidate region
        Bitmap zoomCanImage = Bitmap.createBitmap(inputBitmap, (int) location.left,
                (int) location.top, rw,
                rh, null, false);

        // For example, with rw 96 and rh 200 the ratios below become 48/96 = 0.5 and 48/200 =
        // 0.24; with rw or rh of 0 they become infinite.
        float targeHSize = cropSize;
        float targetWSize = cropSize;

        float hNumScaleRatio = targeHSize / rh;
        float wNumScaleRatio = targetWSize / rw;

        // 候选框像素预处理：旋转并缩放
        Bitmap resize_band = null;
        // If the crop has no pixels, every branch below is skipped and the method falls through to
        // return false.
        if (zoomCanImage != null) {
            int w = zoomCanImage.getWidth(), h = zoomCanImage.getHeight();
            if (w > 0 && h > 0) {
                Matrix matrix = new Matrix();
                // 创建操作图片是用的matrix对象
                float degree = -90.0f;
                // Rotating by -90 degrees swaps the crop's dimensions, so a 96x200 crop becomes
                // 200x96 before the shrink step.
                matrix.setRotate(degree);
                int k = 48;
                resize_band = Bitmap.createBitmap(zoomCanImage, 0, 0, w, h, matrix, false);
                // Bitmap.createBitmap can return its source unchanged, so the crop is recycled
                // only when a separate rotated bitmap was made.
                if (!resize_band.equals(zoomCanImage)) {
                    zoomCanImage.recycle();
                }
                Bitmap aimImage = resize_band;
                Logger logFactory = ImageUtils.logger;
                // 按宽高比缩放，长边不超过k
                int imageHeight = aimImage.getHeight();
                int imageWidth = aimImage.getWidth();
                if (imageHeight > 0 && imageWidth > 0) {
                    int resizeHeight;
                    int resizeWidth;
                    // For example, 100x60 gives 1.67 and becomes 48x28, and 150x60 gives 2.5 and
                    // becomes 48x19.
                    if (imageWidth >= imageHeight && imageWidth > k) {
                        double aspect_ratio = (double) imageWidth / imageHeight;
                        resizeWidth = k;
                        resizeHeight = (int) (k / aspect_ratio);
                    } else if (imageHeight >= imageWidth && imageHeight > k) {
                        double aspect_ratio = (double) imageHeight / imageWidth;
                        resizeWidth = (int) (k / aspect_ratio);
                        resizeHeight = k;
                    } else {
                        resizeWidth = imageWidth;
                        resizeHeight = imageHeight;
                    }

                    // Images whose long side is already 48 or less keep their size, so this call
                    // can produce a copy at the same size.
                    aimImage = Bitmap.createScaledBitmap(aimImage, resizeWidth,
                            resizeHeight, false);
                }

                // getPixels writes aimImage into the top-left corner of the cleared intValues, with
                // the row stride keypointModel.inputSize that the loops read; the rest stays 0.
                Arrays.fill(keypointModel.intValues, 0);
                aimImage.getPixels(keypointModel.intValues, 0, keypointModel.inputSize, 0, 0,
                        aimImage.getWidth(), aimImage.getHeight());
                ((Buffer) keypointModel.imgData).rewind();
                // The whole inputSize square is packed, including the zero-filled area outside
                // aimImage, so imgData always holds inputSize*inputSize pixels of three channels
                // each.
                for (int i = 0; i < keypointModel.inputSize; ++i) {
                    for (int j = 0; j < keypointModel.inputSize; ++j) {
                        int pixelValue = keypointModel.intValues[i * keypointModel.inputSize + j];
                        // Quantized models take the raw 0-255 channel bytes, written in the order
                        // of the shifts (bits 16, 8 and 0).
                        if (keypointModel.isQuantized) {
                            int blue = (pixelValue >> 16) & 0xFF;
                            int green = (pixelValue >> 8) & 0xFF;
                            int red = pixelValue & 0xFF;
                            keypointModel.imgData.put((byte) ((blue)));
                            keypointModel.imgData.put((byte) ((green)));
                            keypointModel.imgData.put((byte) ((red)));
                        } else {
                            // Float models get each channel as (v - 127.5) / 128, so 0 becomes
                            // about -0.996 and 255 becomes about 0.996.
                            float blue = (((pixelValue >> 16) & 0xFF) - 127.5f) * (1.0f / 128);
                            float green = (((pixelValue >> 8) & 0xFF) - 127.5f) * (1.0f / 128);
                            float red = ((pixelValue & 0xFF) - 127.5f) * (1.0f / 128);
                            keypointModel.imgData.putFloat(blue);
                            keypointModel.imgData.putFloat(green);
                            keypointModel.imgData.putFloat(red);
                        }
                    }
                }

                // 初始化output参数
                keypointModel.outputBox = new float[1][4];
                // The output arrays are allocated fresh for each call, so the map passed to the
                // interpreter never holds data from a previous crop.
                keypointModel.outputLandmarks = new float[1][10];
                keypointModel.outputScores = new float[1][2];

                // output的index和value的对应
                Object[] inputArray = new Object[1];
                inputArray[0] = keypointModel.imgData;
                Map<Integer, Object> outputMap = new HashMap<>();
                outputMap.put(0, keypointModel.outputBox);
                outputMap.put(1, keypointModel.outputLandmarks);
                outputMap.put(2, keypointModel.outputScores);

                // The interpreter fills the three arrays by output index: 0 is the box, 1 the ten
                // landmark values, 2 the scores.
                keypointModel.interpreter.runForMultipleInputsOutputs(inputArray, outputMap);

                // 5个关键点，前5个值为x坐标，后5个值为y坐标
                List<Recognizer.Recognition> detection_list = new ArrayList<>(5);

                // Each landmark becomes a zero-size RectF at (x, y), with x from index i and y
                // from index i + 5, and all five share the score outputScores[0][0].
                for (int i = 0; i < 5; ++i) {
                    Recognizer.Recognition detectionObject = new
                            Recognizer.Recognition("" + i, "" + i, keypointModel.outputScores[0][0],
                            new RectF(keypointModel.outputLandmarks[0][i], keypointModel.outputLandmarks[0][i + 5],
                                    (keypointModel.outputLandmarks[0][i]), keypointModel.outputLandmarks[0][i + 5]));
                    detection_list.add(detectionObject);
                }

                // 关键点坐标映射回原图
                for (int i = 0; i < detection_list.size(); ++i) {
                    Recognizer.Recognition detectionObject = detection_list.get(i);
                    RectF loc = detectionObject.getLocation();

                    // x is measured back from location.right and y forward from location.top; with
                    // rw 96, wNumScaleRatio is 0.5, so a landmark x of 0.25 on a 48-wide aimImage
                    // maps to right - 0.25*48/0.5 = right - 24.
                    loc = new RectF(location.right - loc.left * aimImage.getWidth() / wNumScaleRatio,
                            location.top + loc.top * aimImage.getHeight() / hNumScaleRatio,
                            location.right - loc.left * aimImage.getWidth() / wNumScaleRatio,
                            location.top + loc.top * aimImage.getHeight() / hNumScaleRatio);
                    detectionObject.location = loc;
                }

                if (detection_list.size() >= 1) {
                    double[] pointA = new double[2];
                    double[] pointB = new double[2];
                    double[] pointC = new double[2];
                    double[] pointD = new double[2];
                    double[] pointE = new double[2];

                    // The checks below treat points 1 and 4 (A, C) as one side, points 0 and 3 (B,
                    // D) as the other, and point 2 (E) as the middle.
                    pointA[0] = detection_list.get(1).getLocation().left;
                    pointA[1] = detection_list.get(1).getLocation().top;
                    pointB[0] = detection_list.get(0).getLocation().left;
                    pointB[1] = detection_list.get(0).getLocation().top;
                    pointC[0] = detection_list.get(4).getLocation().left;
                    pointC[1] = detection_list.get(4).getLocation().top;
                    pointD[0] = detection_list.get(3).getLocation().left;
                    pointD[1] = detection_list.get(3).getLocation().top;
                    pointE[0] = detection_list.get(2).getLocation().left;
                    pointE[1] = detection_list.get(2).getLocation().top;


                    // 判断关键点
                    if (containsPoint(pointA[0], pointA[1], location)
                            && containsPoint(pointB[0], pointB[1], location)
                            && containsPoint(pointE[0], pointE[1], location)
                            && containsPoint(pointC[0], pointC[1], location)
                            && containsPoint(pointD[0], pointD[1], location)) {

                        // Each distance runs from the midpoint of one side pair to E, and their
                        // ratio compares how far E sits from each side.
                        double dis_face1 = Math.sqrt(Math.pow(((pointA[0] + pointC[0]) / 2.0 - pointE[0]), 2.0)
                                + Math.pow(((pointA[1] + pointC[1]) / 2.0 - pointE[1]), 2.0));
                        double dis_face2 = Math.sqrt(Math.pow(((pointB[0] + pointD[0]) / 2.0 - pointE[0]), 2.0)
                                + Math.pow(((pointB[1] + pointD[1]) / 2.0 - pointE[1]), 2.0));
                        double ratio = dis_face1 / dis_face2;
                        // 两侧关键点的中点须分别位于中间关键点两侧，且距离比例在合理范围内
                        if (((pointA[0] + pointC[0]) / 2.0 - pointE[0]) * ((pointB[0] + pointD[0]) / 2.0 - pointE[0]) < 0) {
                            // For example, side midpoints at x 100 and 140 with E at x 120 on the
                            // same y give distances 20 and 20, a ratio of 1 and true; E at x 105
                            // gives 5/35, about 0.14, and false.
                            return 0.5 < ratio && ratio < 2.0;
                        }
                        return false;
                    } else
                        return false;
                }
            }
        }
        // This is also the result when the crop or its rotated copy has zero width or height.
        return false;
    }

    /**
     * Edges count as inside, so a landmark lying exactly on the box border passes.
     */
    public final boolean containsPoint(double pointX, double pointY, RectF rect) {
        double left = rect.left;
        double right = rect.right;
        double top = rect.top;
        double bottom = rect.bottom;
        return !(pointX < left || pointX > right || pointY < top || pointY > bottom);
    }

    /**
     * 对摄像头采集到的图像进行行人检测
     *
     * @param bitmap           需要检测的位图数据
     * @param sensorOrientation 摄像头角度
     * @return 检测结果，摄像头角度不合法时返回null
     */
    public List<DetectionResult> detect(Bitmap bitmap, int sensorOrientation) {

        // 校验摄像头角度
        if (sensorOrientation != 0 && sensorOrientation != 90 && sensorOrientation != -90 && sensorOrientation != 180) {
            logger.error("sensorOrientation must be 0,90,-90,180!");
            // Callers must handle null here, which is different from the empty list returned when
            // the model run fails.
            return null;
        }

        logger.info("processImage start at size %dx%d", bitmap.getHeight(), bitmap.getWidth());

        // These sizes describe the incoming frame and are the source dimensions for the transform
        // built below.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        logger.info("Camera orientation relative to screen canvas: %d", sensorOrientation);
        logger.info("Initializing at size %dx%d", imageWidth, imageHeight);
        inputBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        resizedBitmap = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888);

        // 计算从原图到模型输入的变换矩阵
        int srcWidth = imageWidth;
        int srcHeight = imageHeight;
        int dstSize = inputSize;
        Logger imageLogger = ImageUtils.logger;
        Matrix frameToCropTransformMatrix = new Matrix();
        // For a rotated frame the center is first moved to the origin so that the rotation turns
        // the image in place.
        if (sensorOrientation != 0) {
            if (sensorOrientation % 90 != 0) {
                Object[] args = {sensorOrientation};
                if (imageLogger.isLoggable(5)) {
                    imageLogger.log("Rotation of %d % 90 != 0", args);
                }
            }
            // 以图像中心为原点旋转
            frameToCropTransformMatrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            frameToCropTransformMatrix.postRotate(sensorOrientation);
        }
        // 旋转90度时宽高互换
        boolean transpose = (Math.abs(sensorOrientation) + 90) % 180 == 0;
        // transpose is true only for 90 and -90: (90 + 90) % 180 is 0, while 0 gives 90 and 180
        // gives 270 % 180 = 90.
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;
        // For a 640x480 frame at 90 degrees, inWidth is 480 and inHeight 640, so the scales are
        // 300/480 = 0.625 and 300/640 = 0.46875, stretching the image to fill the square.
        if (inWidth != dstSize || inHeight != dstSize) {
            float scale = dstSize;
            frameToCropTransformMatrix.postScale(scale / inWidth, scale / inHeight);
        }
        // This moves the rotated, scaled image from around the origin to the center (150, 150) of
        // the 300-pixel input.
        if (sensorOrientation != 0) {
            float center = dstSize / 2.0f;
            frameToCropTransformMatrix.postTranslate(center, center);
        }

        sourceToInputMatrix = frameToCropTransformMatrix;
        inverseMatrix = new Matrix();
        // The inverse is kept so that boxes found in resizedBitmap's coordinates can be mapped
        // back onto the original frame.
        sourceToInputMatrix.invert(inverseMatrix);

        //resize rotate input image
        inputBitmap = bitmap;
        Canvas canvas = new Canvas(resizedBitmap);
        // Drawing through the matrix rotates and scales the frame into resizedBitmap in one step;
        // areas the frame does not cover are left as they were when the bitmap was created.
        canvas.drawBitmap(inputBitmap, sourceToInputMatrix, null);
        logger.info("processImage finish at size %dx%d", resizedBitmap.getHeight(), resizedBitmap.getWidth());

        // The timing covers packing the input, running the model and building the results, not the
        // resize above.
        long startTime = SystemClock.uptimeMillis();

        // 行人检测模型推理
        InterstitialAdLoader detectionModel = model;
        Bitmap image = resizedBitmap;
        Logger modelLogger = InterstitialAdLoader.logger;
        Object[] messageArgs = {image.getHeight() + " recognizeImage " + image.getWidth()};
        if (modelLogger.isLoggable(4)) {
            modelLogger.log("", messageArgs);
        }
        // The image is inputSize wide, and the loops read detectionModel.inputSize per row.
        image.getPixels(detectionModel.intValues, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        ((Buffer) detectionModel.imgData).rewind();
        // Rows are read with stride detectionModel.inputSize, so this only lines up when that
        // value equals the image width.
        for (int i = 0; i < detectionModel.inputSize; ++i) {
            for (int j = 0; j < detectionModel.inputSize; ++j) {
                int pixelValue = detectionModel.intValues[i * detectionModel.inputSize + j];
                if (detectionModel.isQuantized) {
                    detectionModel.imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    detectionModel.imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    detectionModel.imgData.put((byte) (pixelValue & 0xFF));
                } else {
                    // Float input here is (v - 128) / 128, so 0 becomes -1 and 255 becomes about
                    // 0.992, slightly different from the keypoint model's scaling.
                    detectionModel.imgData.putFloat((((pixelValue >> 16) & 0xFF) - 128.0f) / 128.0f);
                    detectionModel.imgData.putFloat((((pixelValue >> 8) & 0xFF) - 128.0f) / 128.0f);
                    detectionModel.imgData.putFloat(((pixelValue & 0xFF) - 128.0f) / 128.0f);
                }
            }
        }

        // 初始化output参数
        detectionModel.outputLocations = new float[1][10][4];
        // The model always produces ten detections, and the loop below reads all ten whatever
        // numDetections holds.
        detectionModel.outputClasses = new float[1][10];
        detectionModel.outputScores = new float[1][10];
        detectionModel.numDetections = new float[1];

        // output的index和value的对应
        Object[] inputArray = {detectionModel.imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, detectionModel.outputLocations);
        outputMap.put(1, detectionModel.outputClasses);
        outputMap.put(2, detectionModel.outputScores);
        outputMap.put(3, detectionModel.numDetections);

        ArrayList<DetectionResult> detectionResults = null;
        try {
            detectionModel.interpreter.runForMultipleInputsOutputs(inputArray, outputMap);
        } catch (Exception e) {
            InterstitialAdLoader.logger.error("", "runForMultipleInputsOutputs failed" + e.getMessage());
            // A failed run leaves the list empty rather than null, so detect returns an empty list
            // and skips the conversion loop.
            detectionResults = new ArrayList<>();
        }
        if (detectionResults == null) {
            detectionResults = new ArrayList<>(10);
            for (int i = 0; i < 10; ++i) {
                // Class indices from the model are shifted by one before the label lookup, so
                // model class 0 becomes classID 1, which the filter below keeps directly.
                int classID = (int) detectionModel.outputClasses[0][i] + 1;
                // Output coordinates are fractions of the input square, so a value of 0.5 becomes
                // 150 pixels in resizedBitmap's frame.
                float size = detectionModel.inputSize;
                // 输出坐标顺序为 top, left, bottom, right
                detectionResults.add(new DetectionResult(classID, detectionModel.labels.get(classID),
                        detectionModel.outputScores[0][i],
                        detectionModel.outputLocations[0][i][1] * size,
                        detectionModel.outputLocations[0][i][0] * size,
                        detectionModel.outputLocations[0][i][3] * size,
                        detectionModel.outputLocations[0][i][2] * size));
            }
        }

        logger.info("detection results :%d\n", detectionResults.size());
        logger.info("recognizeImage process time:" + (SystemClock.uptimeMillis() - startTime));

        final List<DetectionResult> mappedRecognitions = new LinkedList<DetectionResult>();

        for (DetectionResult object: detectionResults) {
            RectF location = new RectF(object.getLeft(), object.getTop(), object.getRight(), object.getBottom());
            float minimumConfidence = 0.6f;
            // Results scoring below 0.6 are dropped without their coordinates being mapped back.
            if (object.getScore() >= minimumConfidence) {
                // Map location back to source image
                inverseMatrix.mapRect(location);

                // The result object itself is rewritten to frame coordinates, so later code such
                // as isValidResult sees the mapped box.
                object.setLeft(location.left);
                object.setTop(location.top);
                object.setRight(location.right);
                object.setBottom(location.bottom);

                int classID = object.getClassID();
                // Only classes 1 and 2 can reach the output; class 2 also costs a keypoint model
                // run per box, and any other class is discarded.
                if (classID == 1) {
                    mappedRecognitions.add(object);
                } else if (classID == 2) {
                    // Check if a detect response is valid
                    if (isValidResult(object)) {
                        mappedRecognitions.add(object);
                    }
                }
            }
        }

        // The list may be empty, and it holds the same DetectionResult objects that were mapped in
        // place.
        return mappedRecognitions;
    }
}
