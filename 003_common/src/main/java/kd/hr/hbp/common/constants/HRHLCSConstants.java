/*
 * Collects lowercase string keys for the fields of a personnel entry record, such as name, number,
 * organization, position, probation dates and contact details. Callers share one spelling of each
 * key instead of repeating literals.
 */
package kd.hr.hbp.common.constants;

public interface HRHLCSConstants {
    String ORG = "org";
    /**
     * The value is "entrybill", with no id suffix, even though the constant name ends in ID.
     */
    String ENTRYBILLID = "entrybill";
    String PERSONNAME = "personname";
    String PERSONNUMBER = "personnumber";
    String JOB = "job";
    String POSITION = "position";
    String ADMINORG = "adminorg";
    String PREENTRYDATE = "preentrydate";
    /**
     * ISPROBATION, PROBATIONPERIOD, PROBATIONSTARTDATE, PROBATIONENDDATE and PERPROBATIONTIME are
     * five distinct keys, so setting one value leaves the others untouched.
     */
    String ISPROBATION = "isprobation";
    String PROBATIONPERIOD = "probationperiod";
    String PHONENUMBER = "phonenumber";
    String EMAIL = "email";
    String JOBADDRESS = "jobaddress";
    String HOMEADDRESS = "homeaddress";
    String HOMEPOSTCODE = "homepostcode";
    String CREDENTIALSTYPE = "credentialstype";
    String CARDNUMBER = "cardnumber";
    String PROBATIONSTARTDATE = "probationstartdate";
    String PROBATIONENDDATE = "probationenddate";
    String ISENTRY = "isentry";
    String ENTERPRISE = "enterprise";
    String COMPANY = "company";
    String LABORRELTYPE = "laborreltype";
    String LABORRELSTATUS = "laborrelstatus";
    String PERSON = "person";
    String HEADSCULPTURE = "headsculpture";
    String JOBLEVEL = "joblevel";
    String JOBGRADE = "jobgrade";
    String WORKPLACE = "workplace";
    String HRBU = "hrbu";
    String AFFILIATEADMINORG = "affiliateadminorg";
    String EMPGROUP = "empgroup";
    /**
     * ERMANFILEID and ERMANFILEVID differ only by the letter V, so mixing them up still yields a
     * valid-looking key for a different field.
     */
    String ERMANFILEID = "ermanfileid";
    String ERMANFILEVID = "ermanfilevid";
    String DEPENDENCY = "dependency";
    String DEPENDENCYTYPE = "dependencytype";
    String PERPROBATIONTIME = "perprobationtime";
}
