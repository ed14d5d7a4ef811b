/* Stand-in for the Kingdee Cosmic platform: a bill entity type; its bill number field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
