// ncnn 网络的替身：每个 32×32 格子的 R、G、B 均值经一层线性层得出一个候选
package com.tencent.ncnn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Net {
    private float[] weights;

    // 模型：每个输出一行 R、G、B 权重与偏置（float32 小端），输出为 x、y、宽、高与各类别分数
    public boolean loadModel(byte[] model) {
        if (model == null || model.length < 80 || model.length % 16 != 0) {
            return false;
        }
        this.weights = new float[model.length / 4];
        ByteBuffer.wrap(model).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(this.weights);
        return true;
    }

    // input：640×640 的 RGB 平面（0..1）；返回 20×20 个候选
    public float[][] forward(float[] input) {
        int outputs = this.weights.length / 4;
        float[][] out = new float[400][outputs];
        for (int cell = 0; cell < 400; cell++) {
            int cx = cell % 20 * 32, cy = cell / 20 * 32;
            float[] mean = new float[3];
            for (int c = 0; c < 3; c++) {
                for (int y = cy; y < cy + 32; y++) {
                    for (int x = cx; x < cx + 32; x++) {
                        mean[c] += input[c * 409600 + y * 640 + x] / 1024f;
                    }
                }
            }
            for (int k = 0; k < outputs; k++) {
                float[] w = this.weights;
                float v = w[4 * k] * mean[0] + w[4 * k + 1] * mean[1] + w[4 * k + 2] * mean[2] + w[4 * k + 3];
                out[cell][k] = k == 0 ? v + cx + 16 : k == 1 ? v + cy + 16 : k < 4 ? v : (float) (1 / (1 + Math.exp(-v)));
            }
        }
        return out;
    }
}
