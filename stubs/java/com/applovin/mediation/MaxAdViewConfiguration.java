/* Stand-in for the AppLovin MAX ads SDK (com.applovin), which no registry here serves: a plain banner view showing "Ad". */
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { ANCHORED }

    private final AdaptiveType mAdaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) {
        mAdaptiveType = adaptiveType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AdaptiveType mAdaptiveType = AdaptiveType.ANCHORED;

        public Builder setAdaptiveType(AdaptiveType adaptiveType) {
            mAdaptiveType = adaptiveType;
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration(mAdaptiveType);
        }
    }
}
