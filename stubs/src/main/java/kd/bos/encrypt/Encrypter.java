// Stand-in of the host platform class kd.bos.encrypt.Encrypter, written from this project's callers.
package kd.bos.encrypt;

public interface Encrypter {
    String encode(String plain);

    String decode(String text);

    boolean isEncrypted(String text);
}
