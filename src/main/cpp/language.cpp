// Languages, localized column headers and labels (tables of the legacy Excel Contacts app),
// date formats, and the SACLanguage / SACLanguageHelper /
// SACDateFormatter natives.
#include "files.h"
#include "jni_util.h"

#include <map>

namespace {

const int kLangCount = 10;
const char* const kLangCodes[kLangCount] = {"en", "zh-Hans", "zh-Hant", "ja", "de", "fr", "es", "it", "pt", "ru"};
const char* const kLangNames[kLangCount] = {"English", "简体中文", "繁體中文", "日本語", "Deutsch", "Français",
                                            "Español", "Italiano", "Português", "Русский"};
const char* const kPhoneSuffixes[kLangCount] = {"phone", "电话", "電話", "電話", "Telefon", "Téléphone",
                                                "Teléfono", "Telefono", "Telefone", "Телефон"};

struct ColumnRow {
    int id;                       // ECPropertyNames id
    const char* text[kLangCount];
};

// Label keys of the label table rows (rows 23.. are address part words).
const char* const kLabelKeys[] = {"work", "home", "other", "anniversary", "mobile", "iphone", "main", "homefax",
                                  "workfax", "pager", "homepage", "father", "mother", "parent", "brother",
                                  "sister", "child", "friend", "spouse", "partner", "assistant", "manager",
                                  "service"};
const int kLabelKeyCount = sizeof(kLabelKeys) / sizeof(kLabelKeys[0]);
// Keys without a translation: English word only.
const char* const kExtraLabels[][2] = {{"icloud", "iCloud"}, {"applewatch", "Apple Watch"}, {"car", "Car"},
                                       {"school", "School"}};

// Column keys of SACLanguageHelper.localizedColumnHeader -> header table row.
const char* const kColumnKeys[][2] = {
    {"groupname", "0"}, {"firstname", "1"}, {"middlename", "2"}, {"lastname", "3"},
    {"firstnamephonetic", "4"}, {"lastnamephonetic", "5"}, {"middlenamephonetic", "6"}, {"nickname", "7"},
    {"prefix", "8"}, {"suffix", "9"}, {"jobtitle", "10"}, {"department", "11"}, {"company", "12"},
    {"birthday", "13"}, {"note", "14"}, {"emailaddress", "15"}, {"address", "16"}, {"phonenumber", "17"},
    {"instantmessageid", "18"}, {"websiteurl", "19"}, {"relatedname", "20"}, {"associateddate", "21"},
    {"socialprofile", "22"}, {"image", "23"}, {"modified", "24"}};

static const ColumnRow kColumns[] = {
    {0, {"Group name", "群组", "群組", "グループ", "Gruppen", "Groupe", "Grupo", "Gruppi", "Groupo", "Группы"}},
    {1, {"First name", "名字", "名字", "名前", "Vorname", "Prénom", "Nombre", "Primo Nome", "Nome", "Имя"}},
    {2, {"Middle name", "中间名", "中間名", "ミドルネーム", "Zweiter Vorname", "Second Prénom", "Segundo nombre", "Secondo Nome", "Segundo nome", "Отчество"}},
    {3, {"Last name", "姓氏", "姓氏", "苗字", "Nachname", "Nom De Famille", "Apellidos", "Ultimo Nome", "Sobrenome", "Фамилия"}},
    {4, {"First name phonetic", "名字拼音", "名字拼音", "名の読み", "Vorname Aussprache", "Prénom Phonétique", "Apellidos fonético", "Cognome Fonetico", "Nome fonético", "Произношение имени"}},
    {6, {"Last name phonetic", "姓氏拼音", "姓氏拼音", "姓の読み", "Nachname Aussprache", "Nom De Famille Phonétique", "Nombre fonético", "Nome Fonetico Fonetico", "Sobrenome fonético", "Произношение фамилия"}},
    {5, {"Middle name phonetic", "中间拼音", "中間拼音", "ミドルネームの読み", "Zweiter Vorname Aussprache", "Second Prénom Phonétique", "Segundo nombre fonético", "Secondo Nome Fonetico", "Segundo nome fonético", "Произношение отчества"}},
    {7, {"Nickname", "昵称", "別名", "ニックネーム", "Spitzname", "Surnom", "Sobrenombre", "Soprannome", "Apelido", "Псевдоним"}},
    {8, {"Prefix", "前缀", "稱謂", "敬称（前）", "Titel", "Titre", "Prefijo", "Prefisso", "Prefixo", "Обращение"}},
    {9, {"Suffix", "后缀", "其他稱謂", "敬称（後）", "Namenszusatz", "Suffixe", "Sufijo", "Suffisso", "Sufixo", "Суффикс"}},
    {12, {"Job title", "职务", "職稱", "役職", "Position", "Profession", "Cargo", "Qualifica", "Cargo", "Должность"}},
    {11, {"Department", "部门", "部門", "部署", "Abteilung", "Service", "Departamento", "Dipartimento", "Departamento", "Отдел"}},
    {10, {"Company", "公司", "公司", "会社", "Firma", "Société", "Empresa", "Azienda", "Empresa", "Компания"}},
    {56, {"Birthday", "生日", "生日", "誕生日", "Geburtstag", "Anniversaire", "Cumpleaños", "Compleanno", "Aniversário", "День рождения"}},
    {57, {"Note", "备忘录", "附註", "メモ", "Notizen", "Notes", "Notas", "Note", "Notas", "Заметки"}},
    {14, {"Email addresses", "所有电子邮件", "所有電子郵件", "すべて電子メールアドレス", "E-Mail-Adressen", "Adresses Électroniques", "Direcciones de correo electrónico", "Indirizzi E-mail", "Todos e-mail", "Все адреса электронной почты"}},
    {15, {"Addresses", "地址", "所有地址", "すべての住所", "Adressen", "Adresses", "Direcciones", "Indirizzi", "Endereços", "Адреса"}},
    {13, {"Phone numbers", "所有电话", "所有電話", "すべての電話番号", "Telefonnummern", "Numéros De Téléphone", "Números de teléfono", "Telefono", "Números de telefone", "Телефон"}},
    {16, {"Instant message IDs", "所有即时信息", "所有即時訊息", "すべてのインスタントメッセージング", "Alle Instant Messages", "Messageries", "IM IDs", "IDs Messaggi Istantanei", "Mensagens instantâneas", "IM IDs"}},
    {17, {"Website URLs", "所有网站网址", "所有網址", "すべてのウェブサイト", "Website-URLs", "URL Des Sites Web", "Sitio web de URLs", "Sito Web URLs", "URLs", "Адреса веб-сайта"}},
    {19, {"Related names", "所有相关联系人", "所有相關聯絡人", "すべての関係者", "Alle Dazugehörigen Personen", "Personnes Associées", "Personas relacionadas", "Persone Associate", "Pessoas relacionadas", "Все связанные лица"}},
    {18, {"Associated dates", "所有相关日期", "所有相關日期", "すべての日付", "Termine", "Dates Associées", "Fechas associtaed", "Tutte Le Date", "Datas associadas", "Все даты"}},
    {20, {"Social profiles", "所有描述文件", "所有個人資料", "すべてのプロファイル", "Alle Profile", "Profils Sociaux", "Perfiles sociales", "Profili", "Todos os perfis", "Профили"}},
    {58, {"Image", "照片", "照片", "写真", "Foto", "Photo", "Foto", "Foto", "Foto", "Фото"}},
    {59, {"Modified", "修改日期", "修改日期", "変更日", "Änderungsdatum", "date de modification", "Fecha de modificación", "Data modifica", "Data de Modificação", "Дата изменения"}},
    {21, {"Mobile", "移动电话", "行動電話", "携帯", "Mobil", "Mobile", "Móvil", "Cellulare", "Celular", "Сотовый"}},
    {22, {"iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone"}},
    {23, {"Work phone", "工作电话", "公司電話", "勤務先電話", "Telefon Arbeit", "Téléphone Bureau", "Teléfono del trabajo", "Telefono Ufficio", "Telefone trabalhar", "Рабочий телефон"}},
    {24, {"Home phone", "住宅电话", "住家電話", "自宅電話", "Telefon Privat", "Téléphone Domicile", "Teléfono particular", "Telefono Casa", "Telefone residencial", "Домашний телефон"}},
    {25, {"Work fax", "工作传真", "公司傳真", "勤務先ファクス", "Fax, Arbeit", "Fax Bureau", "Fax trabajo", "Fax Ufficio", "Fax trabalhar", "Раб.факс"}},
    {26, {"Home fax", "住宅传真", "家用傳真", "自宅ファクス", "Fax, Privat", "Fax Domicile", "Fax casa", "Fax Casa", "Fax residencial", "Дом.факс"}},
    {27, {"Other phone", "其他电话", "其他傳真", "その他の電話", "Anderes Telefon", "Autre Téléphone", "Otro número de teléfono", "Altro Telefono", "Outro telefone", "Другой телефон"}},
    {28, {"Pager", "传呼", "傳呼機", "ポケベル", "Pager", "Bipeur", "Busca", "Cercapers", "Pager", "Пейджер"}},
    {30, {"Work email address", "工作电子邮件", "工作電子郵件", "勤務先電子メールアドレス", "Arbeit E-mail-Adresse", "Adresse Électronique Bureau", "Correo electrónico del trabajo", "Ufficio E-mail", "Trabalhar e-mail", "Рабочий адрес электронной почты"}},
    {31, {"Home email address", "住宅电子邮件", "住家電子郵件", "自宅電子メールアドレス", "Privat E-mail-Adresse", "Adresse Électronique Domicile", "Correo electrónico del casa", "Casa E-mail", "Estado e-mail", "Домашний адрес электронной почты"}},
    {32, {"Other email address", "其他电子邮件", "其他電子郵件", "その他電子メールアドレス", "Andere E-mail-Adresse", "Autre Adresse Électronique", "Otro correo electrónico", "Altro E-mail", "Outro e-mail", "Другой адрес электронной почты"}},
    {30, {"Email address", "电子邮件", "電子郵件", "電子メールアドレス", "E-mail-Adresse", "Adresse Électronique", "Correo electrónico", "Indirizzo E-mail", "E-mail", "Адрес электронной почты"}},
    {41, {"Home street", "住宅街道", "住家街名", "番地（自宅）", "Straße Privat", "Rue (Domicile)", "Calle del domicilio", "Via (casa)", "Rua do endereço residencial", "Улица домадрес"}},
    {42, {"Home city", "住宅城市", "住家市鎮", "市町村（自宅）", "Ort Privat", "Ville (Domicile)", "Ciudad de residencia", "Città (casa)", "Cidade do endereço residencial", "Город домадрес"}},
    {43, {"Home state", "住宅省份", "住家縣市", "都道府県（自宅）", "Region Privat", "Région (Domicile)", "Provincia o estado de residencia", "Provincia (casa)", "Estado do endereço residencial", "Область домадрес"}},
    {44, {"Home ZIP", "住宅邮政编码", "住家郵遞區號", "郵便番号（自宅）", "Postleitzahl Privat", "Code Postal (Domicile)", "Código postal del domicilio", "CAP (casa)", "CEP do endereço residencial", "Индекс домадрес"}},
    {45, {"Home country", "住宅国家或地区", "住家國家或地區", "国（自宅）", "Land Privat", "Pays(Domicile)", "País de residencia", "Paese (casa)", "País do endereço residencial", "Страна домадрес"}},
    {36, {"Work street", "工作街道", "公司街名", "番地（勤務先）", "Straße Arbeit", "Rue (Bureau)", "Calle del trabajo", "Via (ufficio)", "Rua do endereço trabalhar", "Улица рабадрес"}},
    {37, {"Work city", "工作城市", "公司市鎮", "市町村（勤務先）", "Ort Arbeit", "Ville (Bureau)", "Ciudad de trabajo", "Città (ufficio)", "Cidade do endereço trabalhar", "Город рабадрес"}},
    {38, {"Work state", "工作省份", "公司縣市", "都道府県（勤務先）", "Region Arbeit", "Région (Bureau)", "Provincia o estado de trabajo", "Provincia (ufficio)", "Estado do endereço trabalhar", "Область рабадрес"}},
    {39, {"Work ZIP", "工作邮政编码", "公司郵遞區號", "郵便番号（勤務先）", "Postleitzahl Arbeit", "Code Postal (Bureau)", "Código postal del trabajo", "CAP (ufficio)", "CEP do endereço trabalhar", "Индекс рабадрес"}},
    {40, {"Work country", "工作国家或地区", "公司國家或地區", "国（勤務先）", "Land Arbeit", "Pays (Bureau)", "País de trabajo", "Paese (ufficio)", "País do endereço trabalhar", "Страна рабадрес"}},
    {46, {"Other street", "其他街道", "其他街名", "番地（その他）", "Anderes Straße", "Rue (Autre)", "Otra calle", "Altravia", "Rua do outro endereço", "Улица другой адрес"}},
    {47, {"Other city", "其他城市", "其他市鎮", "市町村（その他）", "Anderes Ort", "Ville (Autre)", "Otra ciudad", "Altracittà", "Cidade do outro endereço", "Город другой адрес"}},
    {48, {"Other state", "其他省份", "其他縣市", "都道府県（その他）", "Anderes Region", "Région (Autre)", "Otra provincia o estado", "Altraprovincia", "Estado do outro endereço", "Область другой адрес"}},
    {49, {"Other ZIP", "其他邮政编码", "其他郵遞區號", "郵便番号（その他）", "Anderes Postleitzahl", "Code Postal (Autre)", "Otra código postal", "AltroCAP", "CEP do outro endereço", "Индекс другой адрес"}},
    {50, {"Other country", "其他国家或地区", "其他國家或地區", "国（その他）", "Anderes Land", "Pays (Autre)", "Otra país", "Altropaese", "País do outro endereço", "Страна другой адрес"}},
    {52, {"Website URL", "网站网址", "網址", "ウェブサイト", "Website-URL", "URL Du Site Web", "URL del sitio web", "URL Del Sito Web", "URL", "Адрес веб-сайта"}},
    {51, {"Instant message ID", "即时信息", "即時訊息", "インスタントメッセージ", "Instant Message", "Messagerie", "IM ID", "ID messaggio istantaneo", "Mensagem instantânea", "IM ID"}},
    {53, {"Associated date", "相关日期", "相關日期", "日付", "Datum", "Date Associée", "Fecha de associtaed", "Data", "Data associada", "Дата"}},
    {54, {"Social profile", "描述文件", "個人資料", "プロフィール", "Profil", "Profil Social", "Perfil social", "Profilo", "Perfil", "Профиля"}},
    {55, {"Related name", "相关联系人", "相關聯絡人", "関係者", "Zugehörige Personen", "Personne Associée", "Pessoa relacionada", "Persona Associata", "Pessoa relacionada", "Связанные лица"}},
};
static const char* const kLabels[][kLangCount] = {
    {"Work", "工作", "公司", "勤務先", "Arbeit", "Bureau", "Trabajo", "Ufficio", "Trabalho", "Рабочий"},
    {"Home", "住宅", "住家", "自宅", "Privat", "Domicile", "Casa", "Casa", "Casa", "Домашний"},
    {"Other", "其他", "其他", "その他", "Andere", "Autre", "Otro", "Altro", "Outro", "Другой"},
    {"Anniversary", "周年", "紀念日", "記念日", "Jahrestag", "Anniversaire", "Aniversario", "Anniversario", "Aniversário", "Юбилей"},
    {"Mobile", "移动电话", "行動電話", "携帯", "Mobil", "Mobile", "Móvil", "Celllulare", "Celular", "Сотовый"},
    {"iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone", "iPhone"},
    {"Main", "主要", "主要", "主番号", "Zentrale", "Principal", "Principal", "Principale", "Principal", "Основной"},
    {"Home fax", "住宅传真", "家用傳真", "自宅ファクス", "FaxPrivat", "FaxDomicile", "FaxCasa", "FaxCasa", "FaxResidencial", "Дом.факс"},
    {"Work fax", "工作传真", "公司傳真", "勤務先ファクス", "FaxArbeit", "FaxBureau", "FaxTrabajo", "FaxUfficio", "FaxTrabalhar", "Раб.факс"},
    {"Pager", "传呼", "傳呼機", "ポケベル", "Pager", "Bipeur", "Busca", "Cercapers", "Pager", "Пейджер"},
    {"Homepage", "首页", "首頁", "Web", "HomePage", "SiteWeb", "PáginaWeb", "HomePage", "HomePage", "Веб-Сайт"},
    {"Father", "父亲", "爸爸", "父", "Vater", "Père", "Padre", "Padre", "Pai", "Отец"},
    {"Mother", "母亲", "媽媽", "母", "Mutter", "Mère", "Madre", "Madre", "Mãe", "Мать"},
    {"Parent", "父母", "父母", "親", "Elternteil", "Parent", "Padres", "Genitore", "Mãe/Pai", "Родитель"},
    {"Brother", "兄弟", "兄弟", "兄弟", "Bruder", "Frère", "Hermano", "Fratello", "Irmão", "Брат"},
    {"Sister", "姐妹", "妹妹", "姉妹", "Schwester", "Sœur", "Hermana", "Sorella", "Irmã", "Сестра"},
    {"Child", "子女", "小孩", "子供", "Kind", "Enfant", "Hijo(a)", "Figlio(a)", "Filho", "Ребенок"},
    {"Friend", "朋友", "朋友", "友人", "Kontakt", "Ami", "Amigo", "Amico(a)", "Amigo", "Друг"},
    {"Spouse", "配偶", "配偶", "配偶者", "Ehepartner", "Conjoint", "Cónyuge", "Coniuge", "Cônjuge", "Супруга"},
    {"Partner", "搭档", "伴侶", "パートナー", "Partner", "Partenaire", "Pareja", "Partner", "Parceiro", "Партнер"},
    {"Assistant", "助理", "助理", "アシスタント", "Assistant", "Assistant", "Asistente", "Assistente", "Assistente", "Ассистент"},
    {"Manager", "上司", "經歷", "マネージャー", "Manager", "Directeur", "Jefe", "Manager", "Gerente", "Менеджер"},
    {"Service", "服务", "服務", "サービス", "Service", "Service", "Servicio", "Servizio", "Service", "Служба"},
    {"Street", "街道", "街名", "番地", "Straße", "Rue", "Calle", "Via", "Rua", "Улица"},
    {"City", "城市", "市鎮", "市町村", "Ort", "Ville", "Ciudad", "Città", "Cidade", "Город"},
    {"ZIP", "邮政编码", "郵遞區號", "郵便番号", "Postleitzahl", "Code_Postal", "Código_postal", "CAP", "CEP", "Почтовый_Индекс"},
    {"State", "省份", "縣市", "都道府県", "Region", "Région", "Provincia", "Provincia", "Estado", "Область"},
    {"Country", "国家", "國家", "国", "Land", "Pays", "País", "Paese", "País", "Страна"},
    {"Country code", "国家代码", "國家代碼", "国コード", "Landesvorwahl", "Code_Du_Pays", "Código_del_país", "Prefisso_Internazionale", "Código_do_país", "Код_Страны"},
};

const int kColumnCount = sizeof(kColumns) / sizeof(kColumns[0]);
const int kLabelRowCount = sizeof(kLabels) / sizeof(kLabels[0]);

bool isHeaderPunct(char32_t c) {
    return c == ' ' || c == '_' || c == '/' || c == '(' || c == ')' || c == ':' || c == '.' || c == '\t' ||
           c == 0x3000 || c == 0xFF08 || c == 0xFF09;
}

}  // namespace

std::string normalizeHeader(const std::string& s) {
    std::u32string u = toU32(s), r;
    for (char32_t c : u) if (!isHeaderPunct(c)) r.push_back(c);
    return lowerText(fromU32(r));
}

int languageIndex(const std::string& code) {
    for (int i = 0; i < kLangCount; i++) if (equalsNoCase(code, kLangCodes[i])) return i;
    if (code.empty()) return 0;
    std::string p = preferredLanguageCode(code);
    for (int i = 0; i < kLangCount; i++) if (p == kLangCodes[i]) return i;
    return 0;
}

std::string preferredLanguageCode(const std::string& tag) {
    std::string t = lowerText(tag);
    for (auto& ch : t) if (ch == '_') ch = '-';
    for (int i = 0; i < kLangCount; i++) if (t == lowerText(kLangCodes[i])) return kLangCodes[i];
    std::string primary = t.substr(0, t.find('-'));
    if (primary == "zh") {
        if (t.find("hant") != std::string::npos || t.find("-tw") != std::string::npos ||
            t.find("-hk") != std::string::npos || t.find("-mo") != std::string::npos)
            return "zh-Hant";
        return "zh-Hans";
    }
    for (int i = 0; i < kLangCount; i++) if (primary == kLangCodes[i]) return kLangCodes[i];
    return "en";
}

std::string localizedLabelText(const Label& l, const std::string& lang) {
    int li = languageIndex(lang);
    std::string key = lowerText(trim(l.label));
    if (key.empty()) key = "other";
    for (int i = 0; i < kLabelKeyCount; i++) if (key == kLabelKeys[i]) return kLabels[i][li];
    for (auto& e : kExtraLabels) if (key == e[0]) return e[1];
    return l.label;
}

std::string labelKeyFromText(const std::string& text) {
    std::string n = normalizeHeader(text);
    if (n.empty()) return "";
    for (int i = 0; i < kLabelKeyCount; i++) {
        if (n == kLabelKeys[i]) return kLabelKeys[i];
        for (int li = 0; li < kLangCount; li++)
            if (n == normalizeHeader(kLabels[i][li])) return kLabelKeys[i];
    }
    for (auto& e : kExtraLabels) if (n == e[0] || n == normalizeHeader(e[1])) return e[0];
    return trim(text);
}

std::string headerAtRow(int row, const std::string& lang) {
    if (row < 0 || row >= kColumnCount) return "";
    return kColumns[row].text[languageIndex(lang)];
}

std::string headerForId(int id, const std::string& lang) {
    for (int r = 0; r < kColumnCount; r++) if (kColumns[r].id == id) return headerAtRow(r, lang);
    return "";
}

std::string labelWordAtRow(int row, const std::string& lang) {
    if (row < 0 || row >= kLabelRowCount) return "";
    return kLabels[row][languageIndex(lang)];
}

std::string phoneSuffixWord(const std::string& lang) { return kPhoneSuffixes[languageIndex(lang)]; }

std::vector<std::string> headerWordsAtRow(int row) {
    std::vector<std::string> v;
    for (int li = 0; li < kLangCount; li++) v.push_back(kColumns[row].text[li]);
    return v;
}

std::vector<std::string> labelWordsAtRow(int row) {
    std::vector<std::string> v;
    for (int li = 0; li < kLangCount; li++) v.push_back(kLabels[row][li]);
    return v;
}

std::vector<std::string> phoneSuffixWords() {
    return std::vector<std::string>(kPhoneSuffixes, kPhoneSuffixes + kLangCount);
}

int headerIdFromText(const std::string& header) {
    static const std::map<std::string, int> table = [] {
        std::map<std::string, int> m;
        for (int li = 0; li < kLangCount; li++)
            for (int r = 0; r < kColumnCount; r++) m.emplace(normalizeHeader(kColumns[r].text[li]), kColumns[r].id);
        return m;
    }();
    auto it = table.find(normalizeHeader(header));
    return it == table.end() ? -1 : it->second;
}

// ---------------------------------------------------------------------------------------------
// Dates

std::vector<DateFormatter> dateFormatters() {
    static const char* const pats[][2] = {{"yyyy-MM-dd", "MM-dd"}, {"MM/dd/yyyy", "MM/dd"},
                                          {"dd/MM/yyyy", "dd/MM"}, {"MM-dd-yyyy", "MM-dd"},
                                          {"dd-MM-yyyy", "dd-MM"}, {"yyyy年M月d日", "M月d日"}};
    std::vector<DateFormatter> v;
    for (auto& p : pats) {
        DateFormatter f;
        f.ymd = p[0];
        f.md = p[1];
        f.name = formatDate(f.ymd, 2024, 12, 31);
        v.push_back(f);
    }
    return v;
}

std::string formatDate(const std::string& pattern, int y, int m, int d) {
    std::string out;
    size_t i = 0;
    while (i < pattern.size()) {
        char c = pattern[i];
        size_t n = 1;
        while (i + n < pattern.size() && pattern[i + n] == c) n++;
        char buf[16];
        if (c == 'y') { snprintf(buf, sizeof buf, n <= 2 ? "%02d" : "%04d", n <= 2 ? y % 100 : y); out += buf; }
        else if (c == 'M') { snprintf(buf, sizeof buf, n >= 2 ? "%02d" : "%d", m); out += buf; }
        else if (c == 'd') { snprintf(buf, sizeof buf, n >= 2 ? "%02d" : "%d", d); out += buf; }
        else out.append(pattern, i, n);
        i += n;
    }
    return out;
}

bool parseDate(const std::string& pattern, const std::string& text, int* y, int* m, int* d) {
    std::string t = trim(text);
    int yy = 0, mm = 0, dd = 0;
    bool hasYear = false;
    size_t i = 0, k = 0;
    while (i < pattern.size()) {
        char c = pattern[i];
        size_t n = 1;
        while (i + n < pattern.size() && pattern[i + n] == c) n++;
        if (c == 'y' || c == 'M' || c == 'd') {
            size_t maxDigits = c == 'y' ? 4 : 2, start = k;
            int v = 0;
            while (k < t.size() && k - start < maxDigits && isdigit((unsigned char)t[k])) v = v * 10 + (t[k++] - '0');
            if (k == start) return false;
            if (c == 'y') {
                if (k - start <= 2) v += v < 50 ? 2000 : 1900;
                yy = v;
                hasYear = true;
            } else if (c == 'M') mm = v;
            else dd = v;
        } else {
            if (t.compare(k, n, pattern, i, n) != 0) return false;
            k += n;
        }
        i += n;
    }
    if (k != t.size() || mm < 1 || mm > 12 || dd < 1 || dd > 31) return false;
    *y = hasYear ? yy : 0;
    *m = mm;
    *d = dd;
    return true;
}

std::string joinEscaped(const std::vector<std::string>& parts, char sep) {
    std::string out;
    for (size_t i = 0; i < parts.size(); i++) {
        if (i) out.push_back(sep);
        for (char c : parts[i]) {
            if (c == sep || c == '\\') out.push_back('\\');
            out.push_back(c);
        }
    }
    return out;
}

std::vector<std::string> splitEscaped(const std::string& s, char sep) {
    std::vector<std::string> parts(1);
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '\\' && i + 1 < s.size() && (s[i + 1] == sep || s[i + 1] == '\\')) parts.back().push_back(s[++i]);
        else if (s[i] == sep) parts.emplace_back();
        else parts.back().push_back(s[i]);
    }
    return parts;
}

// ---------------------------------------------------------------------------------------------
// JNI

extern "C" {

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguage_languageCode(JNIEnv* env, jobject thiz) {
    Language* l = self<Language>(env, thiz);
    return jnew(env, l ? l->code : "");
}

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguage_localizedString(JNIEnv* env, jobject thiz) {
    Language* l = self<Language>(env, thiz);
    return jnew(env, l ? l->name : "");
}

JNIEXPORT void JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguage_dispose(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguageHelper_preferedLanguageCode(JNIEnv* env, jclass,
                                                                                                  jstring tag) {
    return jnew(env, preferredLanguageCode(jstr(env, tag)));
}

JNIEXPORT jlongArray JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguageHelper_getPreferedLanguageHandles(JNIEnv* env,
                                                                                                           jclass) {
    std::vector<jlong> h;
    for (int i = 0; i < kLangCount; i++) {
        Language* l = new Language;
        l->code = kLangCodes[i];
        l->name = kLangNames[i];
        h.push_back(toHandle(l));
    }
    return newLongArray(env, h);
}

JNIEXPORT jlongArray JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguageHelper_getDateFormatterHandles(JNIEnv* env,
                                                                                                        jclass) {
    std::vector<jlong> h;
    for (const DateFormatter& f : dateFormatters()) h.push_back(toHandle(new DateFormatter(f)));
    return newLongArray(env, h);
}

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACLanguageHelper_localizedColumnHeader(JNIEnv* env, jclass,
                                                                                                   jstring header,
                                                                                                   jstring lang) {
    std::string key = jstr(env, header), code = jstr(env, lang);
    std::string n = normalizeHeader(key);
    for (auto& k : kColumnKeys)
        if (n == k[0]) return jnew(env, headerAtRow(atoi(k[1]), code));
    int id = headerIdFromText(key);
    if (id >= 0) return jnew(env, headerForId(id, code));
    return jnew(env, key);
}

JNIEXPORT void JNICALL Java_com_quasavo_sacontacts_csdk_SACDateFormatter_dispose(JNIEnv* env, jobject thiz) {
    disposeHandle(env, thiz);
}

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACDateFormatter_ymdFormatter(JNIEnv* env, jobject thiz) {
    DateFormatter* f = self<DateFormatter>(env, thiz);
    return jnew(env, f ? f->ymd : "");
}

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACDateFormatter_mdFormatter(JNIEnv* env, jobject thiz) {
    DateFormatter* f = self<DateFormatter>(env, thiz);
    return jnew(env, f ? f->md : "");
}

JNIEXPORT jstring JNICALL Java_com_quasavo_sacontacts_csdk_SACDateFormatter_localizedString(JNIEnv* env, jobject thiz) {
    DateFormatter* f = self<DateFormatter>(env, thiz);
    return jnew(env, f ? f->name : "");
}

}  // extern "C"

// Strong definition for SACLabel.localizedLabel (label_default.cpp holds the placeholder).
std::string localizeLabel(const Label& l, const std::string& lang) { return localizedLabelText(l, lang); }
