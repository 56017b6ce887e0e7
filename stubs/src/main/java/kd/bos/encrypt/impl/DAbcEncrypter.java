// Stand-in of the host platform class kd.bos.encrypt.impl.DAbcEncrypter, written from this project's callers.
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.encrypt.Encrypter;

/** A reversible encoding of settings such as passwords: "{enc}" followed by Base64. Text without the mark is plain. */
public final class DAbcEncrypter implements Encrypter {
    private static final String MARK = "{enc}";
    private static final DAbcEncrypter INSTANCE = new DAbcEncrypter();

    public static DAbcEncrypter getInstance() {
        return INSTANCE;
    }

    @Override
    public String encode(String plain) {
        return plain == null ? null : MARK + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }

    @Override
    public boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }
}
