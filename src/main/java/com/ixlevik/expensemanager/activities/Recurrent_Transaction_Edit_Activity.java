package com.ixlevik.expensemanager.activities;

/**
 * Edits or deletes the recurring rule given as RECURRENT_TRANSACTION_ID. The add screen handles
 * that extra, so this class only gives the rule editor its own name.
 */
public class Recurrent_Transaction_Edit_Activity extends Add_Transaction_Activity {
}
