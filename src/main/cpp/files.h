// Files: languages, date formats, vCard, Excel (.xls/.xlsx), zip, and the export/import tasks.
#pragma once

#include <string>
#include <vector>
#include "model.h"

// SACLanguage: a supported language for Excel headers and labels.
struct Language : Obj {
    std::string code;   // "en", "zh-Hans", ...
    std::string name;   // native name, e.g. "English"
};

// SACDateFormatter: SimpleDateFormat-style patterns (y, M, d and literal text).
struct DateFormatter : Obj {
    std::string ymd;    // with year, e.g. "yyyy-MM-dd"
    std::string md;     // without year, e.g. "MM-dd"
    std::string name;   // sample text shown in lists
};

// language.cpp
int languageIndex(const std::string& code);                    // 0 (English) when unknown
std::string preferredLanguageCode(const std::string& tag);     // BCP-47 tag -> supported code
std::string localizedLabelText(const Label& l, const std::string& lang);
std::string labelKeyFromText(const std::string& text);         // any language's label -> key, else text
std::string normalizeHeader(const std::string& s);             // lowercase, no spaces or _/():.
std::string headerForId(int id, const std::string& lang);      // legacy ECPropertyNames id
std::string headerAtRow(int row, const std::string& lang);     // row of the header table
std::string labelWordAtRow(int row, const std::string& lang);  // row of the label table
std::string phoneSuffixWord(const std::string& lang);
int headerIdFromText(const std::string& header);               // -1 when no language knows it
std::vector<std::string> headerWordsAtRow(int row);            // the row in every language
std::vector<std::string> labelWordsAtRow(int row);
std::vector<std::string> phoneSuffixWords();
std::vector<DateFormatter> dateFormatters();
std::string formatDate(const std::string& pattern, int y, int m, int d);
bool parseDate(const std::string& pattern, const std::string& text, int* y, int* m, int* d);

// Escaped lists: parts joined by sep, with sep and '\' escaped by '\'.
std::string joinEscaped(const std::vector<std::string>& parts, char sep);
std::vector<std::string> splitEscaped(const std::string& s, char sep);

// A sheet of cells (row 0 = headers).
struct Cell {
    std::string text;
    bool isNumber = false;
    double number = 0;
};
typedef std::vector<std::vector<Cell>> Sheet;

// A contact to export with its group names and its image's name in the zip ("" for none).
struct ExportItem {
    Ref<Contact> contact;
    std::vector<std::string> groups;
    std::string imageName;   // "images/<n>.jpg"
};

// excel_columns.cpp
Sheet contactsToSheet(const std::vector<ExportItem>& items, const std::string& lang, bool labeledHeaders,
                      const DateFormatter& fmt);
// Adds the sheet's contacts (and groups) to c; images are looked up in imageDirs. 0 or -105.
int sheetToContainer(const Sheet& sheet, Container& c, const std::vector<std::string>& imageDirs);

// excel_write.cpp / excel_read.cpp: 0 or a SACRetCode.
int writeXlsx(const std::string& path, const Sheet& sheet);
int writeXls(const std::string& path, const Sheet& sheet);
int readXlsx(const std::string& path, Sheet* sheet);
int readXls(const std::string& path, Sheet* sheet);

// zip.cpp
struct ZipEntry {
    std::string name;      // name in the zip
    std::string file;      // file on disk
};
int zipFiles(const std::string& zipPath, const std::vector<ZipEntry>& entries);   // 0 or -102
int unzipAll(const std::string& zipPath, const std::string& destDir, std::vector<std::string>* names); // 0 or -103
bool readZipEntry(const std::string& zipPath, const std::string& name, std::string* data);
bool zipHasEntry(const std::string& zipPath, const std::string& name);

// vcf.cpp
std::string base64Encode(const std::string& data);
std::string base64Decode(const std::string& text);
std::string contactsToVcf(const std::vector<ExportItem>& items);
// Adds the cards to c; photos are written into photoDir. 0 or -103 (no vCard found).
int vcfToContainer(const std::string& text, Container& c, const std::string& photoDir);

bool readWholeFile(const std::string& path, std::string* data);
bool writeWholeFile(const std::string& path, const std::string& data);
// UTF-8 as is; other bytes are decoded by Java (SANativeForCSDK.convertToUTF8String).
std::string toUTF8(const std::string& bytes);
