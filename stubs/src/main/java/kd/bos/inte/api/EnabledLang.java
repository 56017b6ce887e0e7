// Stand-in of the host platform class kd.bos.inte.api.EnabledLang, written from this project's callers.
package kd.bos.inte.api;

public class EnabledLang {
    private final String number;

    public EnabledLang(String number) {
        this.number = number;
    }

    /** The language's code, e.g. "zh_CN". */
    public String getNumber() {
        return number;
    }
}
