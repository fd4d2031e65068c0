package com.quavivex.policy.adaptor.xdictionary;

import com.quavivex.corba.security.util.X500Name;
import com.quavivex.policy.model.AuthLevelPolicy;
import com.quavivex.policy.model.DistinguishedNamePolicy;
import com.quavivex.policy.model.IpAddressPolicy;
import com.quavivex.policy.model.PasswordPolicy;
import com.quavivex.policy.model.PolicyEntity;
import com.quavivex.policy.model.PolicyModel;
import com.quavivex.policy.model.PolicyRule;
import com.quavivex.policy.model.PolicyUser;
import com.quavivex.util.ConfigDocument;
import com.quavivex.util.DictHelper;
import com.quavivex.util.FlagSet;
import com.quavivex.util.MapNode;
import com.quavivex.util.Parser;
import com.quavivex.util.TypeTag;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.logger.Logger;

/**
 * Reads the access policy from a file in the dictionary syntax, all values quoted:
 * <pre>
 * { users = { NAME = { password = ":plain" or "sha1:BASE64"
 *                      address = "IP" netmask = "MASK" (default 255.255.255.255)
 *                      certificate = "SUBJECT DN" } ... }
 *   entities = { NAME = [ "user.NAME" or "role.PUBLIC" or entity NAME, ... ] ... }
 *   targets = { "INSTANCE OR INTERFACE ID" = { type = "instance" or "interface"
 *                      level = "N" (default 0) entities = [ ... ]
 *                      rules = { OPERATION = [ ... ] ... } } ... }
 *   log = [ "ACCESS_GRANTED", ... ] }
 * </pre>
 * A user's id is "user." + NAME. A missing section is empty; a log flag not listed is off.
 */
public class XDictionaryPolicyLoader {

    private static final String USER_PREFIX = "user.";
    /** The log flag names, indexed by TypeTag code. */
    private static final String[] LOG_FLAGS = { "ACCESS_GRANTED", "ACCESS_DENIED",
        "BASIC_AUTH_SUCCESS", "BASIC_AUTH_FAILURE", "IP_AUTH_SUCCESS", "IP_AUTH_FAILURE",
        "CERTIFICATE_AUTH_SUCCESS", "CERTIFICATE_AUTH_FAILURE" };

    public static ConfigDocument load(File file) throws IOException {
        ConfigDocument doc = new MapNode();
        // FileReader decodes with the platform's default charset.
        Reader reader = new FileReader(file);
        try {
            doc.readFrom(new Parser(reader));
        } finally {
            reader.close();
        }
        return doc;
    }

    /**
     * Sets each of the eight flags on when the "log" vector lists its name, off otherwise.
     */
    public static void configureLogFilter(ConfigDocument doc, FlagSet logFilter, Logger logger) {
        // A missing log vector gives an empty list, turning every flag off.
        List flags = strings(doc.getNode("log"));
        for (int i = 0; i < LOG_FLAGS.length; i++) {
            // Names match exactly and case-sensitively; unknown names in the file are ignored.
            logFilter.setFlag(TypeTag.fromCode(i), flags.contains(LOG_FLAGS[i]));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("log flags on: " + flags);
        }
    }

    public static PolicyModel createPolicyModel(ConfigDocument doc) throws IOException {
        // LinkedHashMap keeps users, and below targets, in file order. Entities use a HashMap, so
        // their order is not kept.
        Map users = new LinkedHashMap();
        ConfigDocument section = section(doc, "users");
        for (int i = 0; i < section.size(); i++) {
            ConfigDocument user = section.getNodeAt(i);
            List policies = new ArrayList();
            String password = DictHelper.getStringOrDefault(user, "password", null);
            if (password != null) {
                policies.add(new PasswordPolicy(password));
            }
            String address = DictHelper.getStringOrDefault(user, "address", null);
            if (address != null) {
                // getByName also resolves host names. An unknown host throws UnknownHostException,
                // so loading fails. The default mask matches the single address only.
                policies.add(new IpAddressPolicy(InetAddress.getByName(address),
                    InetAddress.getByName(DictHelper.getStringOrDefault(user, "netmask", "255.255.255.255"))));
            }
            String certificate = DictHelper.getStringOrDefault(user, "certificate", null);
            if (certificate != null) {
                policies.add(new DistinguishedNamePolicy(new X500Name(certificate)));
            }
            // Keyed by the bare NAME, while the user's id gets the "user." prefix.
            users.put(section.keyAt(i), new PolicyUser(USER_PREFIX + section.keyAt(i), policies));
        }

        Map entities = new HashMap();
        section = section(doc, "entities");
        for (int i = 0; i < section.size(); i++) {
            // Members stay plain strings here; nothing resolves them against users or other
            // entities.
            entities.put(section.keyAt(i), new PolicyEntity(strings(section.getNodeAt(i))));
        }

        Map resources = new LinkedHashMap();
        section = section(doc, "targets");
        for (int i = 0; i < section.size(); i++) {
            ConfigDocument target = section.getNodeAt(i);
            List rules = new ArrayList();
            ConfigDocument ruleSection = section(target, "rules");
            for (int j = 0; j < ruleSection.size(); j++) {
                rules.add(new PolicyRule(ruleSection.keyAt(j), strings(ruleSection.getNodeAt(j))));
            }
            // A missing type stays null and a missing level is 0. A non-numeric level throws
            // NumberFormatException, not IOException.
            resources.put(section.keyAt(i), new AuthLevelPolicy(section.keyAt(i),
                DictHelper.getStringOrDefault(target, "type", null),
                strings(target.getNode("entities")), rules,
                Integer.parseInt(DictHelper.getStringOrDefault(target, "level", "0"))));
        }
        return new PolicyModel(users, entities, resources);
    }

    // the map under key, or an empty one when it is missing
    private static ConfigDocument section(ConfigDocument doc, String key) {
        ConfigDocument result = doc.getNode(key);
        return (result == null) ? new MapNode() : result;
    }

    // the strings of a vector; a missing vector gives an empty list
    private static List strings(ConfigDocument vector) {
        // The copy makes the list resizable, unlike Arrays.asList alone.
        return (vector == null) ? new ArrayList() : new ArrayList(Arrays.asList(DictHelper.toStringArray(vector)));
    }
}
