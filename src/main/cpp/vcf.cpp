// vCard: writes 3.0 (UTF-8, CRLF, folded at 75 octets, photos base64); reads 2.1, 3.0 and 4.0
// (folded lines, QUOTED-PRINTABLE, CHARSET, base64 or data: photos, item labels, CATEGORIES).
#include "files.h"
#include "jni_util.h"

#include <algorithm>
#include <cstdio>
#include <cstring>
#include <map>

// ---------------------------------------------------------------------------------------------
// Base64 and UTF-8

static const char kB64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

std::string base64Encode(const std::string& data) {
    std::string out;
    size_t i = 0;
    for (; i + 2 < data.size(); i += 3) {
        uint32_t v = ((unsigned char)data[i] << 16) | ((unsigned char)data[i + 1] << 8) | (unsigned char)data[i + 2];
        out += kB64[v >> 18]; out += kB64[(v >> 12) & 63]; out += kB64[(v >> 6) & 63]; out += kB64[v & 63];
    }
    if (i + 1 == data.size()) {
        uint32_t v = (unsigned char)data[i] << 16;
        out += kB64[v >> 18]; out += kB64[(v >> 12) & 63]; out += "==";
    } else if (i + 2 == data.size()) {
        uint32_t v = ((unsigned char)data[i] << 16) | ((unsigned char)data[i + 1] << 8);
        out += kB64[v >> 18]; out += kB64[(v >> 12) & 63]; out += kB64[(v >> 6) & 63]; out += '=';
    }
    return out;
}

std::string base64Decode(const std::string& text) {
    std::string out;
    uint32_t v = 0;
    int bits = 0;
    for (char c : text) {
        const char* p = c ? strchr(kB64, c) : nullptr;
        if (c == '-') p = kB64 + 62;
        if (c == '_') p = kB64 + 63;
        if (!p) continue;   // whitespace, padding
        v = (v << 6) | (uint32_t)(p - kB64);
        bits += 6;
        if (bits >= 8) { bits -= 8; out.push_back((char)((v >> bits) & 0xFF)); }
    }
    return out;
}

static bool validUTF8(const std::string& s) {
    size_t i = 0;
    while (i < s.size()) {
        unsigned char c = s[i];
        int n = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
        if (n < 0 || i + n >= s.size() + (n ? 0 : 1)) return false;
        for (int k = 1; k <= n; k++) if (((unsigned char)s[i + k] >> 6) != 2) return false;
        i += n + 1;
    }
    return true;
}

std::string toUTF8(const std::string& bytes) {
    return validUTF8(bytes) ? bytes : javaConvertToUTF8String(bytes);
}

// ---------------------------------------------------------------------------------------------
// Writing

namespace {

std::string esc(const std::string& s) {
    std::string o;
    for (char c : s) {
        if (c == '\\' || c == ',' || c == ';') { o += '\\'; o += c; }
        else if (c == '\n') o += "\\n";
        else if (c != '\r') o += c;
    }
    return o;
}

// Folds a line at 75 octets without splitting a UTF-8 character.
void addLine(std::string& out, const std::string& line) {
    size_t i = 0, limit = 75;
    while (line.size() - i > limit) {
        size_t n = limit;
        while (n > 1 && ((unsigned char)line[i + n] >> 6) == 2) n--;
        out.append(line, i, n);
        out += "\r\n ";
        i += n;
        limit = 74;
    }
    out.append(line, i, std::string::npos);
    out += "\r\n";
}

struct TypeMap { const char* label; const char* types; };
const TypeMap kTelTypes[] = {{"mobile", "CELL"}, {"iphone", "IPHONE,CELL"}, {"home", "HOME,VOICE"},
                             {"work", "WORK,VOICE"}, {"main", "MAIN"}, {"homefax", "HOME,FAX"},
                             {"workfax", "WORK,FAX"}, {"pager", "PAGER"}, {"other", "OTHER"}, {"car", "CAR"}};
const TypeMap kPlainTypes[] = {{"home", "HOME"}, {"work", "WORK"}, {"other", "OTHER"}};

// "PROP;TYPE=..." for standard labels, else "itemN.PROP" plus an X-ABLabel line.
void labeled(std::string& out, int& item, const std::string& prop, const std::string& extra, const Label& l,
             const TypeMap* map, size_t n, const std::string& value, const char* noTypeLabel = nullptr) {
    std::string key = lowerText(trim(l.label));
    if (key.empty()) key = "other";
    if (noTypeLabel && key == noTypeLabel) { addLine(out, prop + extra + ":" + value); return; }
    for (size_t i = 0; i < n; i++)
        if (key == map[i].label) { addLine(out, prop + extra + ";TYPE=" + map[i].types + ":" + value); return; }
    std::string g = "item" + std::to_string(++item);
    addLine(out, g + "." + prop + extra + ":" + value);
    addLine(out, g + ".X-ABLabel:" + esc(l.label.empty() ? "other" : l.label));
}

std::string dayText(const Birthday& b) {
    char buf[32];
    if (b.yearIgnored()) snprintf(buf, sizeof buf, "--%02d-%02d", b.month, b.day);
    else snprintf(buf, sizeof buf, "%04d-%02d-%02d", b.year, b.month, b.day);
    return buf;
}

}  // namespace

std::string contactsToVcf(const std::vector<ExportItem>& items) {
    std::string out;
    for (const ExportItem& it : items) {
        const Contact& c = *it.contact;
        int item = 0;
        addLine(out, "BEGIN:VCARD");
        addLine(out, "VERSION:3.0");
        addLine(out, "N:" + esc(c.lastName) + ";" + esc(c.firstName) + ";" + esc(c.middleName) + ";" +
                         esc(c.namePrefix) + ";" + esc(c.nameSuffix));
        addLine(out, "FN:" + esc(c.fullName()));
        if (!c.phoneticFirstName.empty()) addLine(out, "X-PHONETIC-FIRST-NAME:" + esc(c.phoneticFirstName));
        if (!c.phoneticMiddleName.empty()) addLine(out, "X-PHONETIC-MIDDLE-NAME:" + esc(c.phoneticMiddleName));
        if (!c.phoneticLastName.empty()) addLine(out, "X-PHONETIC-LAST-NAME:" + esc(c.phoneticLastName));
        if (!c.nickName.empty()) addLine(out, "NICKNAME:" + esc(c.nickName));
        if (!c.organizationName.empty() || !c.departmentName.empty())
            addLine(out, "ORG:" + esc(c.organizationName) + ";" + esc(c.departmentName));
        if (!c.jobTitle.empty()) addLine(out, "TITLE:" + esc(c.jobTitle));
        if (c.contactType == SACContactType_Organization) addLine(out, "X-ABShowAs:COMPANY");
        if (!c.birthday.isEmpty()) addLine(out, "BDAY:" + dayText(c.birthday));
        for (auto& v : c.phoneNumbers) labeled(out, item, "TEL", "", v.label, kTelTypes, 10, esc(v.value));
        for (auto& v : c.emailAddresses) labeled(out, item, "EMAIL", ";TYPE=INTERNET", v.label, kPlainTypes, 3, esc(v.value));
        for (auto& v : c.postalAddresses)
            labeled(out, item, "ADR", "", v.label, kPlainTypes, 3,
                    ";;" + esc(v.street) + ";" + esc(v.city) + ";" + esc(v.state) + ";" + esc(v.postalCode) + ";" +
                        esc(v.country));
        for (auto& v : c.urlAddresses) labeled(out, item, "URL", "", v.label, kPlainTypes, 3, esc(v.value), "homepage");
        for (auto& v : c.imAddresses) {
            std::string extra = v.service.empty() ? "" : ";X-SERVICE-TYPE=" + esc(v.service);
            std::string scheme = v.service.empty() ? "x-apple" : lowerText(v.service);
            for (auto& ch : scheme) if (!isalnum((unsigned char)ch)) ch = '-';
            labeled(out, item, "IMPP", extra, v.label, kPlainTypes, 3, scheme + ":" + esc(v.username));
        }
        for (auto& v : c.socialProfiles) {
            std::string extra = v.service.empty() ? "" : ";X-SERVICE-TYPE=" + esc(v.service);
            labeled(out, item, "X-SOCIALPROFILE", extra, v.label, kPlainTypes, 3, esc(v.username));
        }
        for (auto& v : c.contactRelations) labeled(out, item, "X-ABRELATEDNAMES", "", v.label, nullptr, 0, esc(v.value));
        for (auto& v : c.associatedDates)
            if (!v.date.isEmpty()) labeled(out, item, "X-ABDATE", "", v.label, nullptr, 0, dayText(v.date));
        if (!c.note.empty()) addLine(out, "NOTE:" + esc(c.note));
        if (!it.groups.empty()) {
            std::string cats;
            for (size_t i = 0; i < it.groups.size(); i++) cats += (i ? "," : "") + esc(it.groups[i]);
            addLine(out, "CATEGORIES:" + cats);
        }
        std::string photo;
        if (c.hasImage && !c.imageFilePath.empty() && readWholeFile(c.imageFilePath, &photo) && !photo.empty()) {
            bool png = photo.compare(0, 4, "\x89PNG") == 0;
            addLine(out, std::string("PHOTO;ENCODING=b;TYPE=") + (png ? "PNG" : "JPEG") + ":" + base64Encode(photo));
        }
        addLine(out, "END:VCARD");
    }
    return out;
}

// ---------------------------------------------------------------------------------------------
// Reading

namespace {

struct Prop {
    std::string group, name;                      // name uppercased
    std::map<std::string, std::string> params;    // uppercased keys; TYPE values comma-joined
    std::vector<std::string> types;               // uppercased TYPE values
    std::string value;                            // raw (after QP / charset decoding)
    bool base64 = false;
};

std::string upper(const std::string& s) {
    std::string r = s;
    for (auto& c : r) c = (char)toupper((unsigned char)c);
    return r;
}

std::string qpDecode(const std::string& s) {
    std::string o;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '=' && i + 2 < s.size() && isxdigit((unsigned char)s[i + 1]) && isxdigit((unsigned char)s[i + 2])) {
            o.push_back((char)strtol(s.substr(i + 1, 2).c_str(), nullptr, 16));
            i += 2;
        } else if (s[i] == '=' && i + 1 == s.size()) {
        } else o.push_back(s[i]);
    }
    return o;
}

// Splits on sep outside double quotes.
std::vector<std::string> splitOutsideQuotes(const std::string& s, char sep) {
    std::vector<std::string> r(1);
    bool q = false;
    for (char c : s) {
        if (c == '"') q = !q;
        if (c == sep && !q) r.emplace_back();
        else r.back().push_back(c);
    }
    return r;
}

bool parseProp(const std::string& line, Prop* p) {
    bool q = false;
    size_t colon = std::string::npos;
    for (size_t i = 0; i < line.size(); i++) {
        if (line[i] == '"') q = !q;
        else if (line[i] == ':' && !q) { colon = i; break; }
    }
    if (colon == std::string::npos) return false;
    std::vector<std::string> parts = splitOutsideQuotes(line.substr(0, colon), ';');
    std::string name = trim(parts[0]);
    size_t dot = name.find('.');
    if (dot != std::string::npos) { p->group = lowerText(name.substr(0, dot)); name = name.substr(dot + 1); }
    p->name = upper(name);
    for (size_t i = 1; i < parts.size(); i++) {
        std::string pr = trim(parts[i]);
        size_t eq = pr.find('=');
        std::string k = eq == std::string::npos ? "TYPE" : upper(trim(pr.substr(0, eq)));
        std::string v = eq == std::string::npos ? pr : trim(pr.substr(eq + 1));
        v.erase(std::remove(v.begin(), v.end(), '"'), v.end());
        if (eq == std::string::npos && (upper(v) == "QUOTED-PRINTABLE" || upper(v) == "BASE64")) k = "ENCODING";
        if (k == "TYPE") for (auto& t : splitOutsideQuotes(v, ',')) p->types.push_back(upper(trim(t)));
        p->params[k] = p->params.count(k) ? p->params[k] + "," + v : v;
    }
    std::string value = line.substr(colon + 1);
    std::string enc = upper(p->params["ENCODING"]);
    if (enc == "QUOTED-PRINTABLE") value = qpDecode(value);
    if (enc == "B" || enc == "BASE64") p->base64 = true;
    if (!p->base64) {
        std::string cs = upper(p->params["CHARSET"]);
        value = (cs.empty() || cs == "UTF-8" || cs == "US-ASCII") ? toUTF8(value) : javaConvertToUTF8String(value);
    }
    p->value = value;
    return true;
}

std::string unesc(const std::string& s) {
    std::string o;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '\\' && i + 1 < s.size()) {
            char n = s[++i];
            o.push_back(n == 'n' || n == 'N' ? '\n' : n);
        } else o.push_back(s[i]);
    }
    return o;
}

// Structured value: split on unescaped sep, then unescape.
std::vector<std::string> components(const std::string& s, char sep) {
    std::vector<std::string> r(1);
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '\\' && i + 1 < s.size()) { r.back().push_back(s[i]); r.back().push_back(s[++i]); }
        else if (s[i] == sep) r.emplace_back();
        else r.back().push_back(s[i]);
    }
    for (auto& x : r) x = trim(unesc(x));
    return r;
}

bool hasType(const Prop& p, const char* t) { return std::find(p.types.begin(), p.types.end(), t) != p.types.end(); }

// Label from the item's X-ABLabel, then the TYPE values.
std::string labelOf(const Prop& p, int kind, const std::map<std::string, std::string>& itemLabels) {
    if (!p.group.empty()) {
        auto it = itemLabels.find(p.group);
        if (it != itemLabels.end()) {
            std::string l = it->second;
            if (l.compare(0, 4, "_$!<") == 0 && l.size() > 8) l = l.substr(4, l.size() - 8);
            return labelKeyFromText(l);
        }
    }
    if (kind == SACLabelType_PhoneNumber) {
        if (hasType(p, "FAX")) return hasType(p, "HOME") ? "homefax" : hasType(p, "WORK") ? "workfax" : "other";
        if (hasType(p, "IPHONE")) return "iphone";
        if (hasType(p, "CELL")) return "mobile";
        if (hasType(p, "PAGER")) return "pager";
        if (hasType(p, "MAIN")) return "main";
        if (hasType(p, "CAR")) return "car";
    }
    if (hasType(p, "HOME")) return "home";
    if (hasType(p, "WORK")) return "work";
    if (hasType(p, "OTHER")) return "other";
    if (kind == SACLabelType_EmailAddress && hasType(p, "CELL")) return "mobile";
    for (const std::string& t : p.types)
        if (t.compare(0, 2, "X-") == 0 && t.size() > 2) return labelKeyFromText(t.substr(2));
    return kind == SACLabelType_UrlAddress ? "homepage" : "other";
}

bool parseDay(std::string s, Birthday* b) {
    s = trim(s);
    size_t t = s.find('T');
    if (t != std::string::npos) s = s.substr(0, t);
    int y = 0, m = 0, d = 0;
    if (!parseDate("--MM-dd", s, &y, &m, &d) && !parseDate("--MMdd", s, &y, &m, &d) &&
        !parseDate("yyyy-MM-dd", s, &y, &m, &d) && !parseDate("yyyyMMdd", s, &y, &m, &d))
        return false;
    b->year = y == 1604 ? 0 : y;   // 1604: year left out (Apple)
    b->month = m;
    b->day = d;
    return true;
}

Label mkLabel(int kind, const std::string& l) {
    Label r;
    r.type = kind;
    r.label = l;
    return r;
}

const char* const kIMProps[][2] = {{"X-AIM", "AIM"}, {"X-ICQ", "ICQ"}, {"X-JABBER", "Jabber"}, {"X-MSN", "MSN"},
                                   {"X-YAHOO", "Yahoo"}, {"X-SKYPE", "Skype"}, {"X-SKYPE-USERNAME", "Skype"},
                                   {"X-QQ", "QQ"}, {"X-GOOGLE-TALK", "GoogleTalk"}, {"X-GTALK", "GoogleTalk"}};

void addCard(const std::vector<Prop>& props, Container& c, const std::string& photoDir, int number) {
    std::map<std::string, std::string> itemLabels;
    for (const Prop& p : props)
        if (p.name == "X-ABLABEL" && !p.group.empty()) itemLabels[p.group] = unesc(p.value);
    Ref<Contact> ct = Ref<Contact>::adopt(new Contact);
    std::string fn;
    bool company = false;
    std::vector<std::string> groups;
    for (const Prop& p : props) {
        const std::string& v = p.value;
        const std::string& n = p.name;
        if (n == "N") {
            std::vector<std::string> x = components(v, ';');
            x.resize(5);
            ct->lastName = x[0]; ct->firstName = x[1]; ct->middleName = x[2]; ct->namePrefix = x[3]; ct->nameSuffix = x[4];
        } else if (n == "FN") fn = trim(unesc(v));
        else if (n == "NICKNAME") ct->nickName = trim(unesc(v));
        else if (n == "X-PHONETIC-FIRST-NAME") ct->phoneticFirstName = trim(unesc(v));
        else if (n == "X-PHONETIC-MIDDLE-NAME") ct->phoneticMiddleName = trim(unesc(v));
        else if (n == "X-PHONETIC-LAST-NAME") ct->phoneticLastName = trim(unesc(v));
        else if (n == "ORG") {
            std::vector<std::string> x = components(v, ';');
            ct->organizationName = x[0];
            if (x.size() > 1) ct->departmentName = x[1];
        } else if (n == "TITLE") ct->jobTitle = trim(unesc(v));
        else if (n == "NOTE") ct->note = unesc(v);
        else if (n == "X-ABSHOWAS") company = upper(trim(v)) == "COMPANY";
        else if (n == "KIND") company = company || lowerText(trim(v)) == "org";
        else if (n == "BDAY") parseDay(v, &ct->birthday);
        else if (n == "TEL") {
            LabeledString x;
            x.value = trim(unesc(v));
            if (x.value.compare(0, 4, "tel:") == 0) x.value = x.value.substr(4);
            x.label = mkLabel(SACLabelType_PhoneNumber, labelOf(p, SACLabelType_PhoneNumber, itemLabels));
            ct->phoneNumbers.push_back(x);
        } else if (n == "EMAIL") {
            LabeledString x;
            x.value = trim(unesc(v));
            x.label = mkLabel(SACLabelType_EmailAddress, labelOf(p, SACLabelType_EmailAddress, itemLabels));
            ct->emailAddresses.push_back(x);
        } else if (n == "URL") {
            LabeledString x;
            x.value = trim(unesc(v));
            x.label = mkLabel(SACLabelType_UrlAddress, labelOf(p, SACLabelType_UrlAddress, itemLabels));
            ct->urlAddresses.push_back(x);
        } else if (n == "ADR") {
            std::vector<std::string> x = components(v, ';');
            x.resize(7);
            LabeledPostalAddress a;
            a.street = x[2];
            if (!x[1].empty()) a.street = a.street.empty() ? x[1] : a.street + "\n" + x[1];
            a.city = x[3]; a.state = x[4]; a.postalCode = x[5]; a.country = x[6];
            a.label = mkLabel(SACLabelType_PostalAddress, labelOf(p, SACLabelType_PostalAddress, itemLabels));
            ct->postalAddresses.push_back(a);
        } else if (n == "IMPP" || n.compare(0, 2, "X-") == 0) {
            std::string service;
            std::string user = trim(unesc(v));
            bool im = false;
            if (n == "IMPP") {
                im = true;
                size_t colon = user.find(':');
                std::string scheme = colon == std::string::npos ? "" : user.substr(0, colon);
                if (colon != std::string::npos) user = user.substr(colon + 1);
                auto st = p.params.find("X-SERVICE-TYPE");
                service = st != p.params.end() ? unesc(st->second) : (scheme == "x-apple" ? "" : scheme);
            } else {
                for (auto& e : kIMProps) if (n == e[0]) { im = true; service = e[1]; }
            }
            if (im) {
                LabeledIMAddress x;
                x.username = user;
                x.service = service;
                x.label = mkLabel(SACLabelType_IMAddress, labelOf(p, SACLabelType_IMAddress, itemLabels));
                ct->imAddresses.push_back(x);
            } else if (n == "X-SOCIALPROFILE") {
                LabeledSocialProfile x;
                x.username = user;
                auto st = p.params.find("X-SERVICE-TYPE");
                if (st != p.params.end()) x.service = unesc(st->second);
                x.label = mkLabel(SACLabelType_SocialProfile, labelOf(p, SACLabelType_SocialProfile, itemLabels));
                ct->socialProfiles.push_back(x);
            } else if (n == "X-ABRELATEDNAMES") {
                LabeledString x;
                x.value = user;
                x.label = mkLabel(SACLabelType_ContactRelation, labelOf(p, SACLabelType_ContactRelation, itemLabels));
                ct->contactRelations.push_back(x);
            } else if (n == "X-ABDATE") {
                LabeledDay x;
                x.label = mkLabel(SACLabelType_Date, labelOf(p, SACLabelType_Date, itemLabels));
                if (parseDay(v, &x.date)) ct->associatedDates.push_back(x);
            }
        } else if (n == "RELATED") {
            LabeledString x;
            x.value = trim(unesc(v));
            x.label = mkLabel(SACLabelType_ContactRelation, p.types.empty() ? "other" : labelKeyFromText(lowerText(p.types[0])));
            ct->contactRelations.push_back(x);
        } else if (n == "ANNIVERSARY") {
            LabeledDay x;
            x.label = mkLabel(SACLabelType_Date, "anniversary");
            if (parseDay(v, &x.date)) ct->associatedDates.push_back(x);
        } else if (n == "CATEGORIES") {
            for (auto& g : components(v, ',')) if (!g.empty()) groups.push_back(g);
        } else if (n == "PHOTO" || n == "LOGO") {
            if (ct->hasImage) continue;
            std::string data;
            if (p.base64) data = base64Decode(v);
            else if (v.compare(0, 5, "data:") == 0 && v.find("base64,") != std::string::npos)
                data = base64Decode(v.substr(v.find("base64,") + 7));
            if (data.empty()) continue;
            bool png = data.compare(0, 4, "\x89PNG") == 0;
            std::string path = photoDir + "/" + std::to_string(number) + (png ? ".png" : ".jpg");
            if (writeWholeFile(path, data)) { ct->hasImage = true; ct->imageFilePath = path; }
        }
    }
    if (ct->firstName.empty() && ct->middleName.empty() && ct->lastName.empty() && !fn.empty() &&
        !(company && fn == ct->organizationName) && fn != ct->organizationName)
        ct->firstName = fn;
    ct->clearEmptyAndDupValues();
    ct->updateContactTypeAndNameOrder();
    ct->selected = true;
    c.addContact(ct.get());
    for (const std::string& name : groups) {
        Group* g = nullptr;
        for (auto& x : c.groups) if (x->index >= 0 && x->name == name) { g = x.get(); break; }
        if (!g) {
            Ref<Group> ng = Ref<Group>::adopt(new Group);
            ng->name = name;
            c.addGroup(ng.get());
            g = ng.get();
        }
        c.addMember(g, ct.get());
    }
}

}  // namespace

int vcfToContainer(const std::string& text, Container& c, const std::string& photoDir) {
    // Lines, unfolded.
    std::vector<std::string> lines;
    std::vector<std::string> raw;
    size_t i = 0;
    while (i <= text.size()) {
        size_t e = text.find_first_of("\r\n", i);
        if (e == std::string::npos) e = text.size();
        raw.push_back(text.substr(i, e - i));
        if (e < text.size() && text[e] == '\r' && e + 1 < text.size() && text[e + 1] == '\n') e++;
        i = e + 1;
    }
    if (!raw.empty() && raw[0].compare(0, 3, "\xEF\xBB\xBF") == 0) raw[0] = raw[0].substr(3);
    for (const std::string& l : raw) {
        bool qpSoft = !lines.empty() && !lines.back().empty() && lines.back().back() == '=' &&
                      upper(lines.back().substr(0, lines.back().find(':'))).find("QUOTED-PRINTABLE") != std::string::npos;
        if (qpSoft) { lines.back().pop_back(); lines.back() += l; continue; }
        if (!lines.empty() && !l.empty() && (l[0] == ' ' || l[0] == '\t')) { lines.back() += l.substr(1); continue; }
        // vCard 2.1 base64 data without indentation.
        if (!lines.empty() && !l.empty() && l.find(':') == std::string::npos &&
            upper(lines.back().substr(0, lines.back().find(':'))).find("BASE64") != std::string::npos) {
            lines.back() += l;
            continue;
        }
        if (!trim(l).empty()) lines.push_back(l);
    }

    std::lock_guard<std::recursive_mutex> lock(c.mutex);
    int cards = 0;
    bool inCard = false;
    std::vector<Prop> props;
    for (const std::string& l : lines) {
        Prop p;
        if (!parseProp(l, &p)) continue;
        if (p.name == "BEGIN" && upper(trim(p.value)) == "VCARD") { inCard = true; props.clear(); continue; }
        if (p.name == "END" && upper(trim(p.value)) == "VCARD") {
            if (inCard) addCard(props, c, photoDir, ++cards);
            inCard = false;
            continue;
        }
        if (inCard) props.push_back(p);
    }
    return cards > 0 ? SACRetCode_OK : SACRetCode_InvalidVCF_Fail;
}
