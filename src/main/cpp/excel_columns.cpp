// The columns of the Excel files: contacts -> sheet (export) and sheet -> contacts (import).
// Headers are those of the legacy Excel Contacts app in the chosen language:
// simple headers give one column per value kind ("Phone numbers", "Phone numbers 2", ...) with
// "label: value" cells; labeled headers give one column per kind and label ("Mobile", "Home phone 2",
// "Home street", "Main phone", ...). Import recognises both, in every language.
#include "files.h"

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <map>
#include <sys/stat.h>

namespace {

enum Field { F_GROUP, F_FIRST, F_MIDDLE, F_LAST, F_PHFIRST, F_PHMIDDLE, F_PHLAST, F_NICK, F_PREFIX, F_SUFFIX,
             F_COMPANY, F_DEPT, F_JOB, F_BIRTHDAY, F_NOTE, F_IMAGE, F_SIMPLE, F_VALUE, F_ADDRPART, F_IGNORE };

// Fixed columns: field and legacy id.
const int kFixed[][2] = {{F_GROUP, 0}, {F_FIRST, 1}, {F_MIDDLE, 2}, {F_LAST, 3}, {F_PHFIRST, 4},
                         {F_PHMIDDLE, 5}, {F_PHLAST, 6}, {F_NICK, 7}, {F_PREFIX, 8}, {F_SUFFIX, 9},
                         {F_COMPANY, 10}, {F_DEPT, 11}, {F_JOB, 12}, {F_BIRTHDAY, 56}, {F_NOTE, 57}};

// Value kinds in column order, with the legacy id of their "all values" column and the header table
// row of their single-value word (-1: phone uses the phone suffix, address uses part words).
const int kKinds[][3] = {{SACLabelType_PhoneNumber, 13, -1}, {SACLabelType_EmailAddress, 14, 36},
                         {SACLabelType_PostalAddress, 15, -1}, {SACLabelType_UrlAddress, 17, 52},
                         {SACLabelType_ContactRelation, 19, 56}, {SACLabelType_SocialProfile, 20, 55},
                         {SACLabelType_IMAddress, 16, 53}, {SACLabelType_Date, 18, 54}};
// Address parts: street, city, state, ZIP, country; label table rows of their words.
const int kPartWordRows[5] = {23, 24, 26, 25, 27};
// Legacy per-label columns.
const struct { int id; int kind; const char* label; int part; } kLegacyValues[] = {
    {21, SACLabelType_PhoneNumber, "mobile", 0}, {22, SACLabelType_PhoneNumber, "iphone", 0},
    {23, SACLabelType_PhoneNumber, "work", 0}, {24, SACLabelType_PhoneNumber, "home", 0},
    {25, SACLabelType_PhoneNumber, "workfax", 0}, {26, SACLabelType_PhoneNumber, "homefax", 0},
    {27, SACLabelType_PhoneNumber, "other", 0}, {28, SACLabelType_PhoneNumber, "pager", 0},
    {30, SACLabelType_EmailAddress, "work", 0}, {31, SACLabelType_EmailAddress, "home", 0},
    {32, SACLabelType_EmailAddress, "other", 0},
    {36, SACLabelType_PostalAddress, "work", 0}, {37, SACLabelType_PostalAddress, "work", 1},
    {38, SACLabelType_PostalAddress, "work", 2}, {39, SACLabelType_PostalAddress, "work", 3},
    {40, SACLabelType_PostalAddress, "work", 4},
    {41, SACLabelType_PostalAddress, "home", 0}, {42, SACLabelType_PostalAddress, "home", 1},
    {43, SACLabelType_PostalAddress, "home", 2}, {44, SACLabelType_PostalAddress, "home", 3},
    {45, SACLabelType_PostalAddress, "home", 4},
    {46, SACLabelType_PostalAddress, "other", 0}, {47, SACLabelType_PostalAddress, "other", 1},
    {48, SACLabelType_PostalAddress, "other", 2}, {49, SACLabelType_PostalAddress, "other", 3},
    {50, SACLabelType_PostalAddress, "other", 4},
    {51, SACLabelType_IMAddress, "other", 0}, {52, SACLabelType_UrlAddress, "homepage", 0},
    {53, SACLabelType_Date, "other", 0}, {54, SACLabelType_SocialProfile, "other", 0},
    {55, SACLabelType_ContactRelation, "other", 0}};

struct Column {
    int field = F_IGNORE;
    int kind = 0;
    std::string label;   // label key (lowercase) or custom text
    int part = 0;        // address part
    int seq = 1;
};

// One labeled value of a contact: label and cell text (address: its 5 parts).
struct Value {
    Label label;
    std::string text;
    std::vector<std::string> parts;
};

std::string dateText(const Birthday& b, const DateFormatter& fmt) {
    if (b.isEmpty()) return "";
    return b.yearIgnored() ? formatDate(fmt.md, 0, b.month, b.day) : formatDate(fmt.ymd, b.year, b.month, b.day);
}

std::string withService(const std::string& user, const std::string& service) {
    return service.empty() ? user : user + " (" + service + ")";
}

std::vector<Value> valuesOf(const Contact& c, int kind, const DateFormatter& fmt) {
    std::vector<Value> v;
    auto add = [&](const Label& l, const std::string& t) { Value x; x.label = l; x.text = t; v.push_back(x); };
    switch (kind) {
    case SACLabelType_PhoneNumber: for (auto& x : c.phoneNumbers) add(x.label, x.value); break;
    case SACLabelType_EmailAddress: for (auto& x : c.emailAddresses) add(x.label, x.value); break;
    case SACLabelType_UrlAddress: for (auto& x : c.urlAddresses) add(x.label, x.value); break;
    case SACLabelType_ContactRelation: for (auto& x : c.contactRelations) add(x.label, x.value); break;
    case SACLabelType_IMAddress: for (auto& x : c.imAddresses) add(x.label, withService(x.username, x.service)); break;
    case SACLabelType_SocialProfile:
        for (auto& x : c.socialProfiles) add(x.label, withService(x.username, x.service));
        break;
    case SACLabelType_Date: for (auto& x : c.associatedDates) add(x.label, dateText(x.date, fmt)); break;
    case SACLabelType_PostalAddress:
        for (auto& x : c.postalAddresses) {
            add(x.label, "");
            v.back().parts = {x.street, x.city, x.state, x.postalCode, x.country};
            v.back().text = joinEscaped(v.back().parts, ';');
        }
        break;
    }
    return v;
}

std::string labelKey(const Label& l) {
    std::string k = lowerText(trim(l.label));
    return k.empty() ? "other" : k;
}

int legacyId(int kind, const std::string& key, int part) {
    for (auto& e : kLegacyValues)
        if (e.kind == kind && key == e.label && e.part == part && e.id <= 50) return e.id;
    return -1;
}

std::string withSeq(const std::string& h, int seq) { return seq > 1 ? h + " " + std::to_string(seq) : h; }

std::string labeledHeader(int kind, int wordRow, const Label& label, int part, int seq, const std::string& lang) {
    std::string key = labelKey(label);
    int id = legacyId(kind, key, part);
    if (id >= 0) return withSeq(headerForId(id, lang), seq);
    std::string l = localizedLabelText(label, lang);
    std::string word = kind == SACLabelType_PhoneNumber ? phoneSuffixWord(lang)
                       : kind == SACLabelType_PostalAddress ? labelWordAtRow(kPartWordRows[part], lang)
                                                            : headerAtRow(wordRow, lang);
    return withSeq(l + " " + word, seq);
}

std::string numberText(double d) {
    char buf[64];
    snprintf(buf, sizeof buf, "%.15g", d);
    return buf;
}

std::string cellText(const Cell& c) { return c.isNumber ? numberText(c.number) : c.text; }

// Excel serial day (1900 system) -> date.
bool serialToDate(double serial, int* y, int* m, int* d) {
    if (serial < 1 || serial > 2958465) return false;
    long z = (long)std::floor(serial) - 25569 + 719468;   // days since 1970-01-01, shifted to 0000-03-01
    long era = (z >= 0 ? z : z - 146096) / 146097;
    long doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    *d = (int)(doy - (153 * mp + 2) / 5 + 1);
    *m = (int)(mp < 10 ? mp + 3 : mp - 9);
    *y = (int)(yoe + era * 400 + (*m <= 2));
    return true;
}

bool fileExists(const std::string& p) {
    struct stat st;
    return stat(p.c_str(), &st) == 0 && S_ISREG(st.st_mode);
}

std::vector<std::string> splitPlain(const std::string& s, const char* seps) {
    std::vector<std::string> r(1);
    for (char c : s) {
        if (strchr(seps, c)) r.emplace_back();
        else r.back().push_back(c);
    }
    return r;
}

// Splits "label: value"; no label -> "".
void splitLabel(const std::string& s, std::string* label, std::string* value) {
    size_t p = s.find(": ");
    if (p == std::string::npos) { label->clear(); *value = trim(s); return; }
    *label = trim(s.substr(0, p));
    *value = trim(s.substr(p + 2));
}

void splitService(const std::string& s, std::string* user, std::string* service) {
    size_t p = s.rfind(" (");
    if (!s.empty() && s.back() == ')' && p != std::string::npos) {
        *user = trim(s.substr(0, p));
        *service = trim(s.substr(p + 2, s.size() - p - 3));
    } else {
        *user = trim(s);
        service->clear();
    }
}

// Header -> column.
Column parseHeader(const std::string& header) {
    Column col;
    std::string h = trim(header);
    size_t e = h.size();
    while (e > 0 && isdigit((unsigned char)h[e - 1])) e--;
    if (e < h.size() && e > 0) {
        col.seq = atoi(h.c_str() + e);
        h = trim(h.substr(0, e));
        if (col.seq < 1) col.seq = 1;
    }
    int id = headerIdFromText(h);
    if (id >= 0) {
        for (auto& f : kFixed) if (f[1] == id) { col.field = f[0]; return col; }
        for (auto& k : kKinds) if (k[1] == id) { col.field = F_SIMPLE; col.kind = k[0]; return col; }
        for (auto& v : kLegacyValues)
            if (v.id == id) {
                col.field = v.kind == SACLabelType_PostalAddress ? F_ADDRPART : F_VALUE;
                col.kind = v.kind;
                col.label = v.label;
                col.part = v.part;
                return col;
            }
        if (id == 58) col.field = F_IMAGE;
        return col;
    }
    // "<label> <word>": the longest word that ends the header.
    std::string nh = normalizeHeader(h);
    size_t best = 0;
    auto tryWords = [&](const std::vector<std::string>& words, int kind, int part) {
        for (const std::string& w : words) {
            std::string nw = normalizeHeader(w);
            if (nw.empty() || nw.size() >= nh.size() || nw.size() <= best) continue;
            if (nh.compare(nh.size() - nw.size(), nw.size(), nw) != 0) continue;
            best = nw.size();
            col.field = kind == SACLabelType_PostalAddress ? F_ADDRPART : F_VALUE;
            col.kind = kind;
            col.part = part;
            // The label is the original text before the word.
            size_t want = nh.size() - nw.size(), got = 0;
            std::u32string u = toU32(h), prefix;
            for (char32_t c : u) {
                if (got >= want) break;
                prefix.push_back(c);
                got = normalizeHeader(fromU32(prefix)).size();
            }
            col.label = labelKeyFromText(trim(fromU32(prefix)));
        }
    };
    tryWords(phoneSuffixWords(), SACLabelType_PhoneNumber, 0);
    for (auto& k : kKinds) if (k[2] >= 0) tryWords(headerWordsAtRow(k[2]), k[0], 0);
    for (int p = 0; p < 5; p++) tryWords(labelWordsAtRow(kPartWordRows[p]), SACLabelType_PostalAddress, p);
    return col;
}

bool parseDay(const std::string& text, const std::vector<DateFormatter>& fmts, Birthday* b) {
    std::string t = trim(text);
    int y, m, d;
    for (const DateFormatter& f : fmts)
        if (parseDate(f.ymd, t, &y, &m, &d) || parseDate(f.md, t, &y, &m, &d)) {
            b->year = y; b->month = m; b->day = d;
            return true;
        }
    if (parseDate("--MM-dd", t, &y, &m, &d) || parseDate("yyyyMMdd", t, &y, &m, &d)) {
        b->year = y; b->month = m; b->day = d;
        return true;
    }
    return false;
}

bool cellDay(const Cell& c, const std::string& text, const std::vector<DateFormatter>& fmts, Birthday* b) {
    int y, m, d;
    if (c.isNumber && serialToDate(c.number, &y, &m, &d)) { b->year = y; b->month = m; b->day = d; return true; }
    return parseDay(text, fmts, b);
}

void addValue(Contact& ct, int kind, const std::string& labelText, const std::string& text, const Cell& cell,
              const std::vector<DateFormatter>& fmts) {
    if (trim(text).empty() && !cell.isNumber) return;
    Label l;
    l.type = kind;
    l.label = labelText.empty() ? (kind == SACLabelType_UrlAddress ? "homepage" : "other") : labelText;
    switch (kind) {
    case SACLabelType_PhoneNumber:
    case SACLabelType_EmailAddress:
    case SACLabelType_UrlAddress:
    case SACLabelType_ContactRelation: {
        LabeledString v;
        v.label = l;
        v.value = trim(text);
        (kind == SACLabelType_PhoneNumber ? ct.phoneNumbers : kind == SACLabelType_EmailAddress ? ct.emailAddresses
         : kind == SACLabelType_UrlAddress ? ct.urlAddresses : ct.contactRelations).push_back(v);
        break;
    }
    case SACLabelType_IMAddress: {
        LabeledIMAddress v;
        v.label = l;
        splitService(text, &v.username, &v.service);
        ct.imAddresses.push_back(v);
        break;
    }
    case SACLabelType_SocialProfile: {
        LabeledSocialProfile v;
        v.label = l;
        splitService(text, &v.username, &v.service);
        ct.socialProfiles.push_back(v);
        break;
    }
    case SACLabelType_Date: {
        LabeledDay v;
        v.label = l;
        if (cellDay(cell, text, fmts, &v.date)) ct.associatedDates.push_back(v);
        break;
    }
    case SACLabelType_PostalAddress: {
        LabeledPostalAddress v;
        v.label = l;
        std::vector<std::string> p = splitEscaped(text, ';');
        p.resize(5);
        v.street = trim(p[0]); v.city = trim(p[1]); v.state = trim(p[2]); v.postalCode = trim(p[3]);
        v.country = trim(p[4]);
        ct.postalAddresses.push_back(v);
        break;
    }
    }
}

}  // namespace

Sheet contactsToSheet(const std::vector<ExportItem>& items, const std::string& lang, bool labeledHeaders,
                      const DateFormatter& fmt) {
    std::vector<Column> cols;
    Sheet sheet(1);
    auto addCol = [&](const Column& c, const std::string& header) {
        cols.push_back(c);
        Cell h;
        h.text = header;
        sheet[0].push_back(h);
    };
    for (auto& f : kFixed) {
        Column c;
        c.field = f[0];
        // The birthday header names the date pattern, so that import reads the dates back the same way.
        addCol(c, headerForId(f[1], lang) + (c.field == F_BIRTHDAY ? " (" + fmt.ymd + ")" : ""));
    }
    for (auto& k : kKinds) {
        int kind = k[0];
        if (!labeledHeaders) {
            size_t n = 0;
            for (auto& it : items) n = std::max(n, valuesOf(*it.contact, kind, fmt).size());
            for (size_t s = 1; s <= n; s++) {
                Column c;
                c.field = F_SIMPLE;
                c.kind = kind;
                c.seq = (int)s;
                addCol(c, withSeq(headerForId(k[1], lang), (int)s));
            }
            continue;
        }
        // One column (address: five) per label and sequence, in order of first use.
        std::vector<std::pair<std::string, int>> seen;
        std::map<std::pair<std::string, int>, Label> labels;
        for (auto& it : items) {
            std::map<std::string, int> count;
            for (const Value& v : valuesOf(*it.contact, kind, fmt)) {
                std::string key = labelKey(v.label);
                auto id = std::make_pair(key, ++count[key]);
                if (!labels.count(id)) { labels[id] = v.label; seen.push_back(id); }
            }
        }
        for (auto& id : seen)
            for (int part = 0; part < (kind == SACLabelType_PostalAddress ? 5 : 1); part++) {
                Column c;
                c.field = kind == SACLabelType_PostalAddress ? F_ADDRPART : F_VALUE;
                c.kind = kind;
                c.label = id.first;
                c.seq = id.second;
                c.part = part;
                addCol(c, labeledHeader(kind, k[2], labels[id], part, id.second, lang));
            }
    }
    bool images = false;
    for (auto& it : items) images = images || !it.imageName.empty();
    if (images) {
        Column c;
        c.field = F_IMAGE;
        addCol(c, headerForId(58, lang));
    }

    for (auto& it : items) {
        const Contact& ct = *it.contact;
        std::vector<Cell> row(cols.size());
        std::map<int, std::vector<Value>> values;
        for (auto& k : kKinds) values[k[0]] = valuesOf(ct, k[0], fmt);
        for (size_t i = 0; i < cols.size(); i++) {
            const Column& c = cols[i];
            std::string& t = row[i].text;
            switch (c.field) {
            case F_GROUP: {
                for (size_t g = 0; g < it.groups.size(); g++) t += (g ? "; " : "") + it.groups[g];
                break;
            }
            case F_FIRST: t = ct.firstName; break;
            case F_MIDDLE: t = ct.middleName; break;
            case F_LAST: t = ct.lastName; break;
            case F_PHFIRST: t = ct.phoneticFirstName; break;
            case F_PHMIDDLE: t = ct.phoneticMiddleName; break;
            case F_PHLAST: t = ct.phoneticLastName; break;
            case F_NICK: t = ct.nickName; break;
            case F_PREFIX: t = ct.namePrefix; break;
            case F_SUFFIX: t = ct.nameSuffix; break;
            case F_COMPANY: t = ct.organizationName; break;
            case F_DEPT: t = ct.departmentName; break;
            case F_JOB: t = ct.jobTitle; break;
            case F_BIRTHDAY: t = dateText(ct.birthday, fmt); break;
            case F_NOTE: t = ct.note; break;
            case F_IMAGE: t = it.imageName; break;
            case F_SIMPLE: {
                const std::vector<Value>& v = values[c.kind];
                if (c.seq <= (int)v.size())
                    t = localizedLabelText(v[c.seq - 1].label, lang) + ": " + v[c.seq - 1].text;
                break;
            }
            case F_VALUE:
            case F_ADDRPART: {
                int n = 0;
                for (const Value& v : values[c.kind]) {
                    if (labelKey(v.label) != c.label || ++n != c.seq) continue;
                    t = c.field == F_VALUE ? v.text : v.parts[c.part];
                    break;
                }
                break;
            }
            }
        }
        sheet.push_back(row);
    }
    return sheet;
}

int sheetToContainer(const Sheet& sheet, Container& container, const std::vector<std::string>& imageDirs) {
    if (sheet.empty()) return SACRetCode_InvalidExcel_Fail;
    std::vector<Column> cols;
    bool known = false;
    std::vector<DateFormatter> fmts = dateFormatters();
    std::vector<int> hits(fmts.size());
    for (const Cell& h : sheet[0]) {
        // "<header> (<date pattern>)": the file's date pattern.
        std::string t = trim(cellText(h));
        size_t open = t.rfind(" (");
        if (!t.empty() && t.back() == ')' && open != std::string::npos) {
            std::string pattern = t.substr(open + 2, t.size() - open - 3);
            for (size_t f = 0; f < fmts.size(); f++)
                if (fmts[f].ymd == pattern) { hits[f] += 1000000; t = t.substr(0, open); }
        }
        cols.push_back(parseHeader(t));
        known = known || cols.back().field != F_IGNORE;
    }
    if (!known) return SACRetCode_InvalidExcel_Fail;

    // Date formats: the file's own, then the one that reads most of the file's dates.
    for (size_t r = 1; r < sheet.size(); r++)
        for (size_t i = 0; i < cols.size() && i < sheet[r].size(); i++) {
            bool isDate = cols[i].field == F_BIRTHDAY ||
                          ((cols[i].field == F_VALUE || cols[i].field == F_SIMPLE) && cols[i].kind == SACLabelType_Date);
            if (!isDate || sheet[r][i].isNumber) continue;
            std::string label, text = sheet[r][i].text;
            if (cols[i].field == F_SIMPLE) splitLabel(text, &label, &text);
            int y, m, d;
            for (size_t f = 0; f < fmts.size(); f++)
                if (parseDate(fmts[f].ymd, text, &y, &m, &d) || parseDate(fmts[f].md, text, &y, &m, &d)) hits[f]++;
        }
    std::vector<size_t> order(fmts.size());
    for (size_t f = 0; f < order.size(); f++) order[f] = f;
    std::stable_sort(order.begin(), order.end(), [&](size_t a, size_t b) { return hits[a] > hits[b]; });
    std::vector<DateFormatter> sorted;
    for (size_t f : order) sorted.push_back(fmts[f]);
    fmts = sorted;

    std::lock_guard<std::recursive_mutex> lock(container.mutex);
    for (size_t r = 1; r < sheet.size(); r++) {
        Ref<Contact> ct = Ref<Contact>::adopt(new Contact);
        std::vector<std::string> groups;
        std::map<std::pair<std::string, int>, size_t> addrIndex;
        bool any = false;
        for (size_t i = 0; i < cols.size() && i < sheet[r].size(); i++) {
            const Column& c = cols[i];
            const Cell& cell = sheet[r][i];
            std::string t = trim(cellText(cell));
            if (t.empty()) continue;
            any = true;
            switch (c.field) {
            case F_GROUP:
                for (auto& g : splitPlain(t, ";\n")) if (!trim(g).empty()) groups.push_back(trim(g));
                break;
            case F_FIRST: ct->firstName = t; break;
            case F_MIDDLE: ct->middleName = t; break;
            case F_LAST: ct->lastName = t; break;
            case F_PHFIRST: ct->phoneticFirstName = t; break;
            case F_PHMIDDLE: ct->phoneticMiddleName = t; break;
            case F_PHLAST: ct->phoneticLastName = t; break;
            case F_NICK: ct->nickName = t; break;
            case F_PREFIX: ct->namePrefix = t; break;
            case F_SUFFIX: ct->nameSuffix = t; break;
            case F_COMPANY: ct->organizationName = t; break;
            case F_DEPT: ct->departmentName = t; break;
            case F_JOB: ct->jobTitle = t; break;
            case F_NOTE: ct->note = cellText(cell); break;
            case F_BIRTHDAY: cellDay(cell, t, fmts, &ct->birthday); break;
            case F_IMAGE:
                for (const std::string& dir : imageDirs) {
                    std::string p = t[0] == '/' ? t : dir + "/" + t;
                    if (fileExists(p)) { ct->hasImage = true; ct->imageFilePath = p; break; }
                }
                break;
            case F_SIMPLE:
                for (auto& line : splitPlain(cellText(cell), "\n")) {
                    std::string label, value;
                    splitLabel(line, &label, &value);
                    addValue(*ct, c.kind, label.empty() ? "" : labelKeyFromText(label), value, cell, fmts);
                }
                break;
            case F_VALUE: addValue(*ct, c.kind, c.label, t, cell, fmts); break;
            case F_ADDRPART: {
                auto id = std::make_pair(c.label, c.seq);
                auto it = addrIndex.find(id);
                if (it == addrIndex.end()) {
                    LabeledPostalAddress a;
                    a.label.type = SACLabelType_PostalAddress;
                    a.label.label = c.label;
                    ct->postalAddresses.push_back(a);
                    it = addrIndex.emplace(id, ct->postalAddresses.size() - 1).first;
                }
                LabeledPostalAddress& a = ct->postalAddresses[it->second];
                std::string* parts[5] = {&a.street, &a.city, &a.state, &a.postalCode, &a.country};
                *parts[c.part] = t;
                break;
            }
            default: break;
            }
        }
        if (!any) continue;
        ct->clearEmptyAndDupValues();
        ct->updateContactTypeAndNameOrder();
        ct->selected = true;
        container.addContact(ct.get());
        for (const std::string& name : groups) {
            Group* g = nullptr;
            for (auto& x : container.groups) if (x->index >= 0 && x->name == name) { g = x.get(); break; }
            if (!g) {
                Ref<Group> ng = Ref<Group>::adopt(new Group);
                ng->name = name;
                container.addGroup(ng.get());
                g = ng.get();
            }
            container.addMember(g, ct.get());
        }
    }
    return SACRetCode_OK;
}
