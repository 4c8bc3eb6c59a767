// Host platform stand-in.
package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IDetail {

    void configFactory(ConnectionFactory factory);

    String pack(BankDetailRequest request);

    EBBankDetailResponse parse(BankDetailRequest request, String response);

    boolean isSupportPage();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
