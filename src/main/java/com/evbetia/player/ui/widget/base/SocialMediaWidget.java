package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;

/**
 * Widget to play the social media.
 *
 */
public class SocialMediaWidget extends GroupWidgetBase<SocialMediaWidgetModel> {
}
