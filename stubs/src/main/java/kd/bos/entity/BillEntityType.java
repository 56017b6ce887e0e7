// Stand-in of the host platform class kd.bos.entity.BillEntityType, written from this project's callers.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private String billNo = "billno";
    private String billStatus = "billstatus";

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }
}
