/*
 * Holds a network SSID stored without surrounding double quotes, so a quoted Home becomes Home;
 * toString gives an empty string for null.
 */
package com.quasavo.excelcontacts;

public class NetWorkObject {
    private String mSSID;

    void setSSID(String SSID){
        if(SSID == null){
            mSSID = null;
        }else{
            if(SSID.startsWith("\"") && SSID.endsWith("\"")){
                mSSID = SSID.substring(1, SSID.length()-1);
            }else{
                mSSID = SSID;
            }
        }
    }
    String getSSID(){
        return mSSID;
    }

    public String toString(){
        if(mSSID==null){
            return "";
        }
        return mSSID;
    }
}
