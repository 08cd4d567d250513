// Stand-in for oreilly.jonathan.crypto.ElGamalKeySpec (the ElGamal provider of a book's sample
// code, not served by any registry): an ElGamal private key spec handed on to Bouncy Castle, whose
// "ElGamal" KeyFactory turns it into a key. y follows from p, g and x, so it is not kept.
package oreilly.jonathan.crypto;

import java.math.BigInteger;

import org.bouncycastle.jce.spec.ElGamalParameterSpec;
import org.bouncycastle.jce.spec.ElGamalPrivateKeySpec;

public class ElGamalKeySpec extends ElGamalPrivateKeySpec
{
  public ElGamalKeySpec(BigInteger p, BigInteger g, BigInteger y, BigInteger x)
  {
    super(x, new ElGamalParameterSpec(p, g));
  }
}
