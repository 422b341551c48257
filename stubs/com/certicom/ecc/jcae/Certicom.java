// Stand-in for the JCA provider (not available): only a KeyFactory "EC" that makes the public key for an
// ECPrivateKeySpec (W = s*G, BouncyCastle's point arithmetic), which the JDK's own EC KeyFactory refuses.
package com.certicom.ecc.jcae;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECPoint;

public class Certicom extends Provider {
    public Certicom() {
        super("ECPublicFromPrivate", "1.0", "EC public key from an ECPrivateKeySpec");
        put("KeyFactory.EC", EcKeyFactory.class.getName());
    }

    /** The JDK's KeyFactory "EC" moves on to this one when an earlier provider refuses a key spec. */
    public static class EcKeyFactory extends KeyFactorySpi {
        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            if (!(spec instanceof ECPrivateKeySpec)) {
                throw new InvalidKeySpecException("only ECPrivateKeySpec is supported");
            }
            ECPrivateKeySpec privateSpec = (ECPrivateKeySpec) spec;
            ECParameterSpec params = privateSpec.getParams();
            ECPoint w = EC5Util.convertSpec(params).getG().multiply(privateSpec.getS()).normalize();
            if (w.isInfinity()) {
                throw new InvalidKeySpecException("the private value gives no public point");
            }
            try {
                return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(EC5Util.convertPoint(w), params));
            } catch (GeneralSecurityException e) {
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }
}
