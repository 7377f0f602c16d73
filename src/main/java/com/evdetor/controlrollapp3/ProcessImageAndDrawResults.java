package com.evdetor.controlrollapp3;

import android.content.Context;
import android.view.View;

/**
 * Vista que recibe los cuadros de Preview y reconoce a los colaboradores enrolados para marcar.
 */
class ProcessImageAndDrawResults extends View {
    byte[] mYUVData;
    byte[] mRGBData;
    int mImageWidth, mImageHeight;
    boolean rotated;

    ProcessImageAndDrawResults(Context context) {
        super(context);
    }
}
