/*
 * Pairs an int array of indexes with an updated count.
 */
package com.quasavo.excelcontacts;

public class KeyIndexesObject {
    int [] indexes;
    int updatedCount;
}
