/*
 * Recovers a plain-text string from a hex blob protected by two ciphers. decrypt parses the blob
 * with PSNRecord, decrypts its key part with ElGamal using the class-wide private key built once
 * in the static initializer, turns the result into a Blowfish key, decrypts the data part with
 * that key, and cuts the output at the first zero byte. Both ciphers run in ECB mode without
 * padding, so the payload length inside the ElGamal block is read by hand here. The private key is
 * shared by every instance and every call.
 */
package com.obralia.pgi.op.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.text.ParseException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oreilly.jonathan.crypto.ElGamalKeySpec;

/**
 *  Class to decrypt PSN blobs.
 *
 *  <p>PSNDecryptor decrypts PSN's encrypted with ElGamal
 *  and Blowfish encryption.</p>
 */
public class PSNDecryptor
{
    /**
     * The ElGamal step must come first because its output is the Blowfish key. A malformed blob
     * surfaces as ParseException from PSNRecord, and any cipher failure as
     * GeneralSecurityException.
     */
    public String decrypt(String p_strEncryptedPSN)
                   throws ParseException, GeneralSecurityException
    {
        PSNRecord psn = new PSNRecord(p_strEncryptedPSN);

        byte[] abysBlowfishKey = decryptElGamal(psn.getEncryptedKey());
        Key keyBlowfish = generateBlowfishKey(abysBlowfishKey);

        byte[] abysPlainTextBlowfish = decryptBlowfish(psn.getEncryptedPSN(), keyBlowfish);
        return byteArrayToString(abysPlainTextBlowfish);
    }

    /**
     * Treats the bytes as a zero-terminated string: it decodes everything before the first zero
     * byte, or the whole array if there is none. For {0x41, 0x42, 0, 0} only the first two bytes
     * are decoded. The platform default charset is used for decoding.
     */
    protected static String byteArrayToString(byte[] p_abysInput)
    {
        int iNullPosition = p_abysInput.length;
        for (int i = 0; i < p_abysInput.length; i++) {
            if (p_abysInput[i] == 0) {
                iNullPosition = i;
                break;
            }
        }
        return new String(p_abysInput, 0, iNullPosition);
    }

    protected byte[] decryptElGamal(byte[] p_abysEncrypted)
                     throws GeneralSecurityException
    {
        return decryptElGamal(p_abysEncrypted, s_keyElGamalPrivate);
    }

    protected byte[] decryptElGamal(byte[] p_abysEncrypted, Key p_key)
                     throws GeneralSecurityException
    {
        // An ElGamal cipher provider has to be registered for this lookup to succeed.
        Cipher cipher = Cipher.getInstance("ElGamal/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, p_key);

        byte[] abysOutput = cipher.doFinal(p_abysEncrypted);

        // Remove the random padding
        int iRandomPadding = abysOutput[abysOutput.length-1];
        // Java bytes are signed, so stored lengths from 128 to 255 read as negative and are
        // shifted back; a stored 0xC8 reads as -56 and becomes 200.
        if (iRandomPadding < 0) {
            iRandomPadding += 256;
        }

        // For a 128-byte block ending in 16, the copy takes 16 bytes starting at 128 - 1 - 16 =
        // 111, that is bytes 111 to 126.
        byte[] abysResult = new byte[iRandomPadding];
        System.arraycopy(abysOutput,
                         abysOutput.length - 1 - iRandomPadding,
                         abysResult,
                         0,
                         iRandomPadding);
        return abysResult;
    }

    /**
     * Uses the recovered bytes directly as key material, so their count decides the Blowfish key
     * length.
     */
    protected static Key generateBlowfishKey(byte[] p_abys)
    {
        return new SecretKeySpec(p_abys, "Blowfish");
    }

    /**
     * Builds the private key from the group values through a KeyFactory and the ElGamalKeySpec
     * class; the static initializer calls this once.
     */
    protected static Key generateElGamalPrivateKey(BigInteger p_bigiP,
                                                   BigInteger p_bigiG,
                                                   BigInteger p_bigiY,
                                                   BigInteger p_bigiX)
                         throws GeneralSecurityException
    {
        KeyFactory cKeyFactory = KeyFactory.getInstance("ElGamal");
        return cKeyFactory.generatePrivate(new ElGamalKeySpec(p_bigiP,
                                                              p_bigiG,
                                                              p_bigiY,
                                                              p_bigiX));
    }

    /**
     * With ECB and no padding, the ciphertext length must be a multiple of the eight-byte Blowfish
     * block or doFinal throws. Any trailing zero fill stays in the result, and byteArrayToString
     * cuts it off.
     */
    protected byte[] decryptBlowfish(byte[] p_abysEncrypted, Key p_key)
                     throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, p_key);

        return cipher.doFinal(p_abysEncrypted);
    }

    // --- CONSTANTS ---

    private static BigInteger s_bigiElGamalP =
        new BigInteger("30192272300276565718704450548227317257161820377712692836884583827333959947258740999104399272373118850330391583570609652116118323007034208792530699322789704552071613317730008274231287845039188982281884798683757810857073012922403859571681693789764640275075053750703948220185925910964162573684417341572132028302422988554932513120984716508924791680489057531433087387010616661143374462648105490110920169435182614853380183505908776236192568125091061758926450092795885019503276146451985770343889394767735260866759791639662618786431244029177342843201085144414786180874601833387318502943741676929546846070681400787739141756723");
    private static BigInteger s_bigiElGamalG =
        new BigInteger("3");
    private static BigInteger s_bigiElGamalY =
        new BigInteger("11528467956936739714899792828501931612227096009471619965095770669006443864098892552470006687510776400344822565079774199929529270367894276194599799097354997957687250460878748386072495123607905959218656465632603854798143367225614613946791086534609971565179910676106992525471084067999453928922071107066833949054607882777238102702048176536861573565249983064576941527622524690812802761140154758482661364769662736805546581293024883902938418476303621035017672727514799143083734758037414810214410482617986161203430278075166362694190824997890905619087559815704984040668795897161403101777051565898458153066306168620442075508990");
    private static BigInteger s_bigiElGamalX = new BigInteger("0");

    /**
     * Set once when the class loads and then read by every decrypt call through the one-argument
     * decryptElGamal.
     */
    private static Key s_keyElGamalPrivate;

    /**
     * Runs at class load, so the key exists before the first decrypt. A GeneralSecurityException
     * is printed to standard error and leaves the key null, and the class still loads.
     */
    static
    {
        try {
            s_keyElGamalPrivate = generateElGamalPrivateKey(s_bigiElGamalP,
                                                            s_bigiElGamalG,
                                                            s_bigiElGamalY,
                                                            s_bigiElGamalX);
        }
        catch (GeneralSecurityException e) {
            System.err.println("Cannot create ElGamal private key: " + e.getMessage());
            e.printStackTrace(System.err);
            s_keyElGamalPrivate = null;
        }
    }
}
