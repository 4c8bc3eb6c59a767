// Host platform stand-in.
package kd.ebg.aqap.business.balance.atomic;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;

public abstract class AbstractBalanceImpl implements IBalance {

    protected void setCurrentBalance(BalanceInfo balanceInfo, String amount) {
        balanceInfo.setCurrentBalance(new BigDecimal(amount));
    }

    protected void setAvailableBalance(BalanceInfo balanceInfo, String amount) {
        balanceInfo.setAvailableBalance(new BigDecimal(amount));
    }

    protected void setBalanceDateTime(BalanceInfo balanceInfo, LocalDateTime dateTime) {
        balanceInfo.setBalanceDateTime(dateTime);
    }
}
