/*
 * Loads the example policy into a FlagSet through configureLogFilter and checks that every flag is
 * set. It then applies a dict that lists only IP_AUTH_FAILURE to the same set and checks that only
 * that flag is on, so flags left out of the list are cleared rather than kept.
 */
package com.quavivex.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.junit.Test;

import com.quavivex.policy.adaptor.xdictionary.XDictionaryPolicyLoader;
import com.quavivex.util.FlagSet;
import com.quavivex.util.StringUtils;
import com.quavivex.util.TypeTag;

public class XDictionaryPolicyLoaderTest {

    @Test
    public void logFilterFromFileWithUnlistedFlagsOff() throws Exception {
        FlagSet flags = new FlagSet();
        // Logging is disabled so the loader's messages stay out of test output.
        Logger logger = new ConsoleLogger(ConsoleLogger.LEVEL_DISABLED);
        XDictionaryPolicyLoader.configureLogFilter(
            XDictionaryPolicyLoader.load(new File("example/policy.dict")), flags, logger);
        // Every code from 0 to SIZE-1 is mapped back to its TypeTag and checked.
        for (int i = 0; i < FlagSet.SIZE; i++) {
            assertTrue(flags.isSet(TypeTag.fromCode(i)));
        }
        XDictionaryPolicyLoader.configureLogFilter(
            StringUtils.parseDict("{ log = [ \"IP_AUTH_FAILURE\" ] }"), flags, logger);
        for (int i = 0; i < FlagSet.SIZE; i++) {
            assertEquals(i == TypeTag.IP_AUTH_FAILURE.getCode(), flags.isSet(TypeTag.fromCode(i)));
        }
    }
}
