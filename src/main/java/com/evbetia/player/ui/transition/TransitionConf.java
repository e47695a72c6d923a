/*
 * Immutable transition settings, created through a Builder whose boxed fields use null to mean
 * unset. build fills any gap with TransitionType.DEFAULT, a duration of -1 and a skip flag of
 * false.
 */
package com.evbetia.player.ui.transition;

public class TransitionConf {
    public final TransitionType defaultType;
    public final long duration;
    public final boolean isSkipVideoReady;

    /**
     * Built with nothing set, so it holds (COVER, -1, false).
     */
    public static final TransitionConf DEFAULT = builder().build();

    private TransitionConf(TransitionType defaultType, long duration, boolean isSkipVideoReady) {
        this.defaultType = defaultType;
        this.duration = duration;
        this.isSkipVideoReady = isSkipVideoReady;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies this configuration into a new builder so that single fields can be changed. For
     * example, DEFAULT.from().setDuration(500L).build() gives (COVER, 500, false).
     */
    public Builder from() {
        return new Builder().from(this);
    }

    public static class Builder {
        TransitionType transitionType;
        /**
         * Boxed so that null, meaning unset, can be told apart from an explicit 0 or false.
         */
        Long duration;
        Boolean isSkipVideoReady;

        public TransitionConf build() {
            return new TransitionConf(
                    transitionType == null ? TransitionType.DEFAULT : transitionType,
                    duration != null ? duration : -1L,
                    isSkipVideoReady == null ? false : isSkipVideoReady
            );
        }

        public Builder from(TransitionConf transitionConf) {
            // A null source leaves the builder unchanged.
            if (transitionConf != null) {
                this.duration = transitionConf.duration;
                this.transitionType = transitionConf.defaultType;
                this.isSkipVideoReady = transitionConf.isSkipVideoReady;
            }
            return this;
        }

        public TransitionType getTransitionType() {
            return transitionType;
        }

        public Builder setTransitionType(TransitionType transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public Long getDuration() {
            return duration;
        }

        public Builder setDuration(Long duration) {
            this.duration = duration;
            return this;
        }

        public Boolean getIsSkipVideoReady() {
            return isSkipVideoReady;
        }

        public Builder setIsSkipVideoReady(Boolean isSkipVideoReady) {
            this.isSkipVideoReady = isSkipVideoReady;
            return this;
        }
    }
}
