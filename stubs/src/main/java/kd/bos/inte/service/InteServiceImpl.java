// Stand-in of the host platform class kd.bos.inte.service.InteServiceImpl, written from this project's callers.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;

/** Every language the platform knows is enabled; users keep the default formats. */
public class InteServiceImpl implements IInteService {
    @Override
    public List<EnabledLang> getEnabledLang() {
        List<EnabledLang> result = new ArrayList<>();
        for (Lang l : Lang.values()) {
            result.add(new EnabledLang(l.name()));
        }
        return result;
    }

    public String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
