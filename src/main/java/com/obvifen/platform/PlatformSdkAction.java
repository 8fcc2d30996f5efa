package com.obvifen.platform;

import java.util.HashMap;

/**
 * Statistic keys the engine sends to PlatformSdk._QdSendStatistic, each mapped to the order (the
 * switch case) that handles it. Keys not listed here are ignored.
 */
public class PlatformSdkAction {
    public static HashMap<String, Integer> sHashMap = new HashMap<String, Integer>();

    static {
        // JSON with server_name, role_name, platform_id, server_id, role_create_time, role_id,
        // plat_user_name, role_level: level "1" reports createRole, any other level levelChange.
        sHashMap.put("roleLevel", 12);
        // The role creation time as plain text.
        sHashMap.put("roleCreateTime", 4);
        // JSON with servername, rolename, serverid, roleid, userid: stored, not reported.
        sHashMap.put("enterGame", 16);
        // Any JSON object of custom event parameters.
        sHashMap.put("customEvent", 13);
    }
}
