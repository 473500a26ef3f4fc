/*
 * Holds three float arrays for a 3D face: a shape, a UV shape and a projection matrix;
 * FaceAnalyze.native3DFaceShape takes an instance together with landmarks. The setters keep the
 * arrays they are given, with no copying or length checks.
 */
package mobile.ReadFace;

public class YM3DFace {
    private float[] face3DShape;
    private float[] faceUVShape;
    private float[] projectionMat;

    public float[] getFace3DShape() {
        return this.face3DShape;
    }

    public float[] getFaceUVShape() {
        return this.faceUVShape;
    }

    public float[] getProjectionMat() {
        return this.projectionMat;
    }

    public void setFace3DShape(float[] face3DShape) {
        this.face3DShape = face3DShape;
    }

    public void setFaceUVShape(float[] faceUVShape) {
        this.faceUVShape = faceUVShape;
    }

    public void setProjectionMat(float[] projectionMat) {
        this.projectionMat = projectionMat;
    }
}
