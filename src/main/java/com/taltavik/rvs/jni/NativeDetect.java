/*
 * Declares per-camera native detection settings, plus empty callbacks that native code invokes as
 * each step starts and ends, so a subclass can override them to time the steps.
 */
package com.taltavik.rvs.jni;

public class NativeDetect {
    public native int init();
    public native int destroy();
    public native int setDayTime(int cam, int walkSens, int carSens, boolean[] isSelected, int[] starth, int[] startm, int[] endh, int[] endm);
    public native int addCusPlug(int cam, int cp);
    public native int delCusPlug(int cam, int cp);
    public native int setName(int cam, int id, String name);
    public native int setAlarmCount(int cam, int count);

    /**
     * Native层仅通知各个步骤的开始和结束时刻，方便上层知道并自行计算耗时。
     */
    //标识识别算法算一帧将要调用
    public void onProcessStart(int type){}
    //标识识别算法算一帧之后调用
    public void onProcess(int type){}
    //标识识别算法处理完一系列数据并生成图片后调用
    public void onProcessStop(){}

}
