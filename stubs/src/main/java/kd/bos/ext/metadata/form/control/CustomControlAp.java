// Stand-in of the host platform class kd.bos.ext.metadata.form.control.CustomControlAp, written from this project's callers.
package kd.bos.ext.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.CtlSchemaInfo;
import kd.bos.metadata.form.ControlAp;

/** The design-time description of a custom control: the common appearance plus its schema and config items. */
public class CustomControlAp extends ControlAp<CustomControlAp> {
    private CtlSchemaInfo ctlSchemaInfo;
    private List<Map<String, String>> configItems = new ArrayList<>();

    public CtlSchemaInfo getCtlSchemaInfo() {
        return ctlSchemaInfo;
    }

    public void setCtlSchemaInfo(CtlSchemaInfo ctlSchemaInfo) {
        this.ctlSchemaInfo = ctlSchemaInfo;
        set("ctlSchemaInfo", ctlSchemaInfo);
    }

    public List<Map<String, String>> getConfigItems() {
        return configItems;
    }

    public void setConfigItems(List<Map<String, String>> configItems) {
        this.configItems = configItems;
        set("configItems", configItems);
    }
}
