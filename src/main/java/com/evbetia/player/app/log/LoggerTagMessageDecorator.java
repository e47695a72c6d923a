/*
 * Decorator that puts the tag in brackets and a space before every message, e.g. tag "net" and
 * message "up" give "[net] up".
 */
package com.evbetia.player.app.log;

public class LoggerTagMessageDecorator extends LoggerMessageDecorator
{
    CharSequence messageTag;

    public LoggerTagMessageDecorator(CharSequence messageTag, ILogger logger)
    {
        super(logger);
        this.messageTag = messageTag;
    }

    /**
     * The capacity adds 3 for the two brackets and the space, so the builder need not grow.
     */
    @Override
    public CharSequence formatMessage(CharSequence message)
    {
        // @formatter:off
        return new StringBuilder(message.length() + messageTag.length() + 3)
                    .append('[')
                    .append(messageTag).append(']').append(' ')
                    .append(message);
        // @formatter:on
    }
}
