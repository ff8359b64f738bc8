/*
 * Stand-in for the client of the WeiSou full-text search service (weaver.fullsearch MegSearch). The
 * search service, reached over RMI, is not available here: no search module is ever valid and a search
 * finds nothing, so the callers keep to their database paths.
 */
package weaver.fullsearch.interfaces.service;

import java.util.Map;

public class MegSearch {

    public static void initRmi(String ip, String port) {
    }

    public static boolean searchValidate(String module) {
        return false;
    }

    public static Map<String, Object> search(Map paramMap, Map sortMap, Map aggMap) {
        return null;
    }
}
