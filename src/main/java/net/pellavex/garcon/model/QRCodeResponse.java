/*
 * Holds a message, a table number, and ids for the table, table session, valid session and branch.
 */
package net.pellavex.garcon.model;

public class QRCodeResponse {
    public String message;
    public int table_number;
    public long table_id;
    public long tablesession;
    public long valid_session_pk;
    public long branch_id;
}
