/*
 * Builds translate animations that carry a view all the way across its parent along a chosen
 * direction. A single shared instance hands out one shared translate factory for every widget id.
 * That factory turns a direction and page size into a TranslateAnimationPausable, so callers can
 * also pause and resume the animation through IPausable.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Animation;

import com.evbetia.player.model.widget.base.DirectionType;

public class RollingAnimationFactory {

    /**
     * Stateless, so one instance serves every caller.
     */
    private static IAnimationFactory translateAnimationFactory =
            new TranslateAnimationFactory();

    private static RollingAnimationFactory instance = new RollingAnimationFactory();

    /**
     * The widget id is ignored, and every caller gets the same translate factory.
     */
    public IAnimationFactory getAnimationFactory(String widgetId) {
        return translateAnimationFactory;
    }

    public static RollingAnimationFactory getInstance() {
        return instance;
    }

    private static class TranslateAnimationFactory implements IAnimationFactory {
        @Override
        public Animation createAnimation(DirectionType dType, float pageWidth, float pageHeight) {
            Animation outAnimation;

            // The view starts just past one parent edge and ends shifted by its own page size past
            // the opposite edge. For LEFT with a 300-pixel-wide parent and pageWidth 200, X runs
            // from 300 to -200.
            switch (dType) {
                case LEFT:
                    outAnimation = new TranslateAnimationPausable(
                            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.ABSOLUTE, -pageWidth,
                            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f
                    );
                    break;
                case RIGHT:
                    outAnimation = new TranslateAnimationPausable(
                            Animation.ABSOLUTE, -pageWidth, Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f
                    );
                    break;
                // Moves downward, from one page height above the top to the parent's height below.
                case DOWN:
                    outAnimation = new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                            Animation.ABSOLUTE, -pageHeight, Animation.RELATIVE_TO_PARENT, 1.0f
                    );
                    break;
                // Covers UP and any other direction, moving upward from the parent's height to one
                // page height above.
                default:
                    outAnimation = new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.ABSOLUTE, -pageHeight
                    );
                    break;
            }

            return outAnimation;
        }
    }

    public interface IAnimationFactory {
        Animation createAnimation(DirectionType dType, float pageWidth, float pageHeight);
    }

}
