// Stand-in for the LevelPlay ad SDK's init request (the ad service is not rebuilt here).
package com.unity3d.mediation;

public final class LevelPlayInitRequest {
    private LevelPlayInitRequest() {
    }

    public static final class Builder {
        public Builder(String appKey) {
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest();
        }
    }
}
