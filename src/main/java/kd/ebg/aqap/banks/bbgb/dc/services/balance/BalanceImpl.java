/*
 * Queries one account's balance as a JSON exchange. pack turns the request into a business payload
 * with Packer, signs and encrypts it through the SecurityUtil singleton, and wraps both with the
 * bank certificate serial number. parse unwraps the reply in two stages, an outer result code and
 * then a decrypted inner one, and builds a single BalanceInfo from it. configFactory fixes the
 * endpoint path and the JSON content type used for the call.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.balance;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(
                "/ebank-customer/accountOverview/queryAccBaseInfo.do");
        factory.setHttpHeader("Content-Type", "application/json");
    }

    @Override
    public String pack(BankBalanceRequest request) {

        // The signature and the ciphertext are both computed over this same plaintext string, so
        // the outer envelope holds no readable business fields.
        String data = Packer.packBalance(request).toJSONString();
        String signData = SecurityUtil.getInstance().getSign(data);
        String cipherText = SecurityUtil.getInstance().getEncry(data);

        JSONObject json_body = new JSONObject();
        json_body.put("signData", signData);
        json_body.put("ciphertext", cipherText);
        // bankCertSN is read from the bank parameter keyed by BBGBMetaDataImpl.bankPublicSN, so it
        // follows the configuration of the current request context.
        json_body.put("bankCertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));
        return json_body.toJSONString();
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String response) {
        // 第一步：json转换成对象，解密后的明文也是JSON
        JSONObject jsonObject = JSONObject.parseObject(response);
        String sys_code = jsonObject.getString("sys_code");
        String sys_msg = jsonObject.getString("sys_msg");
        // Outer envelope check: any sys_code other than "0", including a missing one, throws with
        // the bank's code and message before anything is decrypted.
        if (!"0".equalsIgnoreCase(sys_code)) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("查询余额异常，银行返回错误码：%1$s错误信息：%2$s。","BalanceImpl_0",
                                    "ebg-aqap-banks-bbgb-dc",
                                    new Object[0]),
                            sys_code, sys_msg));
        }
        // data holds the ciphertext of the business reply, which SecurityUtil decrypts into a
        // second JSON document.
        String data = jsonObject.getString("data");

        // 返回的数据先JSON，再解密其中的data
        String decryptedData = SecurityUtil.getInstance().getDecry(data);

        JSONObject jsonDecryBody = JSONObject.parseObject(decryptedData);
        String ec = jsonDecryBody.getString("ec");
        String em = jsonDecryBody.getString("em");
        // Second, business-level check inside the decrypted payload: a successful outer sys_code
        // can still carry a failing ec.
        if (!"0".equalsIgnoreCase(ec)) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("查询余额异常，银行返回错误码：%1$s错误信息：%2$s。","BalanceImpl_0",
                                    "ebg-aqap-banks-bbgb-dc",
                                    new Object[0]),
                            ec, em));

        }

        // Currency, balance and available balance all come from the nested data object of the
        // decrypted reply.
        JSONObject balanceData = jsonDecryBody.getJSONObject("data");

        // 货币	余额	可用余额
        String currencyType = balanceData.getString("currencyType");
        String balance = balanceData.getString("balance");
        String availBalance = balanceData.getString("balanceAvailable");

        BalanceInfo balanceInfo = new BalanceInfo();
        balanceInfo.setBankCurrency(currencyType);
        balanceInfo.setBankAcnt(request.getAcnt());
        // Amounts are passed on as the bank's strings, and conversion is left to the inherited
        // setters.
        setCurrentBalance(balanceInfo, balance);
        setAvailableBalance(balanceInfo, availBalance);
        // The balance time is the local clock at parse time, because no time field is read from
        // the reply.
        setBalanceDateTime(balanceInfo, LocalDateTime.now());

        // Exactly one BalanceInfo per reply, tied to the requested account rather than to any
        // account number in the reply.
        return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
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
