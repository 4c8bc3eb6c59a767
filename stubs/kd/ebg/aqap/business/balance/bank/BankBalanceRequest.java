// Host platform stand-in.
package kd.ebg.aqap.business.balance.bank;

import kd.ebg.egf.common.model.bank.BankAcnt;

public class BankBalanceRequest {

    private final BankAcnt acnt;

    public BankBalanceRequest(BankAcnt acnt) {
        this.acnt = acnt;
    }

    public BankAcnt getAcnt() { return acnt; }
}
