/*
 * Holds a label and a value as a string, a date or a map, alongside an int type field and three
 * type constants.
 */
package com.quasavo.excelcontacts;

import java.util.Date;
import java.util.Map;

public class LabelValueObject {
    public static final int VALUETYPE_STRING = 1;
    public static final int VALUETYPE_DATE = 2;
    public static final int VALUETYPE_DICTIONARY = 3;

    String label = null;
    String value = null;
    Date valueDate = null;
    int valueType;
    Map<String, Object> valueDictionary = null;
}
