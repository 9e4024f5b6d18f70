package mobilepay.lib;

import billing.MpUtils;

/**
 * A payment status as the server names it.
 */
public enum PaymentCode {
    NOT_SENT(MpUtils.MESSAGE_STATUS_NOT_SENT),
    PENDING(MpUtils.MESSAGE_STATUS_PENDING),
    BILLED(MpUtils.MESSAGE_STATUS_BILLED),
    FAILED(MpUtils.MESSAGE_STATUS_FAILED);

    public final int status;

    PaymentCode(int status) {
        this.status = status;
    }

    /**
     * "billed", "pending" and "failed" in any case; anything else is NOT_SENT.
     */
    public static PaymentCode fromStatus(String status) {
        for (PaymentCode code : values()) {
            if (code.name().equalsIgnoreCase(status)) {
                return code;
            }
        }
        return NOT_SENT;
    }
}
