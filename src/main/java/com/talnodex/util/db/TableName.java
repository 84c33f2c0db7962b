/*
 * Holds SQLite table names as string constants, so code elsewhere can refer to each table by one
 * shared spelling.
 */
package com.talnodex.util.db;

public class TableName {


    public final static String TABLE_CUSTOMER = "v30_md_customer";

    public final static String TABLE_WORK_INFO = "work_info";

    public final static String TABLE_CUSTOMER_VISIT = "v30_visitinfo_history";

    public final static String TABLE_PROMOTION_EXECUTE = "ixnofen_proexecute_tb";

    public final static String TABLE_DIC = "v30_md_ent_dictionary";

    public final static String TABLE_CUSTOMER_VISIT_INFO = "v30_visit_info";

    public final static String TABLE_CONTACTS = "v30_md_contacts";

    public final static String TABLE_VISITPLAN = "v30_visitplan_tb";

    /**
     * Has the same value as TABLE_VISITPLAN, so both constants name the same table.
     */
    public final static String TABLE_WORKPLAN = "v30_visitplan_tb";

    public final static String TABLE_ROUTE = "ixnofen_route";

    public final static String TABLE_ACCOMPANY_ORG = "v40_accompany_org";

    public final static String TABLE_PHOTO_IMAGE = "ixnofen_photoMessage_tb";
    public final static String TABLE_PHOTO_IMAGE_DL = "ixnofen_photoMessage_tb_dl";

}
