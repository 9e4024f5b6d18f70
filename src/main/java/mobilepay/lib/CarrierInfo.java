package mobilepay.lib;

/**
 * The mobile network the device is on: country code (mcc) and network code (mnc).
 */
public final class CarrierInfo {
    private final String mcc;
    private final String mnc;

    public CarrierInfo(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }
}
