/*
 * Saves three demo-person rows in one call through HRBaseServiceHelper. It then queries the
 * enabled rows with a salary above 5000, sorted by number, and prints each one's number, name and
 * salary.
 */
package kd.hr.hbp.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Does the host's part for the generic entity access job: the entity definition comes from
 * metadata/hbp_demoperson.json, rows are saved through HRBaseServiceHelper and read back with a QFilter.
 */
public class EntityAccessExample {

    public static void main(String[] args) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_demoperson");
        // Each entry holds the number, name, enable flag and salary, all as text.
        String[][] people = {{"P001", "Ann", "1", "6200"}, {"P002", "Bob", "1", "4800"}, {"P003", "Cid", "0", "7100"}};
        DynamicObject[] rows = new DynamicObject[people.length];
        for (int i = 0; i < people.length; i++) {
            rows[i] = helper.generateEmptyDynamicObject();
            rows[i].set("number", people[i][0]);
            rows[i].set("name", people[i][1]);
            rows[i].set("enable", people[i][2]);
            // The salary is parsed to BigDecimal so the query compares it as a decimal.
            rows[i].set("salary", new BigDecimal(people[i][3]));
        }
        helper.save(rows);
        System.out.println("saved " + rows.length + " people");

        // Ann (1, 6200) passes, Bob fails on salary (4800) and Cid fails on enable (0), so only
        // P001 matches unless earlier runs left rows behind.
        QFilter filter = new QFilter("enable", QCP.equals, "1").and(new QFilter("salary", QCP.large_than, new BigDecimal("5000")));
        // Only three fields are loaded, ordered by number.
        DynamicObject[] found = helper.query("number,name,salary", new QFilter[] {filter}, "number");
        System.out.println("enabled people earning over 5000: " + found.length);
        for (DynamicObject person : found) {
            System.out.println(person.getString("number") + " " + person.getString("name") + " " + person.getBigDecimal("salary"));
        }
    }
}
