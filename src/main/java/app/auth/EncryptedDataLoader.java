/*
 * Configures a Data subclass with a fixed command name, schema version 2, and a cipher provider
 * that is built once per instance and then reused.
 */
package app.auth;

import android.content.Context;

import app.ui2.BaseVault;
import app.ui2.Data;
import app.ui2.RandomBytes;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

public class EncryptedDataLoader extends Data {
    private Data.Vault cipherProvider;

    public EncryptedDataLoader(Context context) {
        super(context);
    }

    @Override
    protected String getCommandName() {
        return "ccmdQuaridor";
    }

    @Override
    protected int getSchemaVersion() {
        return 2;
    }

    @Override
    protected Data.Vault createCipherProvider() {
        // Only the first call builds the provider; later calls return the same instance, so key
        // setup happens once per loader.
        if (this.cipherProvider == null) {
            this.cipherProvider = new BaseVault(new RandomBytes(), "REPLACE_WITH_VAULT_SECRET") {
                @Override
                protected SecretKey deriveSecretKey() throws NoSuchAlgorithmException {
                    // The key is hashed from this vault's getSalt() joined with loadSalt(true),
                    // together with its namespace and secret.
                    return BaseVault.KeyUtil.hashKey(
                            KeyUtil.concat(
                                    getSalt(),
                                    loadSalt(true)),
                            this.namespace,
                            this.secret);
                }
            };
        }
        return this.cipherProvider;
    }
}
