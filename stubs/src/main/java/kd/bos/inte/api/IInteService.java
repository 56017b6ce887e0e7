// Stand-in of the host platform class kd.bos.inte.api.IInteService, written from this project's callers.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getEnabledLang();
}
