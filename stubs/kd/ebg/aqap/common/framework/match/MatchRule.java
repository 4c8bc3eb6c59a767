// Host platform stand-in.
package kd.ebg.aqap.common.framework.match;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class MatchRule {

    private static final MatchRule INSTANCE = new MatchRule();

    public static MatchRule getInstance() { return INSTANCE; }

    public String getReceiptNo(String accNo, String transDate, String record) {
        return Hashing.sha256().hashString(accNo + '|' + transDate + '|' + record, StandardCharsets.UTF_8).toString();
    }
}
