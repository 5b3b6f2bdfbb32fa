/*
 * Static helpers for the servlet: they read the Jira base URL and database vendor through
 * ComponentAccessor, turn request strings into numbers with a caller-given fallback, screen out
 * placeholder strings, and cut a list into fixed-size chunks. The parse checks try the matching
 * valueOf and treat any exception as "not a number". The converters call those checks first, so
 * bad input yields the default instead of an exception.
 */
package com.valnovia.jira.jax.servlet.utilities;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.database.DatabaseAccessor;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.ArrayList;
import java.util.List;

public class Utilities {


    public static String getBaseUrl() {

        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }


    public static String getDatabaseName() {

        DatabaseAccessor databaseAccessor = ComponentAccessor.getComponent(DatabaseAccessor.class);
        // Returns the vendor enum's constant name, or the fixed "MY_SQL" when no DatabaseAccessor
        // component is registered.
        return databaseAccessor != null ? databaseAccessor.getDatabaseVendor().name() : "MY_SQL";
    }


    /**
     * For example "42" gives 42, while "4.2", "abc" or null fail isInteger and the default comes
     * back unchanged.
     */
    public static int toInteger(String value, int defaultValue) {

        try {

            if (isInteger(value)) {
                defaultValue = Integer.valueOf(value);

            }

        } catch (Exception e) {


        }

        return defaultValue;
    }


    public static double toDouble(String value, double defaultValue) {

        try {

            // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", so these pass
            // isDouble and convert instead of falling back.
            if (isDouble(value)) {
                defaultValue = Double.valueOf(value);

            }

        } catch (Exception e) {


        }

        return defaultValue;
    }


    public static int toLong(String value, int defaultValue) {

        try {

            if (isLong(value)) {
                defaultValue = Integer.valueOf(value);

            }

        } catch (Exception e) {


        }

        return defaultValue;
    }

    /**
     * Validity is decided by attempting the parse: Integer.valueOf throws NumberFormatException
     * for null, empty or out-of-range text such as "3000000000", and any exception means false.
     */
    public static boolean isInteger(String value) {

        boolean isInteger = true;

        try {

            Integer.valueOf(value);

        } catch (Exception e) {
            isInteger = false;
        }

        return isInteger;

    }

    public static boolean isLong(String value) {

        boolean isLong = true;

        try {

            Long.valueOf(value);

        } catch (Exception e) {
            isLong = false;
        }

        return isLong;

    }


    public static boolean isFloat(String value) {

        boolean isFloat = true;

        try {

            Float.valueOf(value);

        } catch (Exception e) {
            isFloat = false;
        }

        return isFloat;

    }

    public static boolean isDouble(String value) {

        boolean isDouble = true;

        try {

            Double.valueOf(value);

        } catch (Exception e) {
            isDouble = false;
        }

        return isDouble;

    }

    public static boolean isStringValid(String value) {


        boolean isStringValid = false;

        try {

            // Rejects null, empty, and the texts "undefined", "null" and "NaN" in any letter case,
            // so "NULL" is invalid while " " is valid.
            if (value != null && !value.isEmpty() && !value.equalsIgnoreCase("undefined") &&
                    !value.equalsIgnoreCase("null") && !value.equalsIgnoreCase("NaN") && value.length() > 0) {

                isStringValid = true;
            }

        } catch (Exception e) {

            isStringValid = false;
        }


        return isStringValid;

    }


    /**
     * Consumes dataList, so the caller's list ends up empty. Each pass takes the first chunkSize
     * items, or all that remain, so 5 items with chunkSize 2 give chunks of 2, 2 and 1. The source
     * must allow removal; if a step throws, the exception is logged and the chunks made so far are
     * returned.
     */
    public static <O> List<List<O>> splitIntoChunks(List<O> dataList, int chunkSize) {

        List<List<O>> chunksList = new ArrayList<>();

        try {

            if (dataList != null) {

                while (!dataList.isEmpty()) {

                    List<O> chunkList = null;

                    if (dataList.size() < chunkSize) {
                        chunkList = dataList.subList(0, dataList.size());

                    } else {
                        chunkList = dataList.subList(0, chunkSize);
                    }

                    // The copy is needed because chunkList is a view on dataList, and clearing
                    // that view would otherwise also empty the chunk stored in the result.
                    List<O> clonedChunkList = new ArrayList<>(chunkList);

                    // removes exactly the leading range from the backing list
                    chunkList.clear();

                    chunksList.add(clonedChunkList);

                    chunkList = null;

                }
            }

        } catch (Exception e) {

            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return chunksList;
    }


}
