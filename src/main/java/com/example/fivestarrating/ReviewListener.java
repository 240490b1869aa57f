/*
 * A single-method callback that is given a star count through onReview.
 */
package com.example.fivestarrating;

public interface ReviewListener {
    void onReview(int stars);
}
