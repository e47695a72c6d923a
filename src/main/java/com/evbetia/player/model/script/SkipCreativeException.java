/*
 * Unchecked signal that ExpressionTemplate.evaluate catches to set skipCreative.
 */
package com.evbetia.player.model.script;

@SuppressWarnings("serial")
public class SkipCreativeException extends RuntimeException {

}
