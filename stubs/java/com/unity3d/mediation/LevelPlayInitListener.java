// Stand-in for the LevelPlay ad SDK's init listener (the ad service is not rebuilt here).
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess(LevelPlayConfiguration configuration);

    void onInitFailed(LevelPlayInitError error);
}
