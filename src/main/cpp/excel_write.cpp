// Writes a sheet as .xlsx (libxlsxwriter) or as .xls (BIFF8 in an OLE2 compound file, written here:
// one worksheet, text cells in a shared string table).
#include "files.h"

#include <cstdio>
#include <cstring>
#include <map>
#include <xlsxwriter.h>

int writeXlsx(const std::string& path, const Sheet& sheet) {
    lxw_workbook* wb = workbook_new(path.c_str());
    if (!wb) return SACRetCode_Generic_Fail;
    lxw_worksheet* ws = workbook_add_worksheet(wb, nullptr);
    lxw_format* bold = workbook_add_format(wb);
    format_set_bold(bold);
    for (size_t r = 0; r < sheet.size() && r < LXW_ROW_MAX; r++)
        for (size_t c = 0; c < sheet[r].size() && c < LXW_COL_MAX; c++) {
            const Cell& cell = sheet[r][c];
            lxw_format* f = r == 0 ? bold : nullptr;
            if (cell.isNumber) worksheet_write_number(ws, (lxw_row_t)r, (lxw_col_t)c, cell.number, f);
            else if (!cell.text.empty()) worksheet_write_string(ws, (lxw_row_t)r, (lxw_col_t)c, cell.text.c_str(), f);
        }
    return workbook_close(wb) == LXW_NO_ERROR ? SACRetCode_OK : SACRetCode_Generic_Fail;
}

namespace {

void put16(std::string& b, unsigned v) { b.push_back((char)(v & 0xFF)); b.push_back((char)((v >> 8) & 0xFF)); }
void put32(std::string& b, uint32_t v) { put16(b, v & 0xFFFF); put16(b, v >> 16); }

void record(std::string& out, unsigned sid, const std::string& data) {
    put16(out, sid);
    put16(out, (unsigned)data.size());
    out += data;
}

std::u16string toU16(const std::string& s) {
    std::u16string r;
    for (char32_t c : toU32(s)) {
        if (c >= 0x10000) { c -= 0x10000; r.push_back((char16_t)(0xD800 + (c >> 10))); r.push_back((char16_t)(0xDC00 + (c & 0x3FF))); }
        else r.push_back((char16_t)c);
    }
    return r;
}

// Short unicode string (8-bit length), stored uncompressed.
std::string shortString(const std::string& s) {
    std::u16string u = toU16(s);
    std::string b;
    b.push_back((char)u.size());
    b.push_back(1);
    for (char16_t c : u) put16(b, c);
    return b;
}

std::string bof(unsigned type) {
    std::string b;
    put16(b, 0x0600); put16(b, type); put16(b, 0x0DBB); put16(b, 0x07CC); put32(b, 0); put32(b, 0x06);
    return b;
}

const size_t kMaxRecord = 8224;

// SST with CONTINUE records; strings may be split between records.
void sstRecords(std::string& out, const std::vector<std::string>& strings, uint32_t total) {
    std::vector<std::string> recs(1);
    put32(recs[0], total);
    put32(recs[0], (uint32_t)strings.size());
    for (const std::string& s : strings) {
        std::u16string u = toU16(s);
        if (u.size() > 32767) u.resize(32767);
        if (recs.back().size() + 3 + (u.empty() ? 0 : 2) > kMaxRecord) recs.emplace_back();
        put16(recs.back(), (unsigned)u.size());
        recs.back().push_back(1);
        size_t i = 0;
        while (i < u.size()) {
            size_t avail = (kMaxRecord - recs.back().size()) / 2;
            if (avail == 0) { recs.emplace_back(1, '\x01'); continue; }
            size_t take = std::min(avail, u.size() - i);
            for (size_t k = 0; k < take; k++) put16(recs.back(), u[i + k]);
            i += take;
        }
    }
    for (size_t i = 0; i < recs.size(); i++) record(out, i == 0 ? 0x00FC : 0x003C, recs[i]);
}

std::string workbookStream(const Sheet& sheet) {
    const size_t rows = std::min<size_t>(sheet.size(), 65536);
    size_t cols = 0;
    std::vector<std::string> strings;
    std::map<std::string, uint32_t> index;
    uint32_t total = 0;
    std::string cells;
    for (size_t r = 0; r < rows; r++) {
        cols = std::max(cols, std::min<size_t>(sheet[r].size(), 256));
        for (size_t c = 0; c < sheet[r].size() && c < 256; c++) {
            const Cell& cell = sheet[r][c];
            std::string d;
            put16(d, (unsigned)r); put16(d, (unsigned)c); put16(d, 15);
            if (cell.isNumber) {
                uint64_t bits;
                memcpy(&bits, &cell.number, 8);
                put32(d, (uint32_t)bits); put32(d, (uint32_t)(bits >> 32));
                record(cells, 0x0203, d);
                continue;
            }
            if (cell.text.empty()) continue;
            auto it = index.find(cell.text);
            if (it == index.end()) {
                it = index.emplace(cell.text, (uint32_t)strings.size()).first;
                strings.push_back(cell.text);
            }
            total++;
            put32(d, it->second);
            record(cells, 0x00FD, d);
        }
    }

    std::string g;
    record(g, 0x0809, bof(0x0005));
    { std::string d; put16(d, 1200); record(g, 0x0042, d); }                     // CODEPAGE: UTF-16
    { std::string d; put16(d, 0); put16(d, 0); put16(d, 0x37DC); put16(d, 0x2000); put16(d, 0x38);
      put16(d, 0); put16(d, 0); put16(d, 1); put16(d, 0x258); record(g, 0x003D, d); }   // WINDOW1
    for (int i = 0; i < 4; i++) {                                                  // FONT
        std::string d; put16(d, 200); put16(d, 0); put16(d, 0x7FFF); put16(d, 400); put16(d, 0);
        d.push_back(0); d.push_back(0); d.push_back(0); d.push_back(0);
        d += shortString("Arial");
        record(g, 0x0031, d);
    }
    for (int i = 0; i < 16; i++) {                                                 // XF: 15 style, 1 cell
        std::string d; put16(d, 0); put16(d, 0); put16(d, i < 15 ? 0xFFF5 : 0x0001);
        d.push_back(0x20); d.push_back(0); d.push_back(0); d.push_back(i < 15 ? (char)0xF4 : 0);
        put32(d, 0); put32(d, 0); put16(d, 0x20C0);
        record(g, 0x00E0, d);
    }
    { std::string d; put16(d, 0x8000); d.push_back(0); d.push_back((char)0xFF); record(g, 0x0293, d); }  // STYLE
    size_t boundsheetPos = g.size() + 4;
    { std::string d; put32(d, 0); put16(d, 0); d += shortString("Sheet1"); record(g, 0x0085, d); }
    sstRecords(g, strings, total);
    record(g, 0x000A, "");

    // Sheet offset into BOUNDSHEET.
    uint32_t off = (uint32_t)g.size();
    for (int i = 0; i < 4; i++) g[boundsheetPos + i] = (char)((off >> (8 * i)) & 0xFF);

    std::string s;
    record(s, 0x0809, bof(0x0010));
    { std::string d; put32(d, 0); put32(d, (uint32_t)rows); put16(d, 0); put16(d, (unsigned)cols); put16(d, 0);
      record(s, 0x0200, d); }                                                      // DIMENSIONS
    s += cells;
    { std::string d; put16(d, 0x06B6); put16(d, 0); put16(d, 0); put32(d, 0x40); put16(d, 0); put16(d, 0);
      put32(d, 0); record(s, 0x023E, d); }                                         // WINDOW2
    record(s, 0x000A, "");
    return g + s;
}

}  // namespace

int writeXls(const std::string& path, const Sheet& sheet) {
    std::string wb = workbookStream(sheet);
    // Streams under 4096 bytes would belong in the mini stream: pad instead.
    if (wb.size() < 4096) wb.resize(4096, '\0');
    const uint32_t endChain = 0xFFFFFFFE, freeSect = 0xFFFFFFFF, fatSect = 0xFFFFFFFD;
    uint32_t nWb = (uint32_t)((wb.size() + 511) / 512);
    uint32_t nFat = 1;
    while (nWb + 1 + nFat > nFat * 128) nFat++;
    if (nFat > 109) return SACRetCode_Generic_Fail;
    uint32_t dirSect = nWb;

    std::string out;
    out.append("\xD0\xCF\x11\xE0\xA1\xB1\x1A\xE1", 8);
    out.append(16, '\0');
    put16(out, 0x3E); put16(out, 3); put16(out, 0xFFFE); put16(out, 9); put16(out, 6);
    out.append(6, '\0');
    put32(out, 0); put32(out, nFat); put32(out, dirSect); put32(out, 0); put32(out, 4096);
    put32(out, endChain); put32(out, 0); put32(out, endChain); put32(out, 0);
    for (uint32_t i = 0; i < 109; i++) put32(out, i < nFat ? nWb + 1 + i : freeSect);

    out += wb;
    out.append(nWb * 512 - wb.size(), '\0');

    // Directory: root entry and the Workbook stream.
    auto dirEntry = [&](const std::string& name, int type, uint32_t child, uint32_t start, uint32_t size) {
        std::string e;
        std::u16string u = toU16(name);
        for (char16_t c : u) put16(e, c);
        e.append(64 - e.size(), '\0');
        put16(e, name.empty() ? 0 : (unsigned)(u.size() + 1) * 2);
        e.push_back((char)type);
        e.push_back(1);                       // black
        put32(e, freeSect); put32(e, freeSect); put32(e, child);
        e.append(16 + 4 + 8 + 8, '\0');
        put32(e, start); put32(e, size); put32(e, 0);
        return e;
    };
    out += dirEntry("Root Entry", 5, 1, endChain, 0);
    out += dirEntry("Workbook", 2, freeSect, 0, (uint32_t)wb.size());
    out += dirEntry("", 0, freeSect, 0, 0);
    out += dirEntry("", 0, freeSect, 0, 0);

    std::string fat;
    for (uint32_t i = 0; i < nWb; i++) put32(fat, i + 1 < nWb ? i + 1 : endChain);
    put32(fat, endChain);
    for (uint32_t i = 0; i < nFat; i++) put32(fat, fatSect);
    while (fat.size() < nFat * 512) put32(fat, freeSect);
    out += fat;
    return writeWholeFile(path, out) ? SACRetCode_OK : SACRetCode_Generic_Fail;
}
