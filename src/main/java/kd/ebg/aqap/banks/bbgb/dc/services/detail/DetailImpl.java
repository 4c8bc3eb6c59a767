/*
 * Fetches an account's transaction history page by page and turns each bank record into a
 * DetailInfo. pack builds the payload for the offset returned by getCurrentPage, then signs and
 * encrypts it and wraps it with the bank certificate serial. parse advances that offset by 100 and
 * checks the outer and decrypted result codes. It then decides from turnPageTotalNum whether
 * another page exists and maps each record. Because parse moves the offset that the next pack
 * reads, the two must alternate, one call each per page. Receipt numbers repeated within one page
 * get numbered suffixes.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(
                "/ebank-customer/accountDetailQuery/accountTranHistQuery.do");
        factory.setHttpHeader("Content-Type", "application/json");
    }

    @Override
    public String pack(BankDetailRequest request) {

        String currentPage = getCurrentPage();
        String data = Packer.packDetail(request, currentPage).toJSONString();

        String signData = SecurityUtil.getInstance().getSign(data);
        String cipherText = SecurityUtil.getInstance().getEncry(data);

        JSONObject json_body = new JSONObject();
        json_body.put("signData", signData);
        json_body.put("ciphertext", cipherText);
        json_body.put("bankCertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));
        return json_body.toJSONString();
    }

    /**
     * Paging is driven by the currentPage and lastPage values that pack reads and parse writes.
     */
    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        // 第一步：json转换成对象，解密后的明文也是JSON
        BankAcnt acnt = request.getAcnt();

        // 翻页起始位置每次后移100
        String currentPage = getCurrentPage();
        // The offset is advanced before the reply is checked, so it has already moved when a
        // failing reply throws below. A non-numeric current page throws NumberFormatException
        // here. Example: current page "1" gives next "101".
        int nextPage = Integer.parseInt(currentPage) + 100;
        setCurrentPage(String.valueOf(nextPage));

        JSONObject jsonObject = JSONObject.parseObject(response);
        String sys_code = jsonObject.getString("sys_code");
        String sys_msg = jsonObject.getString("sys_msg");
        if (!"0".equalsIgnoreCase(sys_code)) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("查询明细异常，银行返回错误码：%1$s错误信息：%2$s。","DetailImpl_0",
                                    "ebg-aqap-banks-bbgb-dc",
                                    new Object[0]),
                            sys_code, sys_msg));
        }

        String data = jsonObject.getString("data");

        // 返回的数据先JSON，再解密其中的data
        String decryptedData = SecurityUtil.getInstance().getDecry(data);

        JSONObject jsonDecryBody = JSONObject.parseObject(decryptedData);
        String ec = jsonDecryBody.getString("ec");
        String em = jsonDecryBody.getString("em");

        if (!"0".equalsIgnoreCase(ec)) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("查询明细异常，银行返回错误码：%1$s错误信息：%2$s。","DetailImpl_0",
                                    "ebg-aqap-banks-bbgb-dc",
                                    new Object[0]),
                            ec, em));
        }

        JSONObject pageData = jsonDecryBody.getJSONObject("data");
        // 结束页码	判断是否继续查询使用（银行返回字段）
        String turnPageTotalNum = pageData.getString("turnPageTotalNum");

        // This is the last page when the bank sends no total, sends the literal text "null", or
        // the new offset is past the total. Example: with total "250", offsets 1 and 101 give
        // next values 101 and 201, which continue paging. Offset 201 gives 301 > 250, which ends
        // it.
        if (StringUtils.isEmpty(turnPageTotalNum) || StringUtils.equals(turnPageTotalNum, "null")
                || nextPage > Integer.parseInt(turnPageTotalNum)) {
            setLastPage(true);
        } else {
            setLastPage(false);
        }

        JSONArray jsonArray = pageData.getJSONArray("iTranHistInfoCopy");
        List<DetailInfo> details = new ArrayList<DetailInfo>(16);

        // Counts repeats of each receipt number within this page only. The map is rebuilt on every
        // parse, so duplicates across pages get no suffix.
        Map<String, Integer> voucherNoRepeatCountMap = Maps.newHashMapWithExpectedSize(16);
        for (int j = 0; j < jsonArray.size(); j++) {
            JSONObject jsonDetail = jsonArray.getJSONObject(j);

            String tranDate = jsonDetail.getString("tranDate");
            String currencyType = jsonDetail.getString("currencyType");
            String loanFlag = jsonDetail.getString("loanFlag");
            String tranAmt = jsonDetail.getString("tranAmt");
            String actualBalAmt = jsonDetail.getString("actualBalAmt");

            String othBankName = jsonDetail.getString("othBankName");

            String othBankCode = jsonDetail.getString("othBankCode");
            String othBaseAcctNo = jsonDetail.getString("othBaseAcctNo");
            String othAcctDesc = jsonDetail.getString("othAcctDesc");
            String narrative = jsonDetail.getString("narrative");
            String tranNote = jsonDetail.getString("tranNote");
            String tranTimestamp = jsonDetail.getString("tranTimestamp");

            DetailInfo detailInfo = new DetailInfo();
            detailInfo.setAccNo(acnt.getAccNo());
            detailInfo.setAccName(acnt.getAccName());
            detailInfo.setBankName(acnt.getBankName());

            // Dates must be exactly yyyyMMdd and timestamps yyyyMMddHHmmss. Any other shape throws
            // DateTimeParseException and fails the whole page.
            detailInfo.setTransDate(LocalDate.parse(tranDate, DateTimeFormatter.ofPattern("yyyyMMdd")));

            detailInfo.setTransTime(
                    LocalDateTime.parse(tranTimestamp, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

            detailInfo.setCurrency(currencyType);

            // The balance stays unset when the bank sends none, rather than defaulting to zero.
            if (!StringUtils.isEmpty(actualBalAmt)) {
                detailInfo.setBalance(new BigDecimal(actualBalAmt));
            }

            // C贷 D借
            if ("C".equalsIgnoreCase(loanFlag)) {
                // The opposite side is set explicitly to zero, so each record carries its amount
                // on exactly one side.
                detailInfo.setCreditAmount(new BigDecimal(tranAmt));
                detailInfo.setDebitAmount(BigDecimal.ZERO);
            } else if ("D".equalsIgnoreCase(loanFlag)) {
                detailInfo.setDebitAmount(new BigDecimal(tranAmt));
                detailInfo.setCreditAmount(BigDecimal.ZERO);
            } else {
                // Any flag other than C or D (case-insensitive), including a missing one, rejects
                // the whole page rather than skipping the record.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回未知的借贷标识：%1$s。",
                        "DetailImpl_2",
                        "ebg-aqap-banks-bbgb-dc", new Object[0]), loanFlag));
            }


            // Only notes containing the _KD_ marker yield a PayBankDetailSeqID, which
            // BizNoUtil.getId extracts from the full note.
            if (!StringUtils.isEmpty(tranNote) && tranNote.contains("_KD_")) {
                detailInfo.setPayBankDetailSeqID(BizNoUtil.getId(tranNote));
            }

            //对方帐号(othBaseAcctNo)
            detailInfo.setOppAccNo(othBaseAcctNo);
            //对方户名(othAcctDesc)
            detailInfo.setOppAccName(othAcctDesc);

            //对方行名：othBankName
            detailInfo.setOppBankName(othBankName);

            // The raw note doubles as the explanation, and the complete bank record is stored as
            // its JSON text.
            detailInfo.setExplanation(tranNote);
            detailInfo.setJsonMap(jsonDetail.toJSONString());

            String transDate = LocalDateUtil.formatDate(detailInfo.getTransDate());
            // The receipt number is derived by MatchRule from the requested account number, the
            // formatted transaction date and the raw record JSON.
            String receiptNo = MatchRule.getInstance().getReceiptNo(request.getAcnt().getAccNo(), transDate,
                    jsonDetail.toJSONString());
            // The first occurrence keeps the bare number and stores count 0. Each repeat
            // increments the count and appends it, zero-padded to four digits. Example: R, R, R
            // becomes R, R-0001, R-0002.
            if (voucherNoRepeatCountMap.containsKey(receiptNo)) {
                int count = voucherNoRepeatCountMap.get(receiptNo);
                count++;
                voucherNoRepeatCountMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                voucherNoRepeatCountMap.put(receiptNo, 0);
            }
            detailInfo.setReceiptNo(receiptNo);
            details.add(detailInfo);
        }
        // The response holds only this page's records. Whether more pages follow is signalled
        // through setLastPage above.
        return new EBBankDetailResponse(details);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}
