// Reads the first worksheet of an .xls (libfreexl) or .xlsx (minizip + expat) into a Sheet.
#include "files.h"

#include <cstdio>
#include <cstring>
#include <expat.h>
#include <freexl.h>
#include <map>

int readXls(const std::string& path, Sheet* sheet) {
    const void* h = nullptr;
    if (freexl_open(path.c_str(), &h) != FREEXL_OK) {
        if (h) freexl_close(h);
        return SACRetCode_InvalidExcel_Fail;
    }
    unsigned int rows = 0;
    unsigned short cols = 0;
    if (freexl_select_active_worksheet(h, 0) != FREEXL_OK || freexl_worksheet_dimensions(h, &rows, &cols) != FREEXL_OK) {
        freexl_close(h);
        return SACRetCode_InvalidExcel_Fail;
    }
    sheet->assign(rows, std::vector<Cell>(cols));
    for (unsigned r = 0; r < rows; r++)
        for (unsigned short c = 0; c < cols; c++) {
            FreeXL_CellValue v;
            if (freexl_get_cell_value(h, r, c, &v) != FREEXL_OK) continue;
            Cell& cell = (*sheet)[r][c];
            switch (v.type) {
            case FREEXL_CELL_INT: cell.isNumber = true; cell.number = v.value.int_value; break;
            case FREEXL_CELL_DOUBLE: cell.isNumber = true; cell.number = v.value.double_value; break;
            case FREEXL_CELL_TEXT:
            case FREEXL_CELL_SST_TEXT:
            case FREEXL_CELL_DATE:
            case FREEXL_CELL_DATETIME:
            case FREEXL_CELL_TIME:
                if (v.value.text_value) cell.text = v.value.text_value;
                break;
            default: break;
            }
        }
    freexl_close(h);
    return SACRetCode_OK;
}

namespace {

// Attribute value by name, also matching a namespace prefix ("r:id" for "id" with prefix).
std::string attr(const XML_Char** atts, const char* name, bool anyPrefix = false) {
    for (int i = 0; atts[i]; i += 2) {
        const char* a = atts[i];
        if (strcmp(a, name) == 0) return atts[i + 1];
        if (anyPrefix) {
            const char* colon = strchr(a, ':');
            if (colon && strcmp(colon + 1, name) == 0) return atts[i + 1];
        }
    }
    return "";
}

const char* local(const XML_Char* name) {
    const char* colon = strchr(name, ':');
    return colon ? colon + 1 : name;
}

template <class P>
bool parseXml(const std::string& xml, P* p, XML_StartElementHandler start, XML_EndElementHandler end,
              XML_CharacterDataHandler text) {
    XML_Parser parser = XML_ParserCreate("UTF-8");
    XML_SetUserData(parser, p);
    XML_SetElementHandler(parser, start, end);
    XML_SetCharacterDataHandler(parser, text);
    bool ok = XML_Parse(parser, xml.data(), (int)xml.size(), 1) == XML_STATUS_OK;
    XML_ParserFree(parser);
    return ok;
}

// sharedStrings.xml: <si> with <t> text (runs concatenated, phonetic runs skipped).
struct SharedStrings {
    std::vector<std::string> items;
    bool inT = false;
    int inPh = 0;
    static void start(void* u, const XML_Char* n, const XML_Char**) {
        auto* s = (SharedStrings*)u;
        const char* l = local(n);
        if (!strcmp(l, "si")) s->items.emplace_back();
        else if (!strcmp(l, "rPh")) s->inPh++;
        else if (!strcmp(l, "t") && !s->inPh) s->inT = true;
    }
    static void end(void* u, const XML_Char* n) {
        auto* s = (SharedStrings*)u;
        const char* l = local(n);
        if (!strcmp(l, "rPh")) s->inPh--;
        else if (!strcmp(l, "t")) s->inT = false;
    }
    static void text(void* u, const XML_Char* t, int len) {
        auto* s = (SharedStrings*)u;
        if (s->inT && !s->items.empty()) s->items.back().append(t, len);
    }
};

// A worksheet's <sheetData>.
struct SheetReader {
    const std::vector<std::string>* shared;
    Sheet* sheet;
    int row = -1, col = -1;
    std::string type, value;
    bool inValue = false, inCell = false;
    static int columnOf(const std::string& ref) {
        int c = 0;
        size_t i = 0;
        for (; i < ref.size() && isalpha((unsigned char)ref[i]); i++) c = c * 26 + (toupper(ref[i]) - 'A' + 1);
        return i == 0 ? -1 : c - 1;
    }
    static void start(void* u, const XML_Char* n, const XML_Char** atts) {
        auto* s = (SheetReader*)u;
        const char* l = local(n);
        if (!strcmp(l, "row")) {
            std::string r = attr(atts, "r");
            s->row = r.empty() ? s->row + 1 : atoi(r.c_str()) - 1;
            s->col = -1;
        } else if (!strcmp(l, "c")) {
            std::string r = attr(atts, "r");
            int c = r.empty() ? -1 : columnOf(r);
            s->col = c >= 0 ? c : s->col + 1;
            s->type = attr(atts, "t");
            s->value.clear();
            s->inCell = true;
        } else if (s->inCell && (!strcmp(l, "v") || !strcmp(l, "t"))) {
            s->inValue = true;
        }
    }
    static void end(void* u, const XML_Char* n) {
        auto* s = (SheetReader*)u;
        const char* l = local(n);
        if (!strcmp(l, "v") || !strcmp(l, "t")) s->inValue = false;
        else if (!strcmp(l, "c")) {
            s->inCell = false;
            if (s->row < 0 || s->col < 0 || s->row > 1048576 || s->col > 16384) return;
            Cell cell;
            if (s->type == "s") {
                size_t i = (size_t)atol(s->value.c_str());
                if (i < s->shared->size()) cell.text = (*s->shared)[i];
            } else if (s->type == "inlineStr" || s->type == "str" || s->type == "e") {
                cell.text = s->value;
            } else if (s->type == "b") {
                cell.text = s->value == "1" ? "TRUE" : "FALSE";
            } else if (!s->value.empty()) {
                char* endp = nullptr;
                double d = strtod(s->value.c_str(), &endp);
                if (endp && *endp == '\0') { cell.isNumber = true; cell.number = d; }
                else cell.text = s->value;
            }
            if (cell.text.empty() && !cell.isNumber) return;
            Sheet& sh = *s->sheet;
            if ((int)sh.size() <= s->row) sh.resize(s->row + 1);
            if ((int)sh[s->row].size() <= s->col) sh[s->row].resize(s->col + 1);
            sh[s->row][s->col] = cell;
        }
    }
    static void text(void* u, const XML_Char* t, int len) {
        auto* s = (SheetReader*)u;
        if (s->inValue) s->value.append(t, len);
    }
};

// First sheet's part name from workbook.xml and its relationships.
struct FirstSheet {
    std::string rid, target;
    std::map<std::string, std::string> rels;
    static void wbStart(void* u, const XML_Char* n, const XML_Char** atts) {
        auto* s = (FirstSheet*)u;
        if (!strcmp(local(n), "sheet") && s->rid.empty()) s->rid = attr(atts, "id", true);
    }
    static void relStart(void* u, const XML_Char* n, const XML_Char** atts) {
        auto* s = (FirstSheet*)u;
        if (!strcmp(local(n), "Relationship")) s->rels[attr(atts, "Id")] = attr(atts, "Target");
    }
    static void end(void*, const XML_Char*) {}
    static void text(void*, const XML_Char*, int) {}
};

}  // namespace

int readXlsx(const std::string& path, Sheet* sheet) {
    std::string xml;
    if (!readZipEntry(path, "xl/workbook.xml", &xml)) return SACRetCode_InvalidExcel_Fail;
    std::string part = "xl/worksheets/sheet1.xml";
    FirstSheet fs;
    std::string rels;
    if (parseXml(xml, &fs, FirstSheet::wbStart, FirstSheet::end, FirstSheet::text) &&
        readZipEntry(path, "xl/_rels/workbook.xml.rels", &rels) &&
        parseXml(rels, &fs, FirstSheet::relStart, FirstSheet::end, FirstSheet::text) && fs.rels.count(fs.rid)) {
        std::string t = fs.rels[fs.rid];
        part = t.empty() ? part : t[0] == '/' ? t.substr(1) : "xl/" + t;
    }
    SharedStrings ss;
    std::string sst;
    if (readZipEntry(path, "xl/sharedStrings.xml", &sst) &&
        !parseXml(sst, &ss, SharedStrings::start, SharedStrings::end, SharedStrings::text))
        return SACRetCode_InvalidExcel_Fail;
    if (!readZipEntry(path, part, &xml)) return SACRetCode_InvalidExcel_Fail;
    sheet->clear();
    SheetReader sr;
    sr.shared = &ss.items;
    sr.sheet = sheet;
    if (!parseXml(xml, &sr, SheetReader::start, SheetReader::end, SheetReader::text)) return SACRetCode_InvalidExcel_Fail;
    return SACRetCode_OK;
}
