/*
 * Callback receiving a single String result on completion; @Keep retains it under shrinking.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

@Keep
public interface OnReviewCompleteListener {
    @Keep
    void onComplete(String result);
}
