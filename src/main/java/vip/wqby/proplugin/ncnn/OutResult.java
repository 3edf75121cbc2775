/*
 * Immutable detection box in bitmap pixel coordinates, with a class index and a score. yolov13
 * creates these boxes, sorts them by confidence and compares them by IoU. The getters return the
 * same final fields.
 */
package vip.wqby.proplugin.ncnn;

/**
 * 识别结果：框的左上、右下坐标，类别与置信度
 */
public class OutResult {
    public final float x1, y1, x2, y2;
    /**
     * The class index is the position of the best score in the network output row, minus 4.
     */
    public final int classId;
    public final float confidence;

    public OutResult(float x1, float y1, float x2, float y2, int classId, float confidence) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.classId = classId;
        this.confidence = confidence;
    }

    public float getX1() {
        return this.x1;
    }

    public float getY1() {
        return this.y1;
    }

    public float getX2() {
        return this.x2;
    }

    public float getY2() {
        return this.y2;
    }

    public int getClassId() {
        return this.classId;
    }

    public float getConfidence() {
        return this.confidence;
    }
}
