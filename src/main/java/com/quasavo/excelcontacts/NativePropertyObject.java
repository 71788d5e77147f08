/*
 * Maps contact field names, as written in one of ten device languages, to numeric property IDs and
 * back, and translates field labels between English and a device language. Each list in
 * nativeProperties lines up by position with propertyNameIDs, so a name found at position j yields
 * propertyNameIDs[j], and the reverse lookup writes the entry at the first position holding the
 * ID. Label lists in nativeLabels line up by position with the English label list in the same way.
 * A name that matches no list entry but ends in the language's phone word from nativePhoneSuffixes
 * becomes ID 29, and the text before that word is kept as the custom value. The lookup methods
 * return a status code and leave their result in an instance field, so the matching getter must be
 * read after the call and before the next call on the same object.
 */
package com.quasavo.excelcontacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance builds its own tables in the constructor and holds only the latest lookup results,
 * so one instance carries one result per field at a time.
 */
public class NativePropertyObject
{
    /**
     * Set by propertyNameID2Native or isCustomPropertyNameID; keeps its earlier value when those
     * calls return -1 or false, and is null before the first success.
     */
    private String _nativePropertyName;
    /**
     * Set by a successful nativeProperty2NameID or a matching isCustomProperty (then 29); a failed
     * lookup leaves the previous ID in place, so callers must check the return code first.
     */
    private int _propertyNameID;
    /**
     * Set only by a matching isCustomProperty and never cleared, so after a later lookup that
     * matched a list entry it still holds the older value.
     */
    private String _customValue; // value for the custom property
    /**
     * Result of englishLabel2Native; on every return path it receives either a translation or the
     * input label.
     */
    private String _nativeLabelName;
    /**
     * Result of nativeLabel2English; on every return path it receives either a translation or the
     * input label.
     */
    private String _englishLabelName;
    /**
     * All three maps are keyed by language code and read with get, which is case-sensitive, so
     * "zh-hant" finds nothing where "zh-Hant" does. Values are stored as Object and cast back to
     * ArrayList<String> or String.
     */
    private Map<String, Object> nativeProperties, nativePhoneSuffixes, nativeLabels;
    /**
     * Position j holds the ID of the field named at position j of every nativeProperties list.
     * There are 58 slots but 57 names per list, so the last slot, ID 29, has no name and is
     * reached only through the phone-suffix path.
     */
    private int[] propertyNameIDs = new int[58];
    /**
     * Trailing number parsed off the last name given to nativeProperty2NameID; 0 when that name
     * had no trailing digits or the digits could not be parsed.
     */
    private int _seqNo;

    public NativePropertyObject()
    {
        // Index is matched with English property names below
        propertyNameIDs[0] = 0;
        propertyNameIDs[1] = 1;
        propertyNameIDs[2] = 2;
        propertyNameIDs[3] = 3;
        propertyNameIDs[4] = 4;
        // Positions 5 and 6 swap IDs 6 and 5, so ID order does not follow list order; positions 10
        // to 12 and 15 to 17 are shuffled the same way. Reordering any name list means moving the
        // matching slot here too.
        propertyNameIDs[5] = 6;
        propertyNameIDs[6] = 5;
        propertyNameIDs[7] = 7;
        propertyNameIDs[8] = 8;
        propertyNameIDs[9] = 9;
        propertyNameIDs[10] = 12;
        propertyNameIDs[11] = 11;
        propertyNameIDs[12] = 10;
        propertyNameIDs[13] = 56;
        propertyNameIDs[14] = 57;
        propertyNameIDs[15] = 14;
        propertyNameIDs[16] = 15;
        propertyNameIDs[17] = 13;
        propertyNameIDs[18] = 16;
        propertyNameIDs[19] = 17;
        propertyNameIDs[20] = 19;
        propertyNameIDs[21] = 18;
        propertyNameIDs[22] = 20;
        // Image and Modified take IDs 58 and 59, while slot 57 at the end carries the lower ID 29.
        propertyNameIDs[23] = 58;
        propertyNameIDs[24] = 59;
        propertyNameIDs[25] = 21;
        propertyNameIDs[26] = 22;
        propertyNameIDs[27] = 23;
        propertyNameIDs[28] = 24;
        propertyNameIDs[29] = 25;
        propertyNameIDs[30] = 26;
        propertyNameIDs[31] = 27;
        propertyNameIDs[32] = 28;
        propertyNameIDs[33] = 30;
        propertyNameIDs[34] = 31;
        propertyNameIDs[35] = 32;
        propertyNameIDs[36] = 30; // EmailAddress maps to the same ID as WorkEmailAddress
        propertyNameIDs[37] = 41;
        propertyNameIDs[38] = 42;
        propertyNameIDs[39] = 43;
        propertyNameIDs[40] = 44;
        propertyNameIDs[41] = 45;
        propertyNameIDs[42] = 36;
        propertyNameIDs[43] = 37;
        propertyNameIDs[44] = 38;
        propertyNameIDs[45] = 39;
        propertyNameIDs[46] = 40;
        propertyNameIDs[47] = 46;
        propertyNameIDs[48] = 47;
        propertyNameIDs[49] = 48;
        propertyNameIDs[50] = 49;
        propertyNameIDs[51] = 50;
        propertyNameIDs[52] = 52;
        propertyNameIDs[53] = 51;
        propertyNameIDs[54] = 53;
        propertyNameIDs[55] = 54;
        propertyNameIDs[56] = 55;
        // Position 57 has no entry in any name list, so nativeProperty2NameID never finds 29 by
        // list match, and propertyNameID2Native reaches this slot only for ID 29, which it then
        // hands to isCustomPropertyNameID.
        propertyNameIDs[57] = 29;
        // The lists are stored as Object, which is why the lookup methods cast them back and
        // suppress unchecked warnings.
        nativeProperties = new HashMap<String, Object>();

        ArrayList<String> nativeProps;
        nativeProps = new ArrayList<String>();
        // The trailing numbers are the IDs from propertyNameIDs at the same position, not list
        // indexes; for example "LastnamePhonetic" sits at position 5 and maps to ID 6.
        nativeProps.add("Groupname"); // 0
        nativeProps.add("Firstname"); // 1
        nativeProps.add("Middlename"); // 2
        nativeProps.add("Lastname"); // 3
        nativeProps.add("FirstnamePhonetic"); // 4
        nativeProps.add("LastnamePhonetic"); // 6
        nativeProps.add("MiddlenamePhonetic"); // 5
        nativeProps.add("Nickname"); // 7
        nativeProps.add("Prefix"); // 8
        nativeProps.add("Suffix"); // 9
        nativeProps.add("Jobtitle"); // 12
        nativeProps.add("Department"); // 11
        nativeProps.add("Company"); // 10
        nativeProps.add("Birthday"); // 56
        nativeProps.add("Note"); // 57
        nativeProps.add("Emailaddresses"); // 14
        nativeProps.add("Addresses"); // 15
        nativeProps.add("Phonenumbers"); // 13
        nativeProps.add("InstantMessageIDs"); // 16
        nativeProps.add("WebsiteURLs"); // 17
        nativeProps.add("RelatedNames"); // 19
        nativeProps.add("AssociatedDates"); // 18
        nativeProps.add("SocialProfiles"); // 20
        nativeProps.add("Image"); // 58
        nativeProps.add("Modified"); // 59
        nativeProps.add("Mobile"); // 21
        nativeProps.add("iPhone"); // 22
        nativeProps.add("WorkPhone"); // 23
        nativeProps.add("HomePhone"); // 24
        nativeProps.add("WorkFax"); // 25
        nativeProps.add("HomeFax"); // 26
        nativeProps.add("OtherPhone"); // 27
        nativeProps.add("Pager"); // 28
        nativeProps.add("WorkEmailAddress"); // 30
        nativeProps.add("HomeEmailAddress"); // 31
        nativeProps.add("OtherEmailAddress"); // 32
        // At position 36 this name shares ID 30 with WorkEmailAddress at position 33: reading it
        // yields 30, but writing ID 30 back finds position 33 first and so produces
        // WorkEmailAddress.
        nativeProps.add("EmailAddress"); // 30
        nativeProps.add("HomeStreet"); // 41
        nativeProps.add("HomeCity"); // 42
        nativeProps.add("HomeState"); // 43
        nativeProps.add("HomeZIP"); // 44
        nativeProps.add("HomeCountry"); // 45
        nativeProps.add("WorkStreet"); // 36
        nativeProps.add("WorkCity"); // 37
        nativeProps.add("WorkState"); // 38
        nativeProps.add("WorkZIP"); // 39
        nativeProps.add("WorkCountry"); // 40
        nativeProps.add("OtherStreet"); // 46
        nativeProps.add("OtherCity"); // 47
        nativeProps.add("OtherState"); // 48
        nativeProps.add("OtherZIP"); // 49
        nativeProps.add("OtherCountry"); // 50
        nativeProps.add("WebsiteURL"); // 52
        nativeProps.add("InstantMessageID"); // 51
        nativeProps.add("AssociatedDate"); // 53
        nativeProps.add("SocialProfile"); // 54
        nativeProps.add("RelatedName"); // 55
        // Every language list below must keep exactly this order and length of 57; a missing or
        // extra entry shifts all later names onto the wrong ID.
        nativeProperties.put("en", nativeProps);

        nativeProps = new ArrayList<String>();
        // Entries are translations by position of the English list. Matching removes only ASCII
        // spaces and the characters _ / ( ) : . from them, so the full-width parentheses in these
        // entries stay and must appear in the input too.
        nativeProps.add("グループ");
        nativeProps.add("名前");
        nativeProps.add("ミドルネーム");
        nativeProps.add("苗字");
        nativeProps.add("名の読み");
        nativeProps.add("姓の読み");
        nativeProps.add("ミドルネームの読み");
        nativeProps.add("ニックネーム");
        nativeProps.add("敬称（前）");
        nativeProps.add("敬称（後）");
        nativeProps.add("役職");
        nativeProps.add("部署");
        nativeProps.add("会社");
        nativeProps.add("誕生日");
        nativeProps.add("メモ");
        nativeProps.add("すべて電子メールアドレス");
        nativeProps.add("すべての住所");
        nativeProps.add("すべての電話番号");
        nativeProps.add("すべてのインスタントメッセージング");
        nativeProps.add("すべてのウェブサイト");
        nativeProps.add("すべての関係者");
        nativeProps.add("すべての日付");
        nativeProps.add("すべてのプロファイル");
        nativeProps.add("写真");
        nativeProps.add("変更日");

        // The blank lines split each list into 25 whole-record fields, 12 phone and email fields,
        // and 20 address and single-item fields; the groups are not stored separately and count
        // only through position.
        nativeProps.add("携帯");
        // "iPhone" stays untranslated in every list, so it resolves to ID 22 in any of the ten
        // languages.
        nativeProps.add("iPhone");
        nativeProps.add("勤務先電話");
        nativeProps.add("自宅電話");
        nativeProps.add("勤務先ファクス");
        nativeProps.add("自宅ファクス");
        nativeProps.add("その他の電話");
        nativeProps.add("ポケベル");
        nativeProps.add("勤務先電子メールアドレス");
        nativeProps.add("自宅電子メールアドレス");
        nativeProps.add("その他電子メールアドレス");
        nativeProps.add("電子メールアドレス");

        nativeProps.add("番地（自宅）");
        nativeProps.add("市町村（自宅）");
        nativeProps.add("都道府県（自宅）");
        nativeProps.add("郵便番号（自宅）");
        nativeProps.add("国（自宅）");
        nativeProps.add("番地（勤務先）");
        nativeProps.add("市町村（勤務先）");
        nativeProps.add("都道府県（勤務先）");
        nativeProps.add("郵便番号（勤務先）");
        nativeProps.add("国（勤務先）");
        nativeProps.add("番地（その他）");
        nativeProps.add("市町村（その他）");
        nativeProps.add("都道府県（その他）");
        nativeProps.add("郵便番号（その他）");
        nativeProps.add("国（その他）");
        nativeProps.add("ウェブサイト");
        nativeProps.add("インスタントメッセージ");
        nativeProps.add("日付");
        nativeProps.add("プロフィール");
        nativeProps.add("関係者");
        // The key must equal the device language code exactly; other spellings of it fall back to
        // the English list.
        nativeProperties.put("ja", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("群組");
        nativeProps.add("名字");
        nativeProps.add("中間名");
        nativeProps.add("姓氏");
        nativeProps.add("名字拼音");
        nativeProps.add("姓氏拼音");
        nativeProps.add("中間拼音");
        nativeProps.add("別名");
        nativeProps.add("稱謂");
        nativeProps.add("其他稱謂");
        nativeProps.add("職稱");
        nativeProps.add("部門");
        nativeProps.add("公司");
        nativeProps.add("生日");
        nativeProps.add("附註");
        nativeProps.add("所有電子郵件");
        nativeProps.add("所有地址");
        nativeProps.add("所有電話");
        nativeProps.add("所有即時訊息");
        nativeProps.add("所有網址");
        nativeProps.add("所有相關聯絡人");
        nativeProps.add("所有相關日期");
        nativeProps.add("所有個人資料");
        nativeProps.add("照片");
        nativeProps.add("修改日期");

        nativeProps.add("行動電話");
        nativeProps.add("iPhone");
        nativeProps.add("公司電話");
        nativeProps.add("住家電話");
        nativeProps.add("公司傳真");
        nativeProps.add("家用傳真");
        nativeProps.add("其他傳真");
        nativeProps.add("傳呼機");
        nativeProps.add("工作電子郵件");
        nativeProps.add("住家電子郵件");
        nativeProps.add("其他電子郵件");
        nativeProps.add("電子郵件");

        nativeProps.add("住家街名");
        nativeProps.add("住家市鎮");
        nativeProps.add("住家縣市");
        nativeProps.add("住家郵遞區號");
        nativeProps.add("住家國家或地區");
        nativeProps.add("公司街名");
        nativeProps.add("公司市鎮");
        nativeProps.add("公司縣市");
        nativeProps.add("公司郵遞區號");
        nativeProps.add("公司國家或地區");
        nativeProps.add("其他街名");
        nativeProps.add("其他市鎮");
        nativeProps.add("其他縣市");
        nativeProps.add("其他郵遞區號");
        nativeProps.add("其他國家或地區");
        nativeProps.add("網址");
        nativeProps.add("即時訊息");
        nativeProps.add("相關日期");
        nativeProps.add("個人資料");
        nativeProps.add("相關聯絡人");
        // Two Chinese variants are kept apart by script suffix, and each key is looked up as
        // written.
        nativeProperties.put("zh-Hant", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("群组");
        nativeProps.add("名字");
        nativeProps.add("中间名");
        nativeProps.add("姓氏");
        nativeProps.add("名字拼音");
        nativeProps.add("姓氏拼音");
        nativeProps.add("中间拼音");
        nativeProps.add("昵称");
        nativeProps.add("前缀");
        nativeProps.add("后缀");
        nativeProps.add("职务");
        nativeProps.add("部门");
        nativeProps.add("公司");
        nativeProps.add("生日");
        nativeProps.add("备忘录");
        nativeProps.add("所有电子邮件");
        nativeProps.add("地址");
        nativeProps.add("所有电话");
        nativeProps.add("所有即时信息");
        nativeProps.add("所有网站网址");
        nativeProps.add("所有相关联系人");
        nativeProps.add("所有相关日期");
        nativeProps.add("所有描述文件");
        nativeProps.add("照片");
        nativeProps.add("修改日期");

        nativeProps.add("移动电话");
        nativeProps.add("iPhone");
        nativeProps.add("工作电话");
        nativeProps.add("住宅电话");
        nativeProps.add("工作传真");
        nativeProps.add("住宅传真");
        nativeProps.add("其他电话");
        nativeProps.add("传呼");
        nativeProps.add("工作电子邮件");
        nativeProps.add("住宅电子邮件");
        nativeProps.add("其他电子邮件");
        nativeProps.add("电子邮件");

        nativeProps.add("住宅街道");
        nativeProps.add("住宅城市");
        nativeProps.add("住宅省份");
        nativeProps.add("住宅邮政编码");
        nativeProps.add("住宅国家或地区");
        nativeProps.add("工作街道");
        nativeProps.add("工作城市");
        nativeProps.add("工作省份");
        nativeProps.add("工作邮政编码");
        nativeProps.add("工作国家或地区");
        nativeProps.add("其他街道");
        nativeProps.add("其他城市");
        nativeProps.add("其他省份");
        nativeProps.add("其他邮政编码");
        nativeProps.add("其他国家或地区");
        nativeProps.add("网站网址");
        nativeProps.add("即时信息");
        nativeProps.add("相关日期");
        nativeProps.add("描述文件");
        nativeProps.add("相关联系人");
        nativeProperties.put("zh-Hans", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("Gruppen");
        nativeProps.add("Vorname");
        nativeProps.add("Zweiter Vorname");
        nativeProps.add("Nachname");
        nativeProps.add("Vorname Aussprache");
        nativeProps.add("Nachname Aussprache");
        nativeProps.add("Zweiter Vorname Aussprache");
        nativeProps.add("Spitzname");
        nativeProps.add("Titel");
        nativeProps.add("Namenszusatz");
        nativeProps.add("Position");
        nativeProps.add("Abteilung");
        nativeProps.add("Firma");
        nativeProps.add("Geburtstag");
        nativeProps.add("Notizen");
        nativeProps.add("E-Mail-Adressen");
        nativeProps.add("Adressen");
        nativeProps.add("Telefonnummern");
        nativeProps.add("Alle Instant Messages");
        nativeProps.add("Website-URLs");
        nativeProps.add("Alle Dazugehörigen Personen");
        nativeProps.add("Termine");
        nativeProps.add("Alle Profile");
        nativeProps.add("Foto");
        nativeProps.add("Änderungsdatum");

        nativeProps.add("Mobil");
        nativeProps.add("iPhone");
        nativeProps.add("Telefon Arbeit");
        nativeProps.add("Telefon Privat");
        nativeProps.add("Fax, Arbeit");
        nativeProps.add("Fax, Privat");
        nativeProps.add("Anderes Telefon");
        nativeProps.add("Pager");
        nativeProps.add("Arbeit E-mail-Adresse");
        nativeProps.add("Privat E-mail-Adresse");
        nativeProps.add("Andere E-mail-Adresse");
        nativeProps.add("E-mail-Adresse");

        nativeProps.add("Straße Privat");
        nativeProps.add("Ort Privat");
        nativeProps.add("Region Privat");
        nativeProps.add("Postleitzahl Privat");
        nativeProps.add("Land Privat");
        nativeProps.add("Straße Arbeit");
        nativeProps.add("Ort Arbeit");
        nativeProps.add("Region Arbeit");
        nativeProps.add("Postleitzahl Arbeit");
        nativeProps.add("Land Arbeit");
        nativeProps.add("Anderes Straße");
        nativeProps.add("Anderes Ort");
        nativeProps.add("Anderes Region");
        nativeProps.add("Anderes Postleitzahl");
        nativeProps.add("Anderes Land");
        nativeProps.add("Website-URL");
        nativeProps.add("Instant Message");
        nativeProps.add("Datum");
        nativeProps.add("Profil");
        nativeProps.add("Zugehörige Personen");
        // Entries containing a comma, such as "Fax, Arbeit", keep it after stripping, because the
        // comma is not among the removed characters.
        nativeProperties.put("de", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("Groupo");
        nativeProps.add("Nome");
        nativeProps.add("Segundo nome");
        nativeProps.add("Sobrenome");
        nativeProps.add("Nome fonético");
        nativeProps.add("Sobrenome fonético");
        nativeProps.add("Segundo nome fonético");
        nativeProps.add("Apelido");
        nativeProps.add("Prefixo");
        nativeProps.add("Sufixo");
        nativeProps.add("Cargo");
        nativeProps.add("Departamento");
        nativeProps.add("Empresa");
        nativeProps.add("Aniversário");
        nativeProps.add("Notas");
        nativeProps.add("Todos e-mail");
        nativeProps.add("Endereços");
        nativeProps.add("Números de telefone");
        nativeProps.add("Mensagens instantâneas");
        nativeProps.add("URLs");
        nativeProps.add("Pessoas relacionadas");
        nativeProps.add("Datas associadas");
        nativeProps.add("Todos os perfis");
        nativeProps.add("Foto");
        nativeProps.add("Data de Modificação");

        nativeProps.add("Celular");
        nativeProps.add("iPhone");
        nativeProps.add("Telefone trabalhar");
        nativeProps.add("Telefone residencial");
        nativeProps.add("Fax trabalhar");
        nativeProps.add("Fax residencial");
        nativeProps.add("Outro telefone");
        nativeProps.add("Pager");
        nativeProps.add("Trabalhar e-mail");
        nativeProps.add("Estado e-mail");
        nativeProps.add("Outro e-mail");
        nativeProps.add("E-mail");

        nativeProps.add("Rua do endereço residencial");
        nativeProps.add("Cidade do endereço residencial");
        nativeProps.add("Estado do endereço residencial");
        nativeProps.add("CEP do endereço residencial");
        nativeProps.add("País do endereço residencial");
        nativeProps.add("Rua do endereço trabalhar");
        nativeProps.add("Cidade do endereço trabalhar");
        nativeProps.add("Estado do endereço trabalhar");
        nativeProps.add("CEP do endereço trabalhar");
        nativeProps.add("País do endereço trabalhar");
        nativeProps.add("Rua do outro endereço");
        nativeProps.add("Cidade do outro endereço");
        nativeProps.add("Estado do outro endereço");
        nativeProps.add("CEP do outro endereço");
        nativeProps.add("País do outro endereço");
        nativeProps.add("URL");
        nativeProps.add("Mensagem instantânea");
        nativeProps.add("Data associada");
        nativeProps.add("Perfil");
        nativeProps.add("Pessoa relacionada");
        nativeProperties.put("pt", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("Grupo");
        nativeProps.add("Nombre");
        nativeProps.add("Segundo nombre");
        nativeProps.add("Apellidos");
        nativeProps.add("Apellidos fonético");
        nativeProps.add("Nombre fonético");
        nativeProps.add("Segundo nombre fonético");
        nativeProps.add("Sobrenombre");
        nativeProps.add("Prefijo");
        nativeProps.add("Sufijo");
        nativeProps.add("Cargo");
        nativeProps.add("Departamento");
        nativeProps.add("Empresa");
        nativeProps.add("Cumpleaños");
        nativeProps.add("Notas");
        nativeProps.add("Direcciones de correo electrónico");
        nativeProps.add("Direcciones");
        nativeProps.add("Números de teléfono");
        nativeProps.add("IM IDs");
        nativeProps.add("Sitio web de URLs");
        nativeProps.add("Personas relacionadas");
        nativeProps.add("Fechas associtaed");
        nativeProps.add("Perfiles sociales");
        nativeProps.add("Foto");
        nativeProps.add("Fecha de modificación");

        nativeProps.add("Móvil");
        nativeProps.add("iPhone");
        nativeProps.add("Teléfono del trabajo");
        nativeProps.add("Teléfono particular");
        nativeProps.add("Fax trabajo");
        nativeProps.add("Fax casa");
        nativeProps.add("Otro número de teléfono");
        nativeProps.add("Busca");
        nativeProps.add("Correo electrónico del trabajo");
        nativeProps.add("Correo electrónico del casa");
        nativeProps.add("Otro correo electrónico");
        nativeProps.add("Correo electrónico");

        nativeProps.add("Calle del domicilio");
        nativeProps.add("Ciudad de residencia");
        nativeProps.add("Provincia o estado de residencia");
        nativeProps.add("Código postal del domicilio");
        nativeProps.add("País de residencia");
        nativeProps.add("Calle del trabajo");
        nativeProps.add("Ciudad de trabajo");
        nativeProps.add("Provincia o estado de trabajo");
        nativeProps.add("Código postal del trabajo");
        nativeProps.add("País de trabajo");
        nativeProps.add("Otra calle");
        nativeProps.add("Otra ciudad");
        nativeProps.add("Otra provincia o estado");
        nativeProps.add("Otra código postal");
        nativeProps.add("Otra país");
        nativeProps.add("URL del sitio web");
        nativeProps.add("IM ID");
        nativeProps.add("Fecha de associtaed");
        nativeProps.add("Perfil social");
        nativeProps.add("Pessoa relacionada");
        nativeProperties.put("es", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("Группы");
        nativeProps.add("Имя");
        nativeProps.add("Отчество");
        nativeProps.add("Фамилия");
        nativeProps.add("Произношение имени");
        nativeProps.add("Произношение фамилия");
        nativeProps.add("Произношение отчества");
        nativeProps.add("Псевдоним");
        nativeProps.add("Обращение");
        nativeProps.add("Суффикс");
        nativeProps.add("Должность");
        nativeProps.add("Отдел");
        nativeProps.add("Компания");
        nativeProps.add("День рождения");
        nativeProps.add("Заметки");
        nativeProps.add("Все адреса электронной почты");
        nativeProps.add("Адреса");
        nativeProps.add("Телефон");
        nativeProps.add("IM IDs");
        nativeProps.add("Адреса веб-сайта");
        nativeProps.add("Все связанные лица");
        nativeProps.add("Все даты");
        nativeProps.add("Профили");
        nativeProps.add("Фото");
        nativeProps.add("Дата изменения");

        nativeProps.add("Сотовый");
        nativeProps.add("iPhone");
        nativeProps.add("Рабочий телефон");
        nativeProps.add("Домашний телефон");
        nativeProps.add("Раб.факс");
        nativeProps.add("Дом.факс");
        nativeProps.add("Другой телефон");
        nativeProps.add("Пейджер");
        nativeProps.add("Рабочий адрес электронной почты");
        nativeProps.add("Домашний адрес электронной почты");
        nativeProps.add("Другой адрес электронной почты");
        nativeProps.add("Адрес электронной почты");

        nativeProps.add("Улица домадрес");
        nativeProps.add("Город домадрес");
        nativeProps.add("Область домадрес");
        nativeProps.add("Индекс домадрес");
        nativeProps.add("Страна домадрес");
        nativeProps.add("Улица рабадрес");
        nativeProps.add("Город рабадрес");
        nativeProps.add("Область рабадрес");
        nativeProps.add("Индекс рабадрес");
        nativeProps.add("Страна рабадрес");
        nativeProps.add("Улица другой адрес");
        nativeProps.add("Город другой адрес");
        nativeProps.add("Область другой адрес");
        nativeProps.add("Индекс другой адрес");
        nativeProps.add("Страна другой адрес");
        nativeProps.add("Адрес веб-сайта");
        nativeProps.add("IM ID");
        nativeProps.add("Дата");
        nativeProps.add("Профиля");
        nativeProps.add("Связанные лица");
        nativeProperties.put("ru", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("Groupe");
        nativeProps.add("Prénom");
        nativeProps.add("Second Prénom");
        nativeProps.add("Nom De Famille");
        nativeProps.add("Prénom Phonétique");
        nativeProps.add("Nom De Famille Phonétique");
        nativeProps.add("Second Prénom Phonétique");
        nativeProps.add("Surnom");
        nativeProps.add("Titre");
        nativeProps.add("Suffixe");
        nativeProps.add("Profession");
        nativeProps.add("Service");
        nativeProps.add("Société");
        nativeProps.add("Anniversaire");
        nativeProps.add("Notes");
        nativeProps.add("Adresses Électroniques");
        nativeProps.add("Adresses");
        nativeProps.add("Numéros De Téléphone");
        nativeProps.add("Messageries");
        nativeProps.add("URL Des Sites Web");
        nativeProps.add("Personnes Associées");
        nativeProps.add("Dates Associées");
        nativeProps.add("Profils Sociaux");
        nativeProps.add("Photo");
        nativeProps.add("date de modification");

        nativeProps.add("Mobile");
        nativeProps.add("iPhone");
        nativeProps.add("Téléphone Bureau");
        nativeProps.add("Téléphone Domicile");
        nativeProps.add("Fax Bureau");
        nativeProps.add("Fax Domicile");
        nativeProps.add("Autre Téléphone");
        nativeProps.add("Bipeur");
        nativeProps.add("Adresse Électronique Bureau");
        nativeProps.add("Adresse Électronique Domicile");
        nativeProps.add("Autre Adresse Électronique");
        nativeProps.add("Adresse Électronique");

        nativeProps.add("Rue (Domicile)");
        nativeProps.add("Ville (Domicile)");
        nativeProps.add("Région (Domicile)");
        nativeProps.add("Code Postal (Domicile)");
        nativeProps.add("Pays(Domicile)");
        nativeProps.add("Rue (Bureau)");
        nativeProps.add("Ville (Bureau)");
        nativeProps.add("Région (Bureau)");
        nativeProps.add("Code Postal (Bureau)");
        nativeProps.add("Pays (Bureau)");
        nativeProps.add("Rue (Autre)");
        nativeProps.add("Ville (Autre)");
        nativeProps.add("Région (Autre)");
        nativeProps.add("Code Postal (Autre)");
        nativeProps.add("Pays (Autre)");
        nativeProps.add("URL Du Site Web");
        nativeProps.add("Messagerie");
        nativeProps.add("Date Associée");
        nativeProps.add("Profil Social");
        nativeProps.add("Personne Associée");
        // The French list is also the target of the alias rewrites in nativeProperty2NameID, which
        // produce the spaceless forms of some of these entries.
        nativeProperties.put("fr", nativeProps);

        nativeProps = new ArrayList<String>();
        nativeProps.add("Gruppi");
        nativeProps.add("Primo Nome");
        nativeProps.add("Secondo Nome");
        nativeProps.add("Ultimo Nome");
        nativeProps.add("Cognome Fonetico");
        nativeProps.add("Nome Fonetico Fonetico");
        nativeProps.add("Secondo Nome Fonetico");
        nativeProps.add("Soprannome");
        nativeProps.add("Prefisso");
        nativeProps.add("Suffisso");
        nativeProps.add("Qualifica");
        nativeProps.add("Dipartimento");
        nativeProps.add("Azienda");
        nativeProps.add("Compleanno");
        nativeProps.add("Note");
        nativeProps.add("Indirizzi E-mail");
        nativeProps.add("Indirizzi");
        nativeProps.add("Telefono");
        nativeProps.add("IDs Messaggi Istantanei");
        nativeProps.add("Sito Web URLs");
        nativeProps.add("Persone Associate");
        nativeProps.add("Tutte Le Date");
        nativeProps.add("Profili");
        nativeProps.add("Foto");
        nativeProps.add("Data modifica");

        nativeProps.add("Cellulare");
        nativeProps.add("iPhone");
        nativeProps.add("Telefono Ufficio");
        nativeProps.add("Telefono Casa");
        nativeProps.add("Fax Ufficio");
        nativeProps.add("Fax Casa");
        nativeProps.add("Altro Telefono");
        nativeProps.add("Cercapers");
        nativeProps.add("Ufficio E-mail");
        nativeProps.add("Casa E-mail");
        nativeProps.add("Altro E-mail");
        nativeProps.add("Indirizzo E-mail");

        nativeProps.add("Via (casa)");
        nativeProps.add("Città (casa)");
        nativeProps.add("Provincia (casa)");
        nativeProps.add("CAP (casa)");
        nativeProps.add("Paese (casa)");
        nativeProps.add("Via (ufficio)");
        nativeProps.add("Città (ufficio)");
        nativeProps.add("Provincia (ufficio)");
        nativeProps.add("CAP (ufficio)");
        nativeProps.add("Paese (ufficio)");
        nativeProps.add("Altravia");
        nativeProps.add("Altracittà");
        nativeProps.add("Altraprovincia");
        nativeProps.add("AltroCAP");
        nativeProps.add("Altropaese");
        nativeProps.add("URL Del Sito Web");
        nativeProps.add("ID messaggio istantaneo");
        nativeProps.add("Data");
        nativeProps.add("Profilo");
        nativeProps.add("Persona Associata");
        nativeProperties.put("it", nativeProps);

        // Each label list holds 29 entries in the English order below, and both label methods
        // translate by position, so a new label must go to the same place in every list.
        nativeLabels = new HashMap<String, Object>();
        ArrayList<String> labels;
        labels = new ArrayList<String>();
        labels.add("Work");
        labels.add("Home");
        labels.add("Other");
        labels.add("Anniversary");
        labels.add("Mobile");
        labels.add("iPhone");
        labels.add("Main");
        labels.add("Homefax");
        labels.add("Workfax");
        labels.add("Pager");
        labels.add("Homepage");
        labels.add("Father");
        labels.add("Mother");
        labels.add("Parent");
        labels.add("Brother");
        labels.add("Sister");
        labels.add("Child");
        labels.add("Friend");
        labels.add("Spouse");
        labels.add("Partner");
        labels.add("Assistant");
        labels.add("Manager");
        labels.add("Service");

        // The last six labels name address parts in the order Street, City, ZIP, State, Country,
        // which differs from the property lists where State comes before ZIP.
        labels.add("Street");
        labels.add("City");
        labels.add("ZIP");
        labels.add("State");
        labels.add("Country");
        labels.add("CountryCode");
        nativeLabels.put("en", labels);

        labels = new ArrayList<String>();
        labels.add("工作");
        labels.add("住宅");
        labels.add("其他");
        labels.add("周年");
        labels.add("移动电话");
        labels.add("iPhone");
        labels.add("主要");
        labels.add("住宅传真");
        labels.add("工作传真");
        labels.add("传呼");
        labels.add("首页");
        labels.add("父亲");
        labels.add("母亲");
        labels.add("父母");
        labels.add("兄弟");
        labels.add("姐妹");
        labels.add("子女");
        labels.add("朋友");
        labels.add("配偶");
        labels.add("搭档");
        labels.add("助理");
        labels.add("上司");
        labels.add("服务");

        labels.add("街道");
        labels.add("城市");
        labels.add("邮政编码");
        labels.add("省份");
        labels.add("国家");
        labels.add("国家代码");
        nativeLabels.put("zh-Hans", labels);

        labels = new ArrayList<String>();
        labels.add("勤務先");
        labels.add("自宅");
        labels.add("その他");
        labels.add("記念日");
        labels.add("携帯");
        labels.add("iPhone");
        labels.add("主番号");
        labels.add("自宅ファクス");
        labels.add("勤務先ファクス");
        labels.add("ポケベル");
        labels.add("Web");
        labels.add("父");
        labels.add("母");
        labels.add("親");
        labels.add("兄弟");
        labels.add("姉妹");
        labels.add("子供");
        labels.add("友人");
        labels.add("配偶者");
        labels.add("パートナー");
        labels.add("アシスタント");
        labels.add("マネージャー");
        labels.add("サービス");

        labels.add("番地");
        labels.add("市町村");
        labels.add("郵便番号");
        labels.add("都道府県");
        labels.add("国");
        labels.add("国コード");
        nativeLabels.put("ja", labels);

        labels = new ArrayList<String>();
        labels.add("公司");
        labels.add("住家");
        labels.add("其他");
        labels.add("紀念日");
        labels.add("行動電話");
        labels.add("iPhone");
        labels.add("主要");
        labels.add("家用傳真");
        labels.add("公司傳真");
        labels.add("傳呼機");
        labels.add("首頁");
        labels.add("爸爸");
        labels.add("媽媽");
        labels.add("父母");
        labels.add("兄弟");
        labels.add("妹妹");
        labels.add("小孩");
        labels.add("朋友");
        labels.add("配偶");
        labels.add("伴侶");
        labels.add("助理");
        labels.add("經歷");
        labels.add("服務");

        labels.add("街名");
        labels.add("市鎮");
        labels.add("郵遞區號");
        labels.add("縣市");
        labels.add("國家");
        labels.add("國家代碼");
        nativeLabels.put("zh-Hant", labels);

        labels = new ArrayList<String>();
        labels.add("Arbeit");
        labels.add("Privat");
        labels.add("Andere");
        labels.add("Jahrestag");
        labels.add("Mobil");
        labels.add("iPhone");
        labels.add("Zentrale");
        labels.add("FaxPrivat");
        labels.add("FaxArbeit");
        labels.add("Pager");
        labels.add("HomePage");
        labels.add("Vater");
        labels.add("Mutter");
        labels.add("Elternteil");
        labels.add("Bruder");
        labels.add("Schwester");
        labels.add("Kind");
        labels.add("Kontakt");
        labels.add("Ehepartner");
        labels.add("Partner");
        labels.add("Assistant");
        labels.add("Manager");
        labels.add("Service");
        labels.add("Straße");
        labels.add("Ort");
        labels.add("Postleitzahl");
        labels.add("Region");
        labels.add("Land");
        labels.add("Landesvorwahl");
        nativeLabels.put("de", labels);

        labels = new ArrayList<String>();
        labels.add("Trabalho");
        labels.add("Casa");
        labels.add("Outro");
        labels.add("Aniversário");
        labels.add("Celular");
        labels.add("iPhone");
        labels.add("Principal");
        labels.add("FaxResidencial");
        labels.add("FaxTrabalhar");
        labels.add("Pager");
        labels.add("HomePage");
        labels.add("Pai");
        labels.add("Mãe");
        labels.add("Mãe/Pai");
        labels.add("Irmão");
        labels.add("Irmã");
        labels.add("Filho");
        labels.add("Amigo");
        labels.add("Cônjuge");
        labels.add("Parceiro");
        labels.add("Assistente");
        labels.add("Gerente");
        labels.add("Service");
        labels.add("Rua");
        labels.add("Cidade");
        labels.add("CEP");
        labels.add("Estado");
        labels.add("País");
        // Labels keep underscores and are compared exactly as written, because the label lookups
        // remove no characters.
        labels.add("Código_do_país");
        nativeLabels.put("pt", labels);

        labels = new ArrayList<String>();
        labels.add("Trabajo");
        labels.add("Casa");
        labels.add("Otro");
        labels.add("Aniversario");
        labels.add("Móvil");
        labels.add("iPhone");
        labels.add("Principal");
        labels.add("FaxCasa");
        labels.add("FaxTrabajo");
        labels.add("Busca");
        labels.add("PáginaWeb");
        labels.add("Padre");
        labels.add("Madre");
        labels.add("Padres");
        labels.add("Hermano");
        labels.add("Hermana");
        labels.add("Hijo(a)");
        labels.add("Amigo");
        labels.add("Cónyuge");
        labels.add("Pareja");
        labels.add("Asistente");
        labels.add("Jefe");
        labels.add("Servicio");
        labels.add("Calle");
        labels.add("Ciudad");
        labels.add("Código_postal");
        labels.add("Provincia");
        labels.add("País");
        labels.add("Código_del_país");
        nativeLabels.put("es", labels);

        labels = new ArrayList<String>();
        labels.add("Рабочий");
        labels.add("Домашний");
        labels.add("Другой");
        labels.add("Юбилей");
        labels.add("Сотовый");
        labels.add("iPhone");
        labels.add("Основной");
        labels.add("Дом.факс");
        labels.add("Раб.факс");
        labels.add("Пейджер");
        labels.add("Веб-Сайт");
        labels.add("Отец");
        labels.add("Мать");
        labels.add("Родитель");
        labels.add("Брат");
        labels.add("Сестра");
        labels.add("Ребенок");
        labels.add("Друг");
        labels.add("Супруга");
        labels.add("Партнер");
        labels.add("Ассистент");
        labels.add("Менеджер");
        labels.add("Служба");
        labels.add("Улица");
        labels.add("Город");
        labels.add("Почтовый_Индекс");
        labels.add("Область");
        labels.add("Страна");
        labels.add("Код_Страны");
        nativeLabels.put("ru", labels);

        labels = new ArrayList<String>();
        labels.add("Bureau");
        labels.add("Domicile");
        labels.add("Autre");
        labels.add("Anniversaire");
        labels.add("Mobile");
        labels.add("iPhone");
        labels.add("Principal");
        labels.add("FaxDomicile");
        labels.add("FaxBureau");
        labels.add("Bipeur");
        labels.add("SiteWeb");
        labels.add("Père");
        labels.add("Mère");
        labels.add("Parent");
        labels.add("Frère");
        labels.add("Sœur");
        labels.add("Enfant");
        labels.add("Ami");
        labels.add("Conjoint");
        labels.add("Partenaire");
        labels.add("Assistant");
        labels.add("Directeur"); // this is "Manager"

        labels.add("Service");
        labels.add("Rue");
        labels.add("Ville");
        labels.add("Code_Postal");
        labels.add("Région");
        labels.add("Pays");
        labels.add("Code_Du_Pays");
        nativeLabels.put("fr", labels);

        labels = new ArrayList<String>();
        labels.add("Ufficio");
        labels.add("Casa");
        labels.add("Altro");
        labels.add("Anniversario");
        labels.add("Celllulare");
        labels.add("iPhone");
        labels.add("Principale");
        labels.add("FaxCasa");
        labels.add("FaxUfficio");
        labels.add("Cercapers");
        labels.add("HomePage");
        labels.add("Padre");
        labels.add("Madre");
        labels.add("Genitore");
        labels.add("Fratello");
        labels.add("Sorella");
        labels.add("Figlio(a)");
        labels.add("Amico(a)");
        labels.add("Coniuge");
        labels.add("Partner");
        labels.add("Assistente");
        labels.add("Manager");
        labels.add("Servizio");

        labels.add("Via");
        labels.add("Città");
        labels.add("CAP");
        labels.add("Provincia");
        labels.add("Paese");
        labels.add("Prefisso_Internazionale");
        nativeLabels.put("it", labels);

        // One phone word per language; a field name that ends in it, ignoring case, and matches no
        // list entry is read as custom phone ID 29.
        nativePhoneSuffixes = new HashMap<String, Object>();
        // Names such as "WorkPhone" also end in "Phone", but they match a list entry first, since
        // the suffix test runs only after the list search fails.
        nativePhoneSuffixes.put("en", "Phone");
        nativePhoneSuffixes.put("fr", "Téléphone");
        nativePhoneSuffixes.put("de", "Telefon");
        nativePhoneSuffixes.put("ja", "電話");
        nativePhoneSuffixes.put("it", "Telefono");
        nativePhoneSuffixes.put("es", "Teléfono");
        nativePhoneSuffixes.put("zh-Hans", "电话");
        nativePhoneSuffixes.put("zh-Hant", "電話");
        nativePhoneSuffixes.put("ru", "Телефон");
        nativePhoneSuffixes.put("pt", "Telefone");
    }

    /**
     * Looks for the nativePhoneSuffixes entry whose key equals deviceLanguage ignoring case and
     * tests only that one; a language without an entry returns false. On a match it sets
     * _propertyNameID to 29 and _customValue to the trimmed text before the suffix; otherwise both
     * fields keep their earlier values.
     */
    public boolean isCustomProperty(String nativeProperty, String deviceLanguage)
    {
        // HashMap order does not affect the result, because no two keys are equal ignoring case,
        // so at most one entry can match.
        Iterator<Map.Entry<String, Object>> iter = nativePhoneSuffixes.entrySet().iterator();
        Map.Entry<String, Object> next;
        Boolean bFound = false;
        while (iter.hasNext()) {
            next = iter.next();
            int propertyNameID;
            String suffix, key, propertyName;

            key = next.getKey();
            propertyName = nativeProperty;
            // Lets "EN" or "Fr" find their suffix even though the name lists themselves are looked
            // up case-sensitively.
            if (deviceLanguage.equalsIgnoreCase(key) == false)
                continue;
            suffix = (String)next.getValue();

            // compare case-insensitively
            suffix = suffix.toUpperCase();
            propertyName = propertyName.toUpperCase();

            // For "HomeOffice Phone" in en, the upper-cased name ends with "PHONE" (5 chars), so
            // the first 11 of 16 characters, "HomeOffice ", are kept and trimmed to "HomeOffice".
            // The bare name "Phone" gives an empty custom value.
            if (propertyName.endsWith(suffix))
            {
                bFound = true;
                propertyNameID = 29; // Custom
                // 29 matches propertyNameIDs[57], the slot with no name, so propertyNameID2Native
                // sends it back through isCustomPropertyNameID.
                _propertyNameID = propertyNameID;

                // the custom value is whatever precedes the phone suffix
                _customValue = nativeProperty.substring(0, nativeProperty.length() - suffix.length()).trim();
                break;
            }
        }
        return bFound;
    }
    /**
     * Meaningful only after a lookup returned 0 or isCustomProperty returned true; it is 0 before
     * any lookup.
     */
    public int getPropertyNameID()
    {
        return _propertyNameID;
    }
    /**
     * Null until isCustomProperty first matches.
     */
    public String getCustomValue()
    {
        return _customValue;
    }

    /**
     * Builds the output name for custom ID 29: prefix, then the language's phone word, then seqNo
     * when above 1, with no separators. With prefix "Car", language "de" and seqNo 3 it yields
     * "CarTelefon3", and with seqNo 0 or 1 just "CarTelefon". Any other ID, or a language without
     * a suffix entry, returns false and leaves _nativePropertyName unchanged.
     */
    Boolean isCustomPropertyNameID(int propertyNameID, String deviceLanguage, String prefix, int seqNo)
    {
        Iterator<Map.Entry<String, Object>> iter = nativePhoneSuffixes.entrySet().iterator();
        Map.Entry<String, Object> next;
        Boolean bFound = false;
        while (iter.hasNext()) {
            next = iter.next();
            String key, value;
            key = next.getKey();
            if (deviceLanguage.equalsIgnoreCase(key) == false)
                continue;
            value = (String)next.getValue();
            // The ID test sits inside the loop, so it is reached only when the language has a
            // suffix entry.
            if (propertyNameID == 29)
            {
                bFound = true;
                // A seqNo of 1 or less adds no digit, the same rule propertyNameID2Native applies
                // to listed names.
                if (seqNo > 1)
                    _nativePropertyName = String.format(Locale.US, "%s%s%d", prefix, value, seqNo);
                else
                    _nativePropertyName = String.format(Locale.US, "%s%s", prefix, value);
                break;
            }
        }
        return bFound;
    }

    /**
     * Null until propertyNameID2Native succeeds for the first time.
     */
    public String getNativePropertyName()
    {
        return _nativePropertyName;
    }
    /**
     * Trailing number from the last nativeProperty2NameID call, e.g. 2 for "WorkPhone2", or 0 when
     * there was none. An empty name returns before _seqNo is reset, so the earlier value remains.
     */
    public int getSeqNo()
    {
        return _seqNo;
    }

    /**
     * Turns a field name such as "WorkPhone2" into ID 23 and sequence number 2. It strips trailing
     * digits into _seqNo, rewrites French aliases, and compares the rest with the language's list
     * entries after removing spaces and punctuation from each. With no match it tries the phone
     * suffix, then repeats the search in English. Returns 0 with the ID in _propertyNameID, or -1.
     */
    @SuppressWarnings("unchecked")
    public int nativeProperty2NameID(String nativeProperty, String deviceLanguage)
    {
        String language;
        // Unknown codes, including case variants of the keys, fall back to the English list;
        // language records which list is in use, so the custom check below uses the same one.
        ArrayList<String> nativeProps = (ArrayList<String>) nativeProperties.get(deviceLanguage);
        if (nativeProps != null)
            language = deviceLanguage;
        else
        {
            language = "en";
            nativeProps = (ArrayList<String>) nativeProperties.get(language);
        }

        int inputLen = nativeProperty.length();
        // An empty name fails here, before _seqNo is reset.
        if (inputLen < 1)
            return -1;
        int index = inputLen - 1;
        _seqNo = 0;
        // Comparing the one-character string with "0" and "9" accepts only the ASCII digits.
        String lastLetter = nativeProperty.substring(index, index + 1);
        // No trailing digit: the whole name is matched and _seqNo stays 0.
        if (lastLetter.compareTo("0") < 0 || lastLetter.compareTo("9") > 0) // last char is not digit
        {
        }
        else
        {
            // find the loc where the trailing digits start
            index = inputLen - 1;
            // The loop stops at index 0 at the latest, so an all-digit name such as "12" gives
            // _seqNo 12 and an empty name, which matches no entry and ends with -1.
            while (index > 0)
            {
                // For "Phone12", index starts at 6, moves to 5 because '1' is a digit, then stops
                // at 'e', so "12" is parsed and "Phone" is kept.
                String letter = nativeProperty.substring(index - 1, index);
                // stop at the preceding letter that is not a digit
                if (letter.compareTo("0") < 0 || letter.compareTo("9") > 0)
                    break;
                else
                    --index;
            }

            // A digit run too large for an int throws NumberFormatException; the name is then kept
            // whole, digits included, and _seqNo stays 0, because the name is cut only after the
            // parse succeeds.
            try {
                _seqNo = Integer.parseInt(nativeProperty.substring(index, inputLen));
                nativeProperty = nativeProperty.substring(0, index);
            } catch (NumberFormatException exception) {}
        }

        // French only: these alternative spellings, compared ignoring case and after the digits
        // are removed, are rewritten to the spaceless form of a French entry. For example
        // "AutreFax2" becomes "AutreTéléphone", which matches "Autre Téléphone" at position 31 and
        // gives ID 27.
        if (deviceLanguage.equalsIgnoreCase("fr"))
        {
            if (nativeProperty.equalsIgnoreCase("SecondPhonétique"))
                nativeProperty = "SecondPrénomPhonétique";
            else
            if (nativeProperty.equalsIgnoreCase("AutreFax"))
                nativeProperty = "AutreTéléphone";
            else
            if (nativeProperty.equalsIgnoreCase("BureauAdressesÉlectroniques"))
                nativeProperty = "AdresseÉlectroniqueBureau";
            else
            if (nativeProperty.equalsIgnoreCase("DomicileAdressesÉlectroniques"))
                nativeProperty = "AdresseÉlectroniqueDomicile";
            else
            if (nativeProperty.equalsIgnoreCase("AutreAdressesÉlectroniques"))
                nativeProperty = "AutreAdresseÉlectronique";
            else
            if (nativeProperty.equalsIgnoreCase("Peupleassociés"))
                nativeProperty = "PersonneAssociée";
            else
            if (nativeProperty.equalsIgnoreCase("ProilSocail"))
                nativeProperty = "ProfilSocial";
            else
            if (nativeProperty.equalsIgnoreCase("DatesAssocié"))
                nativeProperty = "DateAssociée";
        }

        int j;
        // The first matching position wins, and case is ignored. Only the list entry is stripped,
        // so "telefonarbeit" matches the German "Telefon Arbeit", while "Work Phone" misses
        // "WorkPhone" and is then read by the suffix test as a custom phone with value "Work".
        for (j=0; j < nativeProps.size(); j ++)
        {
            String s = nativeProps.get(j);
            s = s.trim().replaceAll("[ _/():.]", ""); // remove embedded spaces and punctuation
            if (nativeProperty.equalsIgnoreCase(s)) // case-insensitive match
                break;
        }
        if (j >= nativeProps.size())
        {
            // The suffix test gets the name without its digits, so "Car Phone2" gives ID 29,
            // custom value "Car" and _seqNo 2. Success returns 0 even though no list entry
            // matched.
            boolean bFound = isCustomProperty(nativeProperty, language);
            if (bFound)
                return 0;
            if (language.equalsIgnoreCase("en")) // stop recursive loop
                return -1;
            // Retries with the name already stripped of its digits. That call resets _seqNo and
            // finds no digits to parse, so the number parsed here is put back afterwards.
            int seqNo = _seqNo;
            // The French aliases do not apply in this call, since the language passed is now "en".
            int result = nativeProperty2NameID(nativeProperty, "en");
            _seqNo = seqNo;
            return result;
        }
        // For example "EmailAddress" at position 36 gives ID 30.
        _propertyNameID = propertyNameIDs[j];
        return 0;
    }
    /**
     * Reverse of nativeProperty2NameID: finds the first position holding propertyNameID and writes
     * that position's entry from the language's list, with seqNo appended directly when above 1.
     * For example ID 23 with "de" and seqNo 2 gives "Telefon Arbeit2", and the entry keeps its
     * spaces. Returns 0 on success, or -1 for an ID that propertyNameIDs does not hold.
     */
    @SuppressWarnings("unchecked")
    public int propertyNameID2Native(int propertyNameID, String deviceLanguage, String prefix, int seqNo)
    {
        // Same case-sensitive fallback to English as in nativeProperty2NameID.
        ArrayList<String> nativeProps = (ArrayList<String>) nativeProperties.get(deviceLanguage);
        String language;
        if (nativeProps != null)
            language = deviceLanguage;
        else
        {
            language = "en";
            nativeProps = (ArrayList<String>) nativeProperties.get(language);
        }
        int k=0;
        // Linear scan from position 0, so for ID 30, held at positions 33 and 36, position 33
        // wins.
        for (k=0; k < propertyNameIDs.length; k ++)
        {
            if ( propertyNameID == propertyNameIDs[k])
                break;
        }
        // IDs that propertyNameIDs does not hold, such as 33 to 35, negatives or values above 59,
        // end here with -1.
        if (k >= propertyNameIDs.length)
            return -1;
        // With 57 entries in every list, only position 57, the slot for ID 29, fails this test.
        if (k < nativeProps.size())
        {
            _nativePropertyName = nativeProps.get(k);
            if (seqNo > 1)
                _nativePropertyName = String.format(Locale.US, "%s%d", _nativePropertyName, seqNo);
            return 0;
        }
        // Passes the resolved language, so a device language without a name list produces the
        // English phone word.
        boolean bFound = isCustomPropertyNameID(propertyNameID, language, prefix, seqNo);
        if (bFound)
            return 0;
        return -1;
    }

    /**
     * Set by nativeLabel2English; null before its first call.
     */
    public String getEnglishLabelName()
    {
        return _englishLabelName;
    }

    /**
     * Set by englishLabel2Native; null before its first call.
     */
    public String getNativeLabelName()
    {
        return _nativeLabelName;
    }


    // input the device's actual language code and label and outputs the English label
    @SuppressWarnings("unchecked")
    public int nativeLabel2English(String nativeLabel, String deviceLanguage)
    {
        // Only "en" and "en-GB", ignoring case, pass through here. Other English variants such as
        // "en-US" find no label list below and pass through there, also with 0.
        if (deviceLanguage.equalsIgnoreCase("en") || deviceLanguage.equalsIgnoreCase("en-GB"))
        {
            _englishLabelName = nativeLabel;
            return 0;
        }
        ArrayList<String> nativeProps = (ArrayList<String>) nativeLabels.get(deviceLanguage);
        // A language without a label list is not an error: the label is copied and 0 returned.
        if (nativeProps == null)
        {
            _englishLabelName = nativeLabel;
            return 0;
        }
        int j;
        // Exact comparison ignoring case, with no stripping of spaces or punctuation, unlike
        // property names; the first match wins. For example "privat" with "de" matches position 1
        // and yields "Home".
        for (j=0; j < nativeProps.size(); j ++)
        {
            String s = nativeProps.get(j);
            if (nativeLabel.equalsIgnoreCase(s))
                break;
        }
        // An unknown label is copied through unchanged, and the -1 tells the caller that no
        // translation took place.
        if (j >= nativeProps.size())
        {
            _englishLabelName = nativeLabel;
            return -1;
        }

        ArrayList<String> labels;
        String language = "en";
        labels = (ArrayList<String>) nativeLabels.get(language);
        // Relies on every label list being aligned with the English one and no longer than it.
        _englishLabelName = labels.get(j);
        return 0;
    }

    // input the device's actual language code and English label and outputs the equivalent label in device's language
    @SuppressWarnings("unchecked")
    public int englishLabel2Native(String englishLabel, String deviceLanguage)
    {
        // Mirror of nativeLabel2English: finds the English label's position and returns the device
        // language's entry there. For example "Manager" with "fr" is at position 21 and yields
        // "Directeur". The same pass-through rules apply for English codes and unknown languages.
        if (deviceLanguage.equalsIgnoreCase("en") || deviceLanguage.equalsIgnoreCase("en-GB"))
        {
            _nativeLabelName = englishLabel;
            return 0;
        }
        ArrayList<String> nativeProps = (ArrayList<String>) nativeLabels.get(deviceLanguage);
        if (nativeProps == null)
        {
            _nativeLabelName = englishLabel;
            return 0;
        }
        String language = "en";
        ArrayList<String> lables = (ArrayList<String>) nativeLabels.get(language);

        int j;
        // Compares ignoring case against the English list, and the first match wins.
        for (j=0; j < lables.size(); j ++)
        {
            String s = lables.get(j);
            if (englishLabel.equalsIgnoreCase(s))
                break;
        }
        if (j >= lables.size())
        {
            // An English label not in the list is copied unchanged, and -1 reports that no
            // translation took place.
            _nativeLabelName = englishLabel;
            return -1;
        }

        nativeProps = (ArrayList<String>) nativeLabels.get(deviceLanguage);
        // Uses the English position j directly, so the device list must share the English order.
        _nativeLabelName = nativeProps.get(j);
        return 0;
    }
}
