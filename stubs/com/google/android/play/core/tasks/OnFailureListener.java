// Stand-in for Play Core's com.google.android.play.core.tasks.OnFailureListener.
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
