/*
 * Runs the plug-in's balance and detail queries end to end against an in-process HTTP bank server
 * on the loopback address. startBank builds the bank's data once for all tests: six records for
 * ACC around December 2026, a balance, and 101 records under the account "paged". Before each test
 * the bank parameters are reloaded from the settings file, because one test swaps in a wrong
 * certificate serial. Each query goes through Gateway, which packs, posts and parses, and the
 * assertions check whole columns of the parsed results.
 */
package kd.ebg.aqap.banks.bbgb.dc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import bbgb.BankServer;
import bbgb.Gateway;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each test gets 20 seconds on a separate thread, so a paging loop that never reaches its last
 * page fails the test instead of hanging the build.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BBGBQueryTest {

    private static final String ACC = "6230000000000001";

    private static HttpServer bank;

    private static String bankUrl;

    @BeforeAll
    static void startBank() throws IOException {
        JSONArray records = new JSONArray();
        // Dated 30 November, outside every December range used below, so the bank must leave it
        // out.
        records.add(record("1130", "C", "1.00", "1.00", "before"));
        records.add(record("1201", "C", "10.00", "11.00", "credit"));
        // An empty balance and a note with a _KD_ word; these become a null balance and the
        // payment sequence id PAY_KD_1.
        records.add(record("1202", "D", "5.00", "", "debit PAY_KD_1 done"));
        // Two identical records; their receipt numbers must still differ.
        records.add(record("1203", "D", "2.00", "4.00", "fee"));
        records.add(record("1203", "D", "2.00", "4.00", "fee"));
        // Loan flag X is neither C nor D; it is the only record on 31 December, so that day's
        // query must fail.
        records.add(record("1231", "X", "3.00", "", "unknown side"));
        JSONArray paged = new JSONArray();
        // 101 records, one more than the page size of 100, so the detail query needs a second
        // page; the amounts 1.00 to 101.00 are all distinct, so each record can be counted once.
        for (int i = 1; i <= 101; i++) {
            paged.add(record("1201", "C", i + ".00", "", "paged"));
        }
        JSONObject balance = JSONObject.parseObject("{currencyType: 'CNY', balance: '100.50', balanceAvailable: '90.00'}");
        JSONObject data = new JSONObject().fluentPut("paged", new JSONObject().fluentPut("records", paged))
                .fluentPut(ACC, new JSONObject().fluentPut("records", records).fluentPut("balance", balance));
        // Port 0 lets the system pick a free port, which is then read back to build bankUrl.
        bank = BankServer.start(0, data, Gateway.settings());
        bankUrl = "http://localhost:" + bank.getAddress().getPort();
    }

    private static JSONObject record(String day, String loanFlag, String amount, String balance, String note) {
        // Every record is in 2026 at noon; day is MMdd, so "1201" gives tranDate 20261201 and
        // tranTimestamp 20261201120000.
        return new JSONObject().fluentPut("tranDate", "2026" + day).fluentPut("tranTimestamp", "2026" + day + "120000")
                .fluentPut("loanFlag", loanFlag).fluentPut("tranAmt", amount).fluentPut("actualBalAmt", balance)
                .fluentPut("tranNote", note);
    }

    @AfterAll
    static void stopBank() {
        bank.stop(0);
    }

    @BeforeEach
    void loadBankParameters() throws IOException {
        // Needed because RequestContextUtils keeps the parameters in one static field that every
        // test shares, and bankErrorsCarryTheBanksCodeAndMessage replaces them.
        RequestContextUtils.setBankParameters(Gateway.settings());
    }

    /**
     * Queries days of December 2026; for example, december(ACC, 1, 3) covers 20261201 through
     * 20261203 inclusive.
     */
    private static List<DetailInfo> december(String accNo, int from, int to) throws IOException {
        return Gateway.detail(bankUrl, accNo, LocalDate.of(2026, 12, from), LocalDate.of(2026, 12, to));
    }

    /**
     * Renders one field of every record as a list string, for example [10.00, 0, 0, 0], so that
     * one assertion compares a whole column in record order.
     */
    private static String column(List<DetailInfo> details, Function<DetailInfo, Object> field) {
        return details.stream().map(field).collect(Collectors.toList()).toString();
    }

    @Test
    void balanceQueryReturnsTheAccountsAmounts() throws IOException {
        BalanceInfo balance = Gateway.balance(bankUrl, ACC);
        assertEquals("CNY 100.50 90.00 " + ACC, balance.getBankCurrency() + " " + balance.getCurrentBalance() + " "
                + balance.getAvailableBalance() + " " + balance.getBankAcnt().getAccNo());
    }

    @Test
    void detailQueryReturnsTheRangesRecords() throws IOException {
        // Days 1 to 3 keep four of the six records; the 30 November and 31 December ones fall
        // outside the range.
        assertEquals("[credit, debit PAY_KD_1 done, fee, fee]", column(december(ACC, 1, 3), DetailInfo::getExplanation));
    }

    @Test
    void bankErrorsCarryTheBanksCodeAndMessage() throws IOException {
        Properties wrongCert = Gateway.settings();
        // The bank rejects this serial with code 1001 before it decrypts anything, and the thrown
        // message must carry both the code and the bank's text.
        wrongCert.setProperty(BBGBMetaDataImpl.bankPublicSN, "unknown");
        RequestContextUtils.setBankParameters(wrongCert);
        assertTrue(assertThrows(RuntimeException.class, () -> Gateway.balance(bankUrl, ACC)).getMessage()
                .matches(".*1001.*unknown bankCertSN.*"));

        RequestContextUtils.setBankParameters(Gateway.settings());
        // Account "none" has no data, so the bank's inner error 2001 must come through the
        // encrypted reply into the thrown message.
        assertTrue(assertThrows(RuntimeException.class, () -> december("none", 1, 3)).getMessage()
                .matches(".*2001.*unknown account.*"));
    }

    @Test
    void pagingReturnsEveryRecordOnceAndStops() throws IOException {
        // Fewer than 101 distinct amounts means a page was skipped or never fetched; a loop that
        // never stops is caught by the class timeout.
        assertEquals(101, december("paged", 1, 3).stream().map(DetailInfo::getCreditAmount).distinct().count());
    }

    @Test
    void recordsFollowTheBanksRules() throws IOException {
        List<DetailInfo> details = december(ACC, 1, 3);
        // Each record fills only its own side; the other side is 0, not null.
        assertEquals("[10.00, 0, 0, 0]", column(details, DetailInfo::getCreditAmount));
        assertEquals("[0, 5.00, 2.00, 2.00]", column(details, DetailInfo::getDebitAmount));
        assertEquals("[11.00, null, 4.00, 4.00]", column(details, DetailInfo::getBalance));
        assertEquals("[null, PAY_KD_1, null, null]", column(details, DetailInfo::getPayBankDetailSeqID));
        // The two fee records are identical, so the second gets the first's receipt number plus
        // the suffix -0001.
        assertEquals(details.get(2).getReceiptNo() + "-0001", details.get(3).getReceiptNo());

        // The message must name the unknown flag X.
        assertTrue(assertThrows(RuntimeException.class, () -> december(ACC, 31, 31)).getMessage().contains("X"));
    }
}
