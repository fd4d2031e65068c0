/*
 * Stand-in for the SyriMex ORB's configuration, not the ORB's own class: the properties given to
 * ORB.init, over the system properties, as avalon attributes.
 */
package org.syrimex.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;

public class Configuration extends DefaultConfiguration
{
    private static final String[] LEVELS = { "debug", "info", "warn", "error", "fatal", "off" };

    public Configuration(Properties props)
    {
        super("syrimex", "-");
        Properties all = new Properties();
        all.putAll(System.getProperties());
        if (props != null)
        {
            all.putAll(props);
        }
        for (String key : all.stringPropertyNames())
        {
            setAttribute(key, all.getProperty(key));
        }
    }

    /** A console logger; "syrimex.log.level" (debug, info, warn, error, fatal, off) sets its level, warn by default. */
    public Logger getNamedLogger(String name)
    {
        String level = getAttribute("syrimex.log.level", "warn");
        for (int i = 0; i < LEVELS.length; i++)
        {
            if (LEVELS[i].equalsIgnoreCase(level.trim()))
            {
                return new ConsoleLogger(i);
            }
        }
        return new ConsoleLogger(ConsoleLogger.LEVEL_WARN);
    }

    /** The comma-separated values of the attribute, empty when it is unset. */
    public List<String> getAttributeList(String key)
    {
        List<String> result = new ArrayList<String>();
        for (String value : getAttribute(key, "").split(","))
        {
            if (value.trim().length() > 0)
            {
                result.add(value.trim());
            }
        }
        return result;
    }
}
