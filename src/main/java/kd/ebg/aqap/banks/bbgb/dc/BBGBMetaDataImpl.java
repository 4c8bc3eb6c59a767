/*
 * The keys of the plug-in's bank parameters; the SM2 keys are hex.
 */
package kd.ebg.aqap.banks.bbgb.dc;

public class BBGBMetaDataImpl {

    public static final String bankPublicSN = "bankPublicSN";

    public static final String bankPublicKey = "bankPublicKey";

    public static final String enterprisePrivateKey = "enterprisePrivateKey";
}
