// Host platform stand-in.
package kd.ebg.egf.common.context;

import java.util.Map;

public class RequestContextUtils {

    private static Map<?, ?> bankParameters;

    public static void setBankParameters(Map<?, ?> parameters) {
        bankParameters = parameters;
    }

    public static String getBankParameterValue(String key) {
        return (String) bankParameters.get(key);
    }
}
