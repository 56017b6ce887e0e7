// Stand-in of the host platform class kd.bos.encrypt.EncrypterFactory, written from this project's callers.
package kd.bos.encrypt;

import kd.bos.encrypt.impl.DAbcEncrypter;

public final class EncrypterFactory {
    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return DAbcEncrypter.getInstance();
    }
}
