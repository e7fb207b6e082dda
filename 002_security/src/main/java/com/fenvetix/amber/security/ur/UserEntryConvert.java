/*
 * Converts user entries to and from the string maps stored as Redis hash fields, using the names
 * UniqueId, Uuid, Source, LastTime and, for failure entries, Tries. Writing drops null or empty
 * values, and reading treats a null or empty map as no entry.
 */
package com.fenvetix.amber.security.ur;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserEntryConvert {

    public static Map<String, String> baseUserEntry2Map(UserEntry ue) {
        Map<String, String> userMap = new HashMap<String, String>(3);

        userMap.put("UniqueId", ue.getId());
        userMap.put("Uuid", ue.getUUID());
        userMap.put("Source", ue.getSource());
        // LastTime is never null here; a zero timestamp is written as "0" and so is kept.
        userMap.put("LastTime", String.valueOf(ue.getLastTime()));

        Iterator<Map.Entry<String, String>> it = userMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // Because empty strings are removed as well as nulls, an empty source or UUID reads
            // back as null rather than as an empty string.
            if (entry.getValue() == null || entry.getValue().equals("")) {
                it.remove();
            }
        }

        return userMap;
    }

    public static UserEntry map2BaseUserEntry(Map<String, String> data) {

        if (data == null || data.isEmpty()) {
            return null;
        }

        UserEntry ue = new BaseUserEntry();
        ue.setId(data.get("UniqueId"));
        ue.setUUID(data.get("Uuid"));
        ue.setSource(data.get("Source"));
        // A hash without LastTime makes Long.valueOf(null) throw NumberFormatException.
        ue.setLastTime(Long.valueOf(data.get("LastTime")));

        return ue;
    }

    public static Map<String, String> failUserEntry2Map(UserEntry ue) {
        Map<String, String> userMap = new HashMap<String, String>(3);

        userMap.put("UniqueId", ue.getId());
        userMap.put("Uuid", ue.getUUID());
        userMap.put("Source", ue.getSource());
        userMap.put("LastTime", String.valueOf(ue.getLastTime()));
        // The entry must be a FailUserEntry, or this cast throws ClassCastException.
        userMap.put("Tries", String.valueOf(((FailUserEntry) ue).getTries()));

        Iterator<Map.Entry<String, String>> it = userMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue() == null || entry.getValue().equals("")) {
                it.remove();
            }
        }

        return userMap;
    }

    public static UserEntry map2FailUserEntry(Map<String, String> data) {

        if (data == null || data.isEmpty()) {
            return null;
        }

        UserEntry ue = new FailUserEntry();
        ue.setId(data.get("UniqueId"));
        ue.setUUID(data.get("Uuid"));
        ue.setSource(data.get("Source"));
        ue.setLastTime(Long.valueOf(data.get("LastTime")));
        ((FailUserEntry) ue).setTries(Integer.valueOf(data.get("Tries")));

        return ue;
    }

}
