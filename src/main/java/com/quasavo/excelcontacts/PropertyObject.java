/*
 * Holds a property's numeric id, name, sequence and custom label; the constructor sets all but the
 * label, which stays null.
 */
package com.quasavo.excelcontacts;

public class PropertyObject {
    int propertyNameID;
    String propertyName;
    String customLabel;
    int propertySeq;
    public PropertyObject(int propertyID, String propertyName, int seq){
        propertyNameID = propertyID;
        this.propertyName = propertyName;
        propertySeq = seq;
    }
}
