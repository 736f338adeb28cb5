/*
 * Replaces a name with a hexadecimal rendering of its MD5 digest and remembers each result per
 * input string.
 */
package kodo.jdbc.migration.kodo2.schema;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.migration.kodo2.util.FatalInternalException;

/**
 * The MD5NameGenerator produces hexadecimal md5 hashes of
 * names.
 */
public class MD5NameGenerator implements NameGenerator {
    /**
     * Shared by all instances and synchronized; entries are never removed, so it grows with the
     * number of distinct names.
     */
    private static Map digestCache
            = Collections.synchronizedMap(new HashMap());

    public String getGeneratedName(String name) {
        return md5(name);
    }


    private String md5(String name) {
        String md5sum;
        if ((md5sum = (String) digestCache.get(name)) != null) {
            return md5sum;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            StringBuffer sb = new StringBuffer();
            byte[] digest = (md.digest(name.getBytes()));
            for (int i = 0; i < digest.length; i++) {
                // Each digest byte is masked to the range 0 to 255, so negative bytes print as
                // positive hex rather than as sign-extended values.
                sb.append(Integer.toHexString(0xFF & digest[i]));
            }
            digestCache.put(name, md5sum = sb.toString());
            return md5sum;
        } catch (NoSuchAlgorithmException nsae) {
            throw new FatalInternalException(nsae.toString(), nsae);
        }
    }
}
