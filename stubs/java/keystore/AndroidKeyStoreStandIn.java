// Stands in for the platform's "AndroidKeyStore" security provider, which needs the device's keystore
// service and is absent on this machine: secret keys live in memory under their aliases, made by its
// AES KeyGenerator from a KeyGenParameterSpec. install() registers it once (the host calls it before
// the game runs, as the platform does at process start).
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider
{
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public static synchronized void install()
	{
		if (Security.getProvider("AndroidKeyStore") == null)
		{
			Security.addProvider(new AndroidKeyStoreStandIn());
		}
	}

	private AndroidKeyStoreStandIn()
	{
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
		putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return KEYS.get(alias);
		}

		// Keystore keys need no password: the entry is handed out as it is.
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
		{
			SecretKey key = KEYS.get(alias);
			return key != null ? new KeyStore.SecretKeyEntry(key) : null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			// No creation date is kept, while the Android keystore reports when each entry was
			// made.
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			KEYS.put(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize()
		{
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}
	}

	public static final class AesGenerator extends KeyGeneratorSpi
	{
		private String alias;

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			if (!(params instanceof KeyGenParameterSpec))
			{
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
			}
			alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random)
		{
			throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			try
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
				// Always 256 bits, whatever size, purposes or modes the spec names; the Android
				// keystore honours the spec and enforces its purposes on every use.
				generator.init(256);
				// A plain SunJCE key whose bytes can be read, unlike Android keystore keys, whose
				// material never leaves the keystore.
				SecretKey key = generator.generateKey();
				KEYS.put(alias, key);
				return key;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
