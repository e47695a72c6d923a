/*
 * Text widget type for queue models, adding no behaviour of its own.
 */
package com.evbetia.player.ui.widget;

public class QueueWidget extends TextWidget {

}
