// Host platform stand-in.
package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IBalance {

    void configFactory(ConnectionFactory factory);

    String pack(BankBalanceRequest request);

    EBBankBalanceResponse parse(BankBalanceRequest request, String response);

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
