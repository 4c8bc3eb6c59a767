/*
 * Builds the plaintext business payloads that the query classes sign and encrypt.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.utils;

import com.alibaba.fastjson.JSONObject;

import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;

public class Packer {

    /**
     * Bank dates are eight digits with no separators, so 1 December 2026 is sent as 20261201.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * The balance payload carries only the account number, under acctNo.
     */
    public static JSONObject packBalance(BankBalanceRequest request) {
        JSONObject json = new JSONObject();
        json.put("acctNo", request.getAcnt().getAccNo());
        return json;
    }

    /**
     * The caller passes the page position as a string, and it is sent unchanged as
     * turnPageBeginPos.
     */
    public static JSONObject packDetail(BankDetailRequest request, String currentPage) {
        JSONObject json = new JSONObject();
        json.put("acctNo", request.getAcnt().getAccNo());
        json.put("startDate", request.getStartDate().format(DATE));
        json.put("endDate", request.getEndDate().format(DATE));
        json.put("turnPageBeginPos", currentPage);
        // The page size is fixed here rather than taken from the request, so each call asks for up
        // to 100 records.
        json.put("turnPageShowNum", "100");
        return json;
    }
}
