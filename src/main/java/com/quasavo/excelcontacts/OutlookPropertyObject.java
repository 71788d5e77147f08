/*
 * Holds the vocabulary for naming contact fields as spreadsheet column headers: a fixed set of 50
 * field indices, their English header texts, and the same 50 headers in nine more languages, keyed
 * by language tag. The OUTLOOK_ integer constants are the shared coordinate system. The
 * constructor fills outlookProperties so that position i holds the English header for constant i,
 * and every table in nativeOutlookProperties keeps that same order. So a caller that finds a
 * header string in any table can take its position as the field index, then read that field's
 * label in another language at the same position. A separate OUTLOOKCSV_ numbering describes a
 * 56-column layout with its own order and is not tied to the arrays built here.
 */
package com.quasavo.excelcontacts;

import java.util.HashMap;
import java.util.Map;

/**
 * All three instance fields are public and non-final, so callers read the arrays directly, and a
 * change one caller makes is seen by every other user of the same instance.
 */
public class OutlookPropertyObject {

    // Outlook
    public final static int OUTLOOK_CATEGORIES = 0;
    /**
     * The OUTLOOK_ values run from 0 (categories, just above) to 49 with no gaps. They are grouped
     * as names, organisation, three address blocks of seven fields each, phones and faxes, dates,
     * and then e-mail, notes and web page. Each value is both the index into outlookProperties and
     * the index into every language table.
     */
    public final static int OUTLOOK_TITLE = 1;
    public final static int OUTLOOK_FIRSTNAME = 2;
    public final static int OUTLOOK_MIDDLENAME = 3;
    public final static int OUTLOOK_LASTNAME = 4;
    public final static int OUTLOOK_SUFFIX = 5;

    public final static int OUTLOOK_COMPANY = 6;
    public final static int OUTLOOK_DEPARTMENT = 7;
    public final static int OUTLOOK_JOBTITLE = 8;

    /**
     * Each address block has the same internal layout: three street lines, city, state, postal
     * code, country. The home block is therefore the business block shifted by 7, and the other
     * block is shifted by 14; for example, business city 12 plus 7 gives home city 19, and plus 14
     * gives other city 26.
     */
    public final static int OUTLOOK_BUSINESSSTREET = 9;
    public final static int OUTLOOK_BUSINESSSTREET2 = 10;
    public final static int OUTLOOK_BUSINESSSTREET3 = 11;
    public final static int OUTLOOK_BUSINESSCITY = 12;
    public final static int OUTLOOK_BUSINESSSTATE = 13;
    public final static int OUTLOOK_BUSINESSPOSTALCODE = 14;
    public final static int OUTLOOK_BUSINESSCOUNTRYREGION = 15;

    public final static int OUTLOOK_HOMESTREET = 16;
    public final static int OUTLOOK_HOMESTREET2 = 17;
    public final static int OUTLOOK_HOMESTREET3 = 18;
    public final static int OUTLOOK_HOMECITY = 19;
    public final static int OUTLOOK_HOMESTATE = 20;
    public final static int OUTLOOK_HOMEPOSTALCODE = 21;
    public final static int OUTLOOK_HOMECOUNTRYREGION = 22;

    public final static int OUTLOOK_OTHERSTREET = 23;
    public final static int OUTLOOK_OTHERSTREET2 = 24;
    public final static int OUTLOOK_OTHERSTREET3 = 25;
    public final static int OUTLOOK_OTHERCITY = 26;
    public final static int OUTLOOK_OTHERSTATE = 27;
    public final static int OUTLOOK_OTHERPOSTALCODE = 28;
    public final static int OUTLOOK_OTHERCOUNTRYREGION = 29;

    /**
     * Thirteen phone and fax fields fill 30 to 42. The CSV numbering further down interleaves the
     * same kinds of phone with extra ones, so positions differ between the two sets: mobile phone
     * is 38 here but 37 there.
     */
    public final static int OUTLOOK_BUSINESSFAX = 30;
    public final static int OUTLOOK_BUSINESSPHONE = 31;
    public final static int OUTLOOK_BUSINESSPHONE2 = 32;
    public final static int OUTLOOK_CARPHONE = 33;
    public final static int OUTLOOK_COMPANYMAINPHONE = 34;
    public final static int OUTLOOK_HOMEFAX = 35;
    public final static int OUTLOOK_HOMEPHONE = 36;
    public final static int OUTLOOK_HOMEPHONE2 = 37;
    public final static int OUTLOOK_MOBILEPHONE = 38;
    public final static int OUTLOOK_OTHERFAX = 39;
    public final static int OUTLOOK_OTHERPHONE = 40;
    public final static int OUTLOOK_PRIMARYPHONE = 41;
    public final static int OUTLOOK_PAGER = 42;

    public final static int OUTLOOK_ANNIVERSARY = 43;
    public final static int OUTLOOK_BIRTHDAY = 44;

    /**
     * The block ends at 49, which is why the constructor sizes its arrays to 50. Adding a field
     * means adding a constant, a header string, an array slot and a label in each language table,
     * all at the same index.
     */
    public final static int OUTLOOK_EMAILADDRESS = 45;
    public final static int OUTLOOK_EMAIL2ADDRESS = 46;
    public final static int OUTLOOK_EMAIL3ADDRESS = 47;
    public final static int OUTLOOK_NOTES = 48;
    public final static int OUTLOOK_WEBPAGE = 49;

    /**
     * The PROPERTY_OUTLOOK_ strings are the English header texts, declared in the same order as
     * the integer constants. The constructor stores each one at the index of its matching
     * constant, and that array also serves as the "en" language table.
     */
    public static final String PROPERTY_OUTLOOK_CATEGORIES = "Categories";
    public static final String PROPERTY_OUTLOOK_TITLE = "Title";
    public static final String PROPERTY_OUTLOOK_FIRSTNAME = "First Name";
    public static final String PROPERTY_OUTLOOK_MIDDLENAME = "Middle Name";
    public static final String PROPERTY_OUTLOOK_LASTNAME = "Last Name";
    public static final String PROPERTY_OUTLOOK_SUFFIX = "Suffix";

    public static final String PROPERTY_OUTLOOK_COMPANY = "Company";
    public static final String PROPERTY_OUTLOOK_DEPARTMENT = "Department";
    public static final String PROPERTY_OUTLOOK_JOBTITLE = "JobTitle";

    public static final String PROPERTY_OUTLOOK_BUSINESSSTREET = "Business Street";
    public static final String PROPERTY_OUTLOOK_BUSINESSSTREET2 = "Business Street 2";
    public static final String PROPERTY_OUTLOOK_BUSINESSSTREET3 = "Business Street 3";
    public static final String PROPERTY_OUTLOOK_BUSINESSCITY = "Business City";
    public static final String PROPERTY_OUTLOOK_BUSINESSSTATE = "Business State";
    public static final String PROPERTY_OUTLOOK_BUSINESSPOSTALCODE = "Business PostalCode";
    public static final String PROPERTY_OUTLOOK_BUSINESSCOUNTRYREGION = "Business Country";

    public static final String PROPERTY_OUTLOOK_HOMESTREET = "Home Street";
    public static final String PROPERTY_OUTLOOK_HOMESTREET2 = "Home Street 2";
    public static final String PROPERTY_OUTLOOK_HOMESTREET3 = "Home Street 3";
    public static final String PROPERTY_OUTLOOK_HOMECITY = "Home City";
    public static final String PROPERTY_OUTLOOK_HOMESTATE = "Home State";
    public static final String PROPERTY_OUTLOOK_HOMEPOSTALCODE = "Home PostalCode";
    public static final String PROPERTY_OUTLOOK_HOMECOUNTRYREGION = "Home Country";

    public static final String PROPERTY_OUTLOOK_OTHERSTREET = "Other Street";
    public static final String PROPERTY_OUTLOOK_OTHERSTREET2 = "Other Street 2";
    public static final String PROPERTY_OUTLOOK_OTHERSTREET3 = "Other Street 3";
    public static final String PROPERTY_OUTLOOK_OTHERCITY = "Other City";
    public static final String PROPERTY_OUTLOOK_OTHERSTATE = "Other State";
    public static final String PROPERTY_OUTLOOK_OTHERPOSTALCODE = "Other PostalCode";
    public static final String PROPERTY_OUTLOOK_OTHERCOUNTRYREGION = "Other Country";

    public static final String PROPERTY_OUTLOOK_BUSINESSFAX = "Business Fax";
    public static final String PROPERTY_OUTLOOK_BUSINESSPHONE = "Business Phone";
    public static final String PROPERTY_OUTLOOK_BUSINESSPHONE2 = "Business Phone 2";
    public static final String PROPERTY_OUTLOOK_CARPHONE = "Car Phone";
    public static final String PROPERTY_OUTLOOK_COMPANYMAINPHONE = "Company Main Phone";
    public static final String PROPERTY_OUTLOOK_HOMEFAX = "Home Fax";
    public static final String PROPERTY_OUTLOOK_HOMEPHONE = "Home Phone";
    public static final String PROPERTY_OUTLOOK_HOMEPHONE2 = "Home Phone 2";
    public static final String PROPERTY_OUTLOOK_MOBILEPHONE = "Mobile Phone";
    public static final String PROPERTY_OUTLOOK_OTHERFAX = "Other Fax";
    public static final String PROPERTY_OUTLOOK_OTHERPHONE = "Other Phone";
    public static final String PROPERTY_OUTLOOK_PRIMARYPHONE = "Primary Phone";
    public static final String PROPERTY_OUTLOOK_PAGER = "Pager";

    public static final String PROPERTY_OUTLOOK_ANNIVERSARY = "Anniversary";
    public static final String PROPERTY_OUTLOOK_BIRTHDAY = "Birthday";

    /**
     * The three e-mail headers differ only by the digit in the middle, so the header with no digit
     * is the first address, at index 45.
     */
    public static final String PROPERTY_OUTLOOK_EMAILADDRESS = "E-mail Address";
    public static final String PROPERTY_OUTLOOK_EMAIL2ADDRESS = "E-mail 2 Address";
    public static final String PROPERTY_OUTLOOK_EMAIL3ADDRESS = "E-mail 3 Address";
    public static final String PROPERTY_OUTLOOK_NOTES = "Notes";
    public static final String PROPERTY_OUTLOOK_WEBPAGE = "Web Page";




    //Outlook.CSV
    public final static int OUTLOOKCSV_TITLE = 0;
    /**
     * The OUTLOOKCSV_ values number 56 columns, 0 to 55, in a different order from the OUTLOOK_
     * set: there is no categories column, title is 0, home address comes before business, and each
     * address has a single street. Converting between the layouts has to pair constants by
     * meaning, e.g. home street is OUTLOOK_HOMESTREET 16 but OUTLOOKCSV_HOME_STREET 7.
     */
    public final static int OUTLOOKCSV_FIRST_NAME = 1;
    public final static int OUTLOOKCSV_MIDDLE_NAME = 2;
    public final static int OUTLOOKCSV_LAST_NAME = 3;
    public final static int OUTLOOKCSV_SUFFIX = 4;
    /**
     * Some columns have no OUTLOOK_ counterpart and so no slot in the 50-entry tables: these two
     * YOMI name columns, office location, assistant's phone, callback, ISDN, radio phone, TTY/TDD,
     * telex, the e-mail type columns and spouse.
     */
    public final static int OUTLOOKCSV_GIVEN_NAME_YOMI = 5;
    public final static int OUTLOOKCSV_FAMILY_NAME_YOMI = 6;

    public final static int OUTLOOKCSV_HOME_STREET = 7;
    public final static int OUTLOOKCSV_HOME_CITY = 8;
    public final static int OUTLOOKCSV_HOME_STATE = 9;
    public final static int OUTLOOKCSV_HOME_POSTALCODE = 10;
    public final static int OUTLOOKCSV_HOME_COUNTRY = 11;

    public final static int OUTLOOKCSV_COMPANY = 12;
    public final static int OUTLOOKCSV_DEPARTMENT = 13;
    public final static int OUTLOOKCSV_JOBTITLE = 14;
    public final static int OUTLOOKCSV_OFFICE_LOCATION = 15;
    public final static int OUTLOOKCSV_BUSINESS_STREET = 16;
    public final static int OUTLOOKCSV_BUSINESS_CITY = 17;
    public final static int OUTLOOKCSV_BUSINESS_STATE = 18;
    public final static int OUTLOOKCSV_BUSINESS_POSTALCODE = 19;
    public final static int OUTLOOKCSV_BUSINESS_COUNTRY = 20;

    public final static int OUTLOOKCSV_OTHER_STREET = 21;
    public final static int OUTLOOKCSV_OTHER_CITY = 22;
    public final static int OUTLOOKCSV_OTHER_STATE = 23;
    public final static int OUTLOOKCSV_OTHER_POSTALCODE = 24;
    public final static int OUTLOOKCSV_OTHER_COUNTRY = 25;

    public final static int OUTLOOKCSV_ASSISTANTS_PHONE = 26;
    public final static int OUTLOOKCSV_BUSINESS_FAX = 27;
    public final static int OUTLOOKCSV_BUSINESS_PHONE = 28;
    public final static int OUTLOOKCSV_BUSINESS_PHONE2 = 29;
    public final static int OUTLOOKCSV_CALLBACK = 30;
    public final static int OUTLOOKCSV_CARPHONE = 31;
    public final static int OUTLOOKCSV_COMPANY_MAINPHONE = 32;
    public final static int OUTLOOKCSV_HOMEFAX = 33;
    public final static int OUTLOOKCSV_HOMEPHONE = 34;
    public final static int OUTLOOKCSV_HOMEPHONE2 = 35;
    public final static int OUTLOOKCSV_ISDN = 36;
    public final static int OUTLOOKCSV_MOBILEPHONE = 37;
    public final static int OUTLOOKCSV_OTHERFAX = 38;
    public final static int OUTLOOKCSV_OTHERPHONE = 39;
    public final static int OUTLOOKCSV_PAGER = 40;
    public final static int OUTLOOKCSV_PRIMARYPHONE = 41;
    public final static int OUTLOOKCSV_RADIOPHONE = 42;
    public final static int OUTLOOKCSV_TTYTDD_Phone = 43;
    public final static int OUTLOOKCSV_TELEX = 44;

    public final static int OUTLOOKCSV_ANNIVERSARY = 45;
    public final static int OUTLOOKCSV_BIRTHDAY = 46;

    /**
     * Each e-mail address column is followed by its type column, so addresses sit at 47, 49 and 51
     * and types at 48, 50 and 52. In the OUTLOOK_ set the three addresses are consecutive, 45 to
     * 47.
     */
    public final static int OUTLOOKCSV_EMAILADDRESS = 47;
    public final static int OUTLOOKCSV_EMAILTYPE = 48;
    public final static int OUTLOOKCSV_EMAIL2ADDRESS = 49;
    public final static int OUTLOOKCSV_EMAIL2TYPE = 50;
    public final static int OUTLOOKCSV_EMAIL3ADDRESS = 51;
    public final static int OUTLOOKCSV_EMAIL3TYPE = 52;
    public final static int OUTLOOKCSV_NOTES = 53;
    public final static int OUTLOOKCSV_SPOUSE = 54;
    public final static int OUTLOOKCSV_WEBPAGE = 55;

    /**
     * Allocated with 50 slots, one per OUTLOOK_ index; the constructor leaves every slot at Java's
     * default of 0.
     */
    public int[] outlookPropertyID ;

    /**
     * English header per OUTLOOK_ index. After construction this same array object is the value
     * stored under "en", so writing an element here also changes what the "en" lookup returns.
     */
    public String[] outlookProperties;


    /**
     * Maps a language tag to a String[] of 50 headers in OUTLOOK_ order. Because the value type is
     * Object, callers must cast each value to String[], and get returns null for a tag not in the
     * map. HashMap gives no iteration order, so a search over all ten tables visits languages in
     * an unspecified order.
     */
    public Map<String, Object> nativeOutlookProperties;
    /**
     * Builds the English array first, then the map, then the language entries. The constructor
     * takes no parameters, and each call allocates fresh arrays and a fresh map.
     */
    public  OutlookPropertyObject(){
        // Both arrays have length 50 to cover OUTLOOK_ indices 0 to 49; reading or writing index
        // 50 or above throws ArrayIndexOutOfBoundsException.
        outlookPropertyID = new int[50];
        outlookProperties = new String[50];
        // Each slot receives the header whose constant has the same value. For example, slot 12
        // holds the business city header because OUTLOOK_BUSINESSCITY is 12, so edits must keep
        // each slot paired with its constant.
        outlookProperties[0] = PROPERTY_OUTLOOK_CATEGORIES;
        outlookProperties[1] = PROPERTY_OUTLOOK_TITLE;
        outlookProperties[2] = PROPERTY_OUTLOOK_FIRSTNAME;
        outlookProperties[3] = PROPERTY_OUTLOOK_MIDDLENAME;
        outlookProperties[4] = PROPERTY_OUTLOOK_LASTNAME;
        outlookProperties[5] = PROPERTY_OUTLOOK_SUFFIX;
        outlookProperties[6] = PROPERTY_OUTLOOK_COMPANY;
        outlookProperties[7] = PROPERTY_OUTLOOK_DEPARTMENT;
        outlookProperties[8] = PROPERTY_OUTLOOK_JOBTITLE;
        outlookProperties[9] = PROPERTY_OUTLOOK_BUSINESSSTREET;
        outlookProperties[10] = PROPERTY_OUTLOOK_BUSINESSSTREET2;
        outlookProperties[11] = PROPERTY_OUTLOOK_BUSINESSSTREET3;
        outlookProperties[12] = PROPERTY_OUTLOOK_BUSINESSCITY;
        outlookProperties[13] = PROPERTY_OUTLOOK_BUSINESSSTATE;
        outlookProperties[14] = PROPERTY_OUTLOOK_BUSINESSPOSTALCODE;
        outlookProperties[15] = PROPERTY_OUTLOOK_BUSINESSCOUNTRYREGION;
        outlookProperties[16] = PROPERTY_OUTLOOK_HOMESTREET;
        outlookProperties[17] = PROPERTY_OUTLOOK_HOMESTREET2;
        outlookProperties[18] = PROPERTY_OUTLOOK_HOMESTREET3;
        outlookProperties[19] = PROPERTY_OUTLOOK_HOMECITY;
        outlookProperties[20] = PROPERTY_OUTLOOK_HOMESTATE;
        outlookProperties[21] = PROPERTY_OUTLOOK_HOMEPOSTALCODE;
        outlookProperties[22] = PROPERTY_OUTLOOK_HOMECOUNTRYREGION;
        outlookProperties[23] = PROPERTY_OUTLOOK_OTHERSTREET;
        outlookProperties[24] = PROPERTY_OUTLOOK_OTHERSTREET2;
        outlookProperties[25] = PROPERTY_OUTLOOK_OTHERSTREET3;
        outlookProperties[26] = PROPERTY_OUTLOOK_OTHERCITY;
        outlookProperties[27] = PROPERTY_OUTLOOK_OTHERSTATE;
        outlookProperties[28] = PROPERTY_OUTLOOK_OTHERPOSTALCODE;
        outlookProperties[29] = PROPERTY_OUTLOOK_OTHERCOUNTRYREGION;
        outlookProperties[30] = PROPERTY_OUTLOOK_BUSINESSFAX;
        outlookProperties[31] = PROPERTY_OUTLOOK_BUSINESSPHONE;
        outlookProperties[32] = PROPERTY_OUTLOOK_BUSINESSPHONE2;
        outlookProperties[33] = PROPERTY_OUTLOOK_CARPHONE;
        outlookProperties[34] = PROPERTY_OUTLOOK_COMPANYMAINPHONE;
        outlookProperties[35] = PROPERTY_OUTLOOK_HOMEFAX;
        outlookProperties[36] = PROPERTY_OUTLOOK_HOMEPHONE;
        outlookProperties[37] = PROPERTY_OUTLOOK_HOMEPHONE2;
        outlookProperties[38] = PROPERTY_OUTLOOK_MOBILEPHONE;
        outlookProperties[39] = PROPERTY_OUTLOOK_OTHERFAX;
        outlookProperties[40] = PROPERTY_OUTLOOK_OTHERPHONE;
        outlookProperties[41] = PROPERTY_OUTLOOK_PRIMARYPHONE;
        outlookProperties[42] = PROPERTY_OUTLOOK_PAGER;
        outlookProperties[43] = PROPERTY_OUTLOOK_ANNIVERSARY;
        outlookProperties[44] = PROPERTY_OUTLOOK_BIRTHDAY;
        outlookProperties[45] = PROPERTY_OUTLOOK_EMAILADDRESS;
        outlookProperties[46] = PROPERTY_OUTLOOK_EMAIL2ADDRESS;
        outlookProperties[47] = PROPERTY_OUTLOOK_EMAIL3ADDRESS;
        outlookProperties[48] = PROPERTY_OUTLOOK_NOTES;
        outlookProperties[49] = PROPERTY_OUTLOOK_WEBPAGE;

        // A new HashMap per instance means each object holds its own tables; nothing is shared
        // through static state.
        nativeOutlookProperties = new HashMap<String, Object>();
        // Each table literal lists labels in OUTLOOK_ order, so label i names the same field in
        // every language. One missing or extra entry would shift every later label onto the wrong
        // field, and a short array would make indexing near 49 throw. The keys zh-Hans and zh-Hant
        // are BCP 47 tags for the Simplified and Traditional Chinese scripts.
        String[] zh_Hans = new String[]{"类别","英文称谓","名","中间名","姓","中文称谓","单位","部门","职务","商务地址 街道","商务地址 街道 2","商务地址 街道 3","商务地址 市/县","商务地址 省/市/自治区","商务地址 邮政编码","商务地址 国家/地区","住宅地址 街道","住宅地址 街道 2","住宅地址 街道 3","住宅地址 市/县","住宅地址 省/市/自治区","住宅地址 邮政编码","住宅地址 国家/地区","其他地址 街道","其他地址 街道 2","其他地址 街道 3","其他地址 市/县","其他地址 省/市/自治区","其他地址 邮政编码","其他地址 国家地区","商务传真","商务电话","商务电话 2","车载电话","单位主要电话","住宅传真","住宅电话","住宅电话 2","移动电话","其他传真","其他电话","主要电话","寻呼机","纪念日","生日","电子邮件地址","电子邮件 2 地址","电子邮件 3 地址","附注","网页"};
        nativeOutlookProperties.put("zh-Hans", zh_Hans);
        // This key differs from the previous one only in the script subtag, and HashMap keys match
        // exactly and case-sensitively, so a lookup must use this precise tag string. The birthday
        // label at index 44 is the same text as in the zh-Hans table, at the same index.
        String[] zh_Hant = new String[]{"類別","頭銜","名字","中間名","姓氏","稱謂","公司","部門","職稱","商務 街","商務 街 2","商務 街 3","商務 市/鎮","商務 縣/市","商務 郵遞區號","商務 國家/地區","住家 街","住家 街 2","住家 街 3","住家 市/鎮","住家 縣/市","住家 郵遞區號","住家 國家/地區","其他 街","其他 街 2","其他 街 3","其他 市/鎮","其他 縣/市","其他 郵遞區號","其他 國家/地區","商務傳真","商務電話","商務電話 2","汽車電話","公司代表線","住家傳真","住家電話","住家電話 2","行動電話","其他傳真","其他電話","代表電話","呼叫器","紀念日","生日","電子郵件地址","電子郵件 2 地址","電子郵件 3 地址","記事","網頁"};
        nativeOutlookProperties.put("zh-Hant", zh_Hant);
        // The first-name label at index 2 is the same character as the zh-Hans label at index 2,
        // so a header holding it matches both tables but yields the same field index either way.
        String[] ja = new String[]{"分類","肩書き","名","ミドル ネーム","姓","敬称","会社名","部署","役職","番地 (会社)","住所 2 (会社)","住所 3 (会社)","市町村 (会社)","都道府県 (会社)","郵便番号 (会社)","国/地域 (会社)","番地 (自宅)","住所 2 (自宅)","住所 3 (自宅)","市町村 (自宅)","都道府県 (自宅)","郵便番号 (自宅)","国/地域 (自宅)","番地 (その他)","住所 2 (その他)","住所 3 (その他)","市町村 (その他)","都道府県 (その他)","郵便番号 (その他)","国/地域 (その他)","会社 FAX","会社電話","会社電話 2","自動車電話","会社代表電話","自宅 FAX","自宅電話","自宅電話 2","携帯電話","その他の FAX","その他の電話","通常の電話","ポケットベル","記念日","誕生日","電子メール アドレス","電子メール 2 アドレス","電子メール 3 アドレス","メモ","Web ページ"};
        nativeOutlookProperties.put("ja", ja);
        String[] fr = new String[]{"Catégories","Titre","Prénom","Deuxième prénom","Nom","Suffixe","Société","Service","Titre Du Travail","Rue (bureau)","Rue (bureau) 2","Rue (bureau) 3","Ville (bureau)","Dép/Région (bureau)","Code postal (bureau)","Pays (bureau)","Rue (domicile)","Rue (domicile) 2","Rue (domicile) 3","Ville (domicile)","Dép/Région (domicile)","Code postal (domicile)","Pays (domicile)","Rue (autre)","Rue (autre) 2","Rue (autre) 3","Ville (autre)","Dép/Région (autre)","Code postal (autre)","Pays (autre)","Télécopie (bureau)","Téléphone (bureau)","Téléphone 2 (bureau)","Tél. Voiture","Téléphone société","Télécopie (domicile)","Téléphone (domicile)","Téléphone 2 (domicile)","Téléphone mobile","Télécopie (autre)","Téléphone (autre)","Téléphone principal","Récepteur de radiomessagerie","Anniversaire de mariage ou fête","Anniversaire","Adresse de messagerie","Adresse de messagerie 2","Adresse de messagerie 3","Notes","Page Web"};
        nativeOutlookProperties.put("fr", fr);
        // Some labels here match English ones exactly, such as "Suffix" at 5 and "Pager" at 42, so
        // such a header matches both "de" and "en". Because the match sits at the same index in
        // both tables, the field index found is the same whichever language a search hits first.
        String[] de = new String[]{"Kategorien","Anrede","Vorname","Weitere Vornamen","Nachname","Suffix","Firma","Abteilung","Position","Straße geschäftlich","Straße geschäftlich 2","Straße geschäftlich 3","Ort geschäftlich","Region geschäftlich","Postleitzahl geschäftlich","Land geschäftlich","Straße privat","Straße privat 2","Straße privat 3","Ort privat","Region privat","Postleitzahl privat","Land privat","Weitere Straße","Weitere Straße 2","Weitere Straße 3","Weitere Ort","Weitere Region","Weitere Postleitzahl","Weitere Land","Fax geschäftlich","Telefon geschäftlich","Telefon geschäftlich 2","Autotelefon","Telefon Firma","Fax privat","Telefon privat","Telefon privat 2","Mobiltelefon","Weiteres Fax","Weiteres Telefon","Haupttelefon","Pager","Jahrestag","Geburtstag","E-Mail-Adresse","E-Mail 2: Adresse","E-Mail 3: Adresse","Notizen","Webseite"};
        nativeOutlookProperties.put("de", de);
        // The English entry reuses outlookProperties itself rather than a new literal, so its
        // labels are exactly the PROPERTY_OUTLOOK_ strings and stay in step with them.
        nativeOutlookProperties.put("en", outlookProperties);



        // "Notes" at index 48 is the same text as the English header, and "Nome" at 2 also appears
        // in the "pt" table. Both repeats sit at the same index, so the field index found by text
        // is unambiguous even though the language is not.
        String[] it = new String[]{"Categorie","Titolo","Nome","Secondo nome","Cognome","Titolo straniero","Società","Reparto","Posizione","Via (uff.)","Via (uff.) 2","Via (uff.) 3","Città (uff.)","Provincia (uff.)","CAP (uff.)","Paese (uff.)","Via (ab.)","Via (ab.) 2","Via (ab.) 3","Città (ab.)","Provincia (ab.)","CAP (ab.)","Paese (ab.)","Altravia","Altravia 2","Altravia 3","Altracittà","Altraprovincia","AltroCAP","Altropaese","Fax (uff.)","Ufficio","Ufficio 2","Telefonoauto","Telefono principale società","Fax (ab.)","Abitazione","Abitazione 2","Cellulare","Altro fax","Altro telefono","Telefono principale","Cercapersone","Anniversario","Compleanno","Indirizzo posta elettronica","Indirizzo posta elettronica 2","Indirizzo posta elettronica 3","Notes","Pagina Web"};
        nativeOutlookProperties.put("it", it);


        // Some entries in this array are the same text as in the "es" array, for example at
        // index 44, so a header with that text appears in more than one language table
        // and a lookup that stops at the first match may report either language.
        String[] pt = new String[]{"Categorias","Tratamento","Nome","Segundo nome","Sobrenome","Sufixo","Empresa","Departamento","Cargo","Rua do endereço comercial","Rua do endereço comercial 2","Rua do endereço comercial 3","Cidade do endereço comercial","Estado do endereço comercial","CEP do endereço comercial","País do endereço comercial","Rua do endereço residencial","Rua do endereço residencial 2","Rua do endereço residencial 3","Cidade do endereço residencial","Estado do endereço residencial","CEP do endereço residencial","País do endereço residencial","Rua do outro endereço","Rua do outro endereço 2","Rua do outro endereço 3","Cidade do outro endereço","Estado do outro endereço","CEP do outro endereço","País do outro endereço","Fax comercial","Telefone comercial","Telefone comercial 2","Telefone do carro","Telefone principal da empresa","Fax residencial","Telefone residencial","Telefone residencial 2","Telefone celular","Outro fax","Outro telefone","Telefone principal","Pager","Aniversário","Cumpleaños","Email","Email 2","Email 3","Notas","Página da Web"};
        // "Pager" at 42 and "Nome" at 2 repeat labels from other tables, each at the same index as
        // there.
        nativeOutlookProperties.put("pt", pt);

        // This table shares "Departamento" at 7, "Notas" at 48 and "Pager" at 42 with other
        // tables, each at the same index, so matching these headers gives a correct field index
        // but cannot tell "es" apart from "pt" or "en".
        String[] es = new String[]{"Categorías","Tratamiento","Nombre","Segundo nombre","Apellidos","Posnombre","Organización","Departamento","Puesto","Calle del trabajo","Calle del trabajo 2","Calle del trabajo 3","Ciudad de trabajo","Provincia o estado de trabajo","Código postal del trabajo","País de trabajo","Calle del domicilio","Calle del domicilio 2","Calle del domicilio 3","Ciudad de residencia","Provincia o estado de residencia","Código postal del domicilio","País de residencia","Otra calle","Otra calle 2","Otra calle 3","Otra ciudad","Otra provincia o estado","Otro código postal","Otro país","Fax del trabajo","Teléfono del trabajo","Teléfono del trabajo 2","Teléfono del automóvil","CTNExtensión","Fax particular","Teléfono particular","Teléfono particular 2","Teléfono móvil","OtroFax","Otro número de teléfono","Teléfono principal","Pager","Aniversario","Cumpleaños","Correo electrónico","Correo electrónico 2","Correo electrónico 3","Notas","Página Web"};
        nativeOutlookProperties.put("es", es);

        String[] ru = new String[]{"Категории","Обращение","Имя","отчество","Фамилия","Суффикс","Организация","Отдел","Должность","Улица рабадрес","Улица 2 рабадрес","Улица 3 рабадрес","Город рабадрес","Область рабадрес","Индекс рабадрес","Страна или регион рабадрес","Улица домадрес","Улица 2 другойадрес","Улица 3 другойадрес","Город домадрес","Область домадрес","Потовыйкоддом","Страна или регион домадрес","Улица другой адрес","Улица 2 другой адрес","Улица 3 другой адрес","Город другой адрес","Область другой адрес","Индекс другой адрес","Страна или регион другой адрес","Рабоий факс","Рабоий телефон","Телефон раб 2","Телефон в машине","Основной телефон организации","Домашний факс","Домашний телефон","Телефон дом 2","Телефон переносной","Другой факс","Другой телефон","Основной телефон","пейджер","Годовщина","День рождения","Адресэлпоты","Адрес2элпоты","Адрес3элпоты","Заметки","Веб страница"};
        // Russian is the last entry inserted, but HashMap order does not follow insertion, so
        // being last here gives this table no priority or position in any search over the map.
        nativeOutlookProperties.put("ru", ru);


    }




}
