// Stand-in for the LevelPlay ad SDK's LevelPlayConfiguration (the ad service is not rebuilt here).
package com.unity3d.mediation;

public final class LevelPlayConfiguration {
}
