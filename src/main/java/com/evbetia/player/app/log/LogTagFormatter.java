/*
 * Turns a log tag into text: a character sequence as is and a class by its simple name. Any other
 * object gives its class's simple name, or Strings.systemToString when the owning logger reports
 * trace for that tag; null gives "null".
 */
package com.evbetia.player.app.log;

import com.evbetia.player.util.ObjectUtil;
import com.evbetia.player.util.Strings;

public class LogTagFormatter
{
    ILogger logger;

    public LogTagFormatter(ILogger logger)
    {
        this.logger = logger;
    }

    public CharSequence formatTag(Object tag)
    {
        if (tag instanceof CharSequence)
        {
            return tag.toString();
        }
        else if (tag instanceof Class)
        {
            return ObjectUtil.getSimpleClassName((Class<?>) tag);
        }
        else if (logger.isTrace(tag))
        {
            return Strings.systemToString(tag);
        }
        else
        {
            return tag != null ? ObjectUtil.getSimpleClassName(tag.getClass()) : "null";
        }
    }
}
