// ncnn 网络的替身：每个 32×32 格子的 R、G、B 均值经一层线性层得出一个候选
package com.tencent.ncnn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Net {
    private float[] w;

    // 模型：每个输出一行 R、G、B 权重与偏置（float32 小端）；输出为 x、y、宽、高与各类别分数
    public boolean loadModel(byte[] model) {
        if (model.length < 80 || model.length % 16 != 0) {
            return false;
        }
        this.w = new float[model.length / 4];
        ByteBuffer.wrap(model).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(this.w);
        return true;
    }

    // input：640×640 的 R、G、B 平面（0..1）；返回 20×20 个候选
    public float[][] forward(float[] input) {
        // Unlike ncnn, which runs the loaded layer graph, this stub maps each 32×32 cell's R, G
        // and B means through one linear layer per output.
        float[][] out = new float[400][this.w.length / 4];
        for (int cell = 0; cell < 400; cell++) {
            int cx = cell % 20 * 32, cy = cell / 20 * 32;
            float[] mean = new float[3];
            for (int i = 0; i < 3 * 1024; i++) {
                mean[i / 1024] += input[i / 1024 * 409600 + (cy + i % 1024 / 32) * 640 + cx + i % 32] / 1024;
            }
            for (int k = 0; k < out[cell].length; k++) {
                float v = this.w[4 * k] * mean[0] + this.w[4 * k + 1] * mean[1] + this.w[4 * k + 2] * mean[2] + this.w[4 * k + 3];
                out[cell][k] = k == 0 ? v + cx + 16 : k == 1 ? v + cy + 16 : k < 4 ? v : (float) (1 / (1 + Math.exp(-v)));
            }
        }
        return out;
    }
}
