/*
 * Holds one face's results: geometry such as rect, landmarks and head pose; attributes such as
 * age, gender, emotions, quality and mouth state; identity as personId with confidence; and a
 * track id. FaceAnalyze's detect and track methods take these objects in lists or singly. Most
 * fields sit behind accessors, but the emotion, gazing and timing fields are public and are read
 * and written directly.
 */
package mobile.ReadFace;

public class YMFace {
    private float[] aus;
    private int beautyScore;
    private int confidence;
    public int emo;
    private float[] emotions;
    private int faceQuality;
    private int[] facialActions;
    public int gazing;
    public int gazing_all;
    private float glassValue;
    private float[] headOrientations;
    private float[] headpose;
    private boolean isMouthOpen;
    private float[] landmarks;
    private float[] rect;
    private float trackConfidence;
    private int trackId;
    /**
     * gender, genderConfidence, age and personId start at -1, so -1 means no value has been set;
     * the other numeric fields start at 0 and the flag at false.
     */
    private int gender = -1;
    private int genderConfidence = -1;
    private int age = -1;
    private int personId = -1;
    /**
     * The timing and count fields from here on are public and have no accessors; nothing in this
     * class updates them.
     */
    public long personTime;
    public long startTime;
    public long startTrackingTime;
    public int times;
    public long trackingTime;

    public int getAge() {
        return this.age;
    }

    public float[] getAus() {
        return this.aus;
    }

    public int getBeautyScore() {
        return this.beautyScore;
    }

    public int getConfidence() {
        return this.confidence;
    }

    public float[] getEmotions() {
        return this.emotions;
    }

    public int getFaceQuality() {
        return this.faceQuality;
    }

    public int[] getFacialActions() {
        return this.facialActions;
    }

    public int getGender() {
        return this.gender;
    }

    public int getGenderConfidence() {
        return this.genderConfidence;
    }

    public float getGlassValue() {
        return this.glassValue;
    }

    public float[] getHeadOrientations() {
        return this.headOrientations;
    }

    public float[] getHeadpose() {
        return this.headpose;
    }

    public float[] getLandmarks() {
        return this.landmarks;
    }

    public int getPersonId() {
        return this.personId;
    }

    public float[] getRect() {
        return this.rect;
    }

    public float getTrackConfidence() {
        return this.trackConfidence;
    }

    public int getTrackId() {
        return this.trackId;
    }

    public boolean isMouthOpen() {
        return this.isMouthOpen;
    }

    /**
     * Named setAUs while the getter is getAus, so JavaBeans-style name matching sees two different
     * properties.
     */
    public void setAUs(float[] aus) {
        this.aus = aus;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setBeautyScore(int beautyScore) {
        this.beautyScore = beautyScore;
    }

    public void setEmotions(float[] emotions) {
        this.emotions = emotions;
    }

    public void setFaceQuality(int faceQuality) {
        this.faceQuality = faceQuality;
    }

    /**
     * The setter is the singular setFacialAction, while the getter is the plural getFacialActions.
     */
    public void setFacialAction(int[] facialActions) {
        this.facialActions = facialActions;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setGenderConfidence(int genderConfidence) {
        this.genderConfidence = genderConfidence;
    }

    public void setGlassValue(float glassValue) {
        this.glassValue = glassValue;
    }

    public void setHeadOrientations(float[] headOrientations) {
        this.headOrientations = headOrientations;
    }

    /**
     * setHeadPose pairs with getHeadpose; the capitalization of the two names differs.
     */
    public void setHeadPose(float[] headpose) {
        this.headpose = headpose;
    }

    /**
     * Sets personId and confidence together; it is the only setter for confidence, and setPersonId
     * alone leaves confidence unchanged.
     */
    public void setIdentifiedPerson(int personId, int confidence) {
        this.personId = personId;
        this.confidence = confidence;
    }

    public void setLandmarks(float[] landmarks) {
        this.landmarks = landmarks;
    }

    public void setMouthOpen(boolean isMouthOpen) {
        this.isMouthOpen = isMouthOpen;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public void setRect(float[] rect) {
        this.rect = rect;
    }

    public void setTrackConfidence(float trackConfidence) {
        this.trackConfidence = trackConfidence;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }
}
