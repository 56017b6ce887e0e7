// Stand-in of the host platform class kd.bos.formula.excel.MapExecuteContext, written from this project's callers.
package kd.bos.formula.excel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Variables by name and the user functions a formula may call. */
public class MapExecuteContext {

    private final Map<String, Object> variables;
    private final Map<String, UDFunction> functions = new HashMap<>();

    public MapExecuteContext() {
        this(new HashMap<>());
    }

    public MapExecuteContext(Map<String, Object> variables) {
        this.variables = variables;
    }

    public void addUDFunction(UDFunction function) {
        functions.put(function.getName().toUpperCase(Locale.ROOT), function);
    }

    UDFunction getUDFunction(String name) {
        return functions.get(name.toUpperCase(Locale.ROOT));
    }

    Object getVariable(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("Unknown name in formula: " + name);
        }
        return variables.get(name);
    }
}
