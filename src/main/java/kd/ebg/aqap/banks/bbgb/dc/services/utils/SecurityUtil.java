/*
 * The SM2 envelope of the bank's protocol through BouncyCastle: SM3withSM2 signatures and C1C3C2
 * encryption, Base64 on the wire. The keys are hex bank parameters of the current request.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.egf.common.context.RequestContextUtils;

public class SecurityUtil {

    /**
     * One shared instance with no fields of its own; the instance methods read their key from the
     * current request's bank parameters on every call.
     */
    private static final SecurityUtil INSTANCE = new SecurityUtil();

    /**
     * Domain parameters of the standard SM2 curve sm2p256v1, shared by every public and private
     * key built in this class.
     */
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Signs the UTF-8 bytes of the plaintext with the enterprise private key; SM2Signer digests
     * with SM3 under BouncyCastle's default user ID and DER-encodes the signature, which is then
     * Base64.
     */
    public String getSign(String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        SM2Signer signer = new SM2Signer();
        signer.init(true, privateKey(RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.enterprisePrivateKey)));
        signer.update(bytes, 0, bytes.length);
        try {
            return Base64.toBase64String(signer.generateSignature());
        } catch (CryptoException e) {
            // The checked signing failure is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public String getEncry(String data) {
        return encrypt(data, RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicKey));
    }

    /**
     * Only opens data that was encrypted to the enterprise public key, such as the bank's reply.
     */
    public String getDecry(String data) {
        return decrypt(data, RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.enterprisePrivateKey));
    }

    public static String encrypt(String data, String publicKeyHex) {
        return Base64.toBase64String(sm2(true, publicKey(publicKeyHex), data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String data, String privateKeyHex) {
        return new String(sm2(false, privateKey(privateKeyHex), Base64.decode(data)), StandardCharsets.UTF_8);
    }

    /**
     * One engine serves both directions, chosen by the flag. Encryption is randomized, so the same
     * plaintext gives a different ciphertext on each call. Both sides must use the C1C3C2 part
     * order or decryption fails.
     */
    private static byte[] sm2(boolean encrypt, CipherParameters key, byte[] in) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(encrypt, key);
        try {
            return engine.processBlock(in, 0, in.length);
        } catch (CryptoException e) {
            // A bad ciphertext, for example one whose C3 digest does not match, surfaces as
            // IllegalArgumentException; the test server's verified method catches RuntimeException
            // to turn this into a bank error.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The hex string must be an encoded curve point, compressed or uncompressed; decodePoint
     * throws IllegalArgumentException for a point that is not on the curve.
     */
    public static ECPublicKeyParameters publicKey(String hex) {
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(Hex.decode(hex)), SM2);
    }

    /**
     * The private key is the scalar d in hex, parsed as a positive number; a string with non-hex
     * characters throws NumberFormatException.
     */
    private static ECPrivateKeyParameters privateKey(String hex) {
        return new ECPrivateKeyParameters(new BigInteger(hex, 16), SM2);
    }
}
