/*
 * A single-method callback that is given a star count through onNegativeReview.
 */
package com.example.fivestarrating;

public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
